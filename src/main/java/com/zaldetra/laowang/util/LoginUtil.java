/*
 * Prompts the user to log in with an AlertDialog: only the positive button has a listener, a
 * static nested class that keeps the activity and starts LoginActivity from it, while the negative
 * button has none and just closes the dialog.
 */
package com.zaldetra.laowang.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zaldetra.laowang.ui.activity.LoginActivity;

public class LoginUtil {
    /**
     * Tells the user to log in first; the positive button opens LoginActivity.
     */
    public static void showLoginDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("请先登录")
                .setNegativeButton("取消", null)
                .setPositiveButton("登录", new LoginClickListener(activity))
                .show();
    }

    static class LoginClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;

        LoginClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both arguments are ignored, since this listener is only set on the positive button.
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }
}
