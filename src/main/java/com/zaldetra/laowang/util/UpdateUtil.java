/*
 * Checks the FIR SDK for a newer build and reports the result in a dialog. checkForUpdateAndPrompt
 * shows a progress dialog. It then either reports a missing network after 200 ms or queries FIR
 * with the API token. UpdateCheckCallback parses the returned JSON into AppVersion, compares its
 * version code with the installed one, and reports a new version, no update, or an error.
 * checkForUpdateAndPromptInBackground runs the same check silently and prompts only for a newer
 * version. Every dialog goes through promptUpdate.
 */
package com.zaldetra.laowang.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.model.AppVersion;

import im.fir.sdk.FIR;
import im.fir.sdk.VersionCheckCallback;

public class UpdateUtil {
    /**
     * Check for update and prompt with a dialog.
     */
    public static void checkForUpdateAndPrompt(final Context context) {

        // Read once here so every callback can reuse the platform OK label.
        final String okText = context.getResources().getString(android.R.string.ok);

        // Non-cancelable and indeterminate, so the user waits until a callback or NoNetworkPrompt
        // dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, null, "检测更新中...", false, false);

        if (!NetworkUtil.isNetworkAvailable(context)) {
            // The progress dialog stays visible for 200 ms before the failure dialog replaces it.
            new Handler().postDelayed(new NoNetworkPrompt(dialog, context, okText), 200);
        } else {
            FIR.checkForUpdateInFIR(context.getString(R.string.fir_api_token), new UpdateCheckCallback(dialog,
                    context, okText));
        }
    }

    /**
     * Offline path: closes the progress dialog and shows a failure dialog with only an OK button.
     */
    static class NoNetworkPrompt implements Runnable {
        private final ProgressDialog dialog;
        private final Context context;
        private final String okText;

        @Override
        public void run() {
            dialog.dismiss();
            promptUpdate(context, "检测失败", "错误：无网络连接。", okText, null, null);
        }

        NoNetworkPrompt(ProgressDialog dialog, Context context, String okText) {
            this.dialog = dialog;
            this.context = context;
            this.okText = okText;
        }
    }

    static class UpdateCheckCallback extends VersionCheckCallback {
        private final ProgressDialog dialog;
        private final Context context;
        private final String okText;

        @Override
        public void onStart() {
            // Shows the progress dialog created in checkForUpdateAndPrompt when the SDK starts the
            // check.
            dialog.show();
        }

        @Override
        public void onSuccess(String currentVersionInfo) {
            AppVersion currentVersion = null;
            try {
                Gson gson = new Gson();
                currentVersion = gson.fromJson(
                        currentVersionInfo, AppVersion.class);
            } catch (JsonSyntaxException e) {
                // Malformed JSON is reported in a failure dialog with the parser's message.
                dialog.dismiss();
                promptUpdate(context, "检测失败", "错误：" + e.getMessage(), okText, null, null);
                return;
            }
            dialog.dismiss();
            // Example: if the service reports versionCode 12 and the installed code is 11, then 12
            // > 11 and the new-version dialog appears. At 11 or below, the no-update dialog shows
            // the remote version name and build number.
            if (currentVersion.getVersionCode() > Utils.getVersionCode(context)) {
                // An empty or null change log is shown as a placeholder instead of a blank line.
                String message = "更新日志：\n"
                        + (TextUtils.isEmpty(currentVersion.getChangeLog()) ? "无"
                        : currentVersion.getChangeLog());
                // Only this branch passes a cancel button and an update URL; the other dialogs
                // pass null for both.
                promptUpdate(context, "新版本：" + currentVersion.getVersionName() + "!", message,
                        "更新", "取消", currentVersion.getUpdateUrl());
            } else
                promptUpdate(context, "无更新",
                        "最新版本为：" + currentVersion.getVersionName() + "(Build" + currentVersion.getVersionCode() + ")",
                        okText, null, null);
        }

        @Override
        public void onFail(Exception e) {
            // Any SDK failure closes the progress dialog and shows the exception message.
            dialog.dismiss();
            promptUpdate(context, "检测失败", "错误：" + e.getMessage(), okText, null, null);
        }

        UpdateCheckCallback(ProgressDialog dialog, Context context, String okText) {
            this.dialog = dialog;
            this.context = context;
            this.okText = okText;
        }
    }

    /**
     * Check for update without a progress dialog; prompts only when a newer version exists.
     */
    public static void checkForUpdateAndPromptInBackground(Context context) {
        // Does not read the auto-check setting itself; the check runs whenever this is called.
        FIR.checkForUpdateInFIR(context.getString(R.string.fir_api_token), new SilentUpdateCheckCallback(context));

    }

    /**
     * No progress dialog and no error output: the start, failures and malformed JSON are all
     * ignored.
     */
    static class SilentUpdateCheckCallback extends VersionCheckCallback {
        private final Context context;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String currentVersionInfo) {
            AppVersion currentVersion;
            try {
                Gson gson = new Gson();
                currentVersion = gson.fromJson(
                        currentVersionInfo, AppVersion.class);
            } catch (JsonSyntaxException e) {
                return;
            }
            // Same comparison as UpdateCheckCallback; an equal or older remote version shows
            // nothing.
            if (currentVersion.getVersionCode() > Utils.getVersionCode(context)) {
                String message = "更新日志:\n"
                        + (TextUtils.isEmpty(currentVersion.getChangeLog()) ? "无"
                        : currentVersion.getChangeLog());
                promptUpdate(context, "新版本:" + currentVersion.getVersionName() + "!", message,
                        "更新", "取消", currentVersion.getUpdateUrl());
            }
        }

        @Override
        public void onFail(Exception e) {
        }

        SilentUpdateCheckCallback(Context context) {
            this.context = context;
        }
    }


    /**
     * context must be an Activity because of the cast used to inflate the layout. A null
     * negativeText leaves only the positive button, and an empty or null updateUrl makes the
     * positive button just close the dialog.
     */
    private static void promptUpdate(Context context, String title, String message,
                                     String positiveText, String negativeText,
                                     String updateUrl) {
        Activity activity = (Activity) context;
        View details = activity.getLayoutInflater().inflate(
                R.layout.dialog_collection_info, null);
        TextView tv_message = (TextView) details.findViewById(R.id.tv_dialog_message);
        CheckBox checkBoxUpdate = (CheckBox) details.findViewById(R.id.check_box_dialog);
        tv_message.setText(message);
        checkBoxUpdate.setText("自动检测更新");
        // The checkbox starts from the saved auto-check setting. Each toggle is saved at once
        // through AutoCheckChangeListener, even if the dialog is then cancelled.
        checkBoxUpdate.setChecked(SharedPreferencesUtil.getIsCheckUpdate(context));
        checkBoxUpdate.setOnCheckedChangeListener(new AutoCheckChangeListener(context));
        new AlertDialog.Builder(context).setTitle(title).setView(details)
                .setNegativeButton(negativeText, null)
                .setPositiveButton(positiveText, new UpdateClickListener(updateUrl, context))
                .show();
    }

    /**
     * Writes the new checkbox state with saveIsCheckUpdate on each change.
     */
    static class AutoCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final Context context;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferencesUtil.saveIsCheckUpdate(context, isChecked);
        }

        AutoCheckChangeListener(Context context) {
            this.context = context;
        }
    }

    /**
     * Positive-button handler; AlertDialog closes itself after the click.
     */
    static class UpdateClickListener implements DialogInterface.OnClickListener {
        private final String updateUrl;
        private final Context context;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // An empty or null URL opens nothing. A URL that no installed app can handle is
            // ignored silently.
            if (!TextUtils.isEmpty(updateUrl))
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(updateUrl)));
                } catch (ActivityNotFoundException e) {
                }
        }

        UpdateClickListener(String updateUrl, Context context) {
            this.updateUrl = updateUrl;
            this.context = context;
        }
    }

}
