/*
 * Runs a login form. Two inputs enable the login button only while both hold text; pressing it
 * hides the keyboard, checks the network and passes the credentials to UserManager.login with a
 * callback. The callback moves back to the UI thread and plays one of two animation chains on the
 * shared progress bar, form container and message view. Success closes the screen a second after
 * its message settles; failure shows the message, then after 700 ms brings the form back and
 * clears isLogining. The touchOutsiteToDismiss flag, kept by the input watcher, decides whether
 * finish() goes through.
 */
package com.zaldetra.laowang.ui.activity;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldetra.laowang.R;
import com.zaldetra.laowang.data.manager.UserManager;
import com.zaldetra.laowang.data.model.LoginUser;
import com.zaldetra.laowang.util.ImmUtil;
import com.zaldetra.laowang.util.NetworkUtil;
import com.zaldetra.laowang.util.Utils;
import com.zaldetra.laowang.util.customtabs.CustomTabsUtil;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private View rootView;
    private View container;
    private TextView tvLoginError;
    private Button btnLogin;
    private Button btnSignUp;

    private TextInputLayout usernameWrapper;
    private TextInputLayout passwordWrapper;

    private ProgressBar pbLogining;

    /**
     * True only while both inputs are empty, and forced true after a successful login; finish()
     * does nothing while it is false, so a tap outside the form never throws away typed text.
     */
    private boolean touchOutsiteToDismiss = true;

    /**
     * Set when a request starts and cleared only at the end of either animation chain;
     * onBackPressed reads it to choose how to close.
     */
    private boolean isLogining = false;
    private TextWatcher textWatcher = new LoginInputWatcher();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        rootView = findViewById(R.id.login_root);
        container = findViewById(R.id.login_container);

        pbLogining = (ProgressBar) findViewById(R.id.login_progress_bar);
        tvLoginError = (TextView) findViewById(R.id.login_error_text);

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnSignUp = (Button) findViewById(R.id.btn_sign_up);

        usernameWrapper = (TextInputLayout) findViewById(R.id.username_wrapper);
        passwordWrapper = (TextInputLayout) findViewById(R.id.password_wrapper);

        // Setting a listener makes the container clickable too, so taps on it reach onClick, match
        // no branch and do nothing.
        rootView.setOnClickListener(this);
        container.setOnClickListener(this);

        usernameWrapper.setHint("邮箱或用户名");
        passwordWrapper.setHint("密码");

        usernameWrapper.getEditText().addTextChangedListener(textWatcher);
        passwordWrapper.getEditText().addTextChangedListener(textWatcher);

        // Starts disabled because both inputs start empty; the watcher enables it once each holds
        // at least one character.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            ImmUtil.hideInput(passwordWrapper.getEditText());
            // With no network the method returns before isLogining is set, so the form stays shown
            // and usable.
            if (!NetworkUtil.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            isLogining = true;
            showLogining();
            UserManager.login(this,
                    usernameWrapper.getEditText().getText().toString(),
                    passwordWrapper.getEditText().getText().toString(),
                    new LoginCallbackImpl());

        } else if (v.getId() == R.id.btn_sign_up) {
            CustomTabsUtil.openCustomTab(this,
                    "http://m.baozoumanhua.com/signup", "注册暴漫帐号");
        } else if (v.getId() == R.id.login_root) {
            // Goes through the overridden finish(), so a tap on the backdrop closes the screen
            // only when both inputs are empty.
            finish();
        }
    }

    /**
     * 显示  登陆加载  动画
     */
    private void showLogining() {
        // The start delay is reset because a view's property animator keeps settings from its
        // previous run; once faded, the form is made INVISIBLE so it takes no more taps.
        container.animate().alpha(0).setDuration(300).setStartDelay(0).setListener(new HideContainerListener());

        pbLogining.setVisibility(View.VISIBLE);
        pbLogining.setAlpha(0.0f);
        // The bar fades in 200 ms after the form starts fading, and setListener(null) drops an end
        // listener left from an earlier success or failure chain that would otherwise hide the bar
        // again.
        pbLogining.animate().alpha(1.0f).setDuration(300).setStartDelay(200).setListener(null).start();
    }

    /**
     * 显示   登陆成功   动画
     */
    private void showSuccess() {
        // Slides the bar up by its own height while fading it; the end listener then restores
        // alpha and translation before hiding it.
        pbLogining.animate().alpha(0).translationY(-pbLogining.getHeight())
                .setDuration(300).setStartDelay(0).setListener(new HideProgressOnSuccessListener()).start();

        tvLoginError.setVisibility(View.VISIBLE);
        tvLoginError.setText("登录成功");
        tvLoginError.setTextColor(getResources().getColor(R.color.accent));
        tvLoginError.setAlpha(0.0f);
        // The message starts one view height lower and transparent, then rises into place 150 ms
        // after the bar starts leaving.
        tvLoginError.setTranslationY(tvLoginError.getHeight());
        tvLoginError.animate().alpha(1.0f).translationY(0).setDuration(300).setStartDelay(150)
                .setListener(new LoginSuccessAnimationListener()).start();
    }

    /**
     * 显示 登陆失败   动画
     */
    private void showFailure(String msg) {
        pbLogining.animate().alpha(0).translationY(-pbLogining.getHeight())
                .setDuration(300).setStartDelay(0).setListener(new HideProgressOnFailureListener()).start();

        tvLoginError.setVisibility(View.VISIBLE);
        tvLoginError.setText(msg);
        // Red here, against the accent colour on success; once the message is in place
        // ErrorShownListener schedules the form's return.
        tvLoginError.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        tvLoginError.setAlpha(0.0f);
        tvLoginError.setTranslationY(tvLoginError.getHeight());
        tvLoginError.animate().alpha(1.0f).translationY(0).setDuration(300).setStartDelay(150)
                .setListener(new ErrorShownListener()).start();
    }

    private void showError(String msg) {
        tvLoginError.setText(msg);
        tvLoginError.setVisibility(View.VISIBLE);
        tvLoginError.setAlpha(0.0f);
        // Moves from its current offset to one view height plus 32 dp above its laid-out place;
        // e.g. a 40 px view with dpToPx(32) giving 64 ends 104 px higher.
        tvLoginError.animate().alpha(1.0f).translationY(-tvLoginError.getHeight()
                - Utils.dpToPx(32)).setDuration(350).setListener(null).start();
    }

    /**
     * 隐藏错误消息
     */
    private void hideError() {
        // Skipped when the message is already GONE; otherwise it fades while rising one more view
        // height from wherever it is, and its end listener zeroes the offset and removes it from
        // layout.
        if (tvLoginError.getVisibility() != View.GONE) {
            tvLoginError.animate().alpha(0.0f).translationY(tvLoginError.getTranslationY()
                    - tvLoginError.getHeight()).setDuration(350).setListener(new HideErrorListener()).start();
        }
    }

    @Override
    public void onBackPressed() {
        // While a login is running, back goes through Activity.onBackPressed and so reaches the
        // gated finish(); otherwise super.finish() closes the screen even when the inputs hold
        // text.
        if (isLogining) {
            super.onBackPressed();
        } else {
            super.finish();
        }
    }

    @Override
    public void finish() {
        // The backdrop tap and the delayed close after success both pass this gate.
        if (touchOutsiteToDismiss) {
            super.finish();
        }
    }

    /**
     * Reposts each result with runOnUiThread, so the views are only touched on the UI thread
     * whichever thread UserManager calls back on.
     */
    private class LoginCallbackImpl implements UserManager.LoginCallback {

        @Override
        public void success(LoginUser user) {
            runOnUiThread(new ShowSuccessTask());

        }

        @Override
        public void failure(boolean isSomethingFromWebsite, String msg) {
            runOnUiThread(new ShowFailureTask(isSomethingFromWebsite, msg));

        }

        private class ShowSuccessTask implements Runnable {

            @Override
            public void run() {
                showSuccess();
            }
        }

        private class ShowFailureTask implements Runnable {
            private final boolean isSomethingFromWebsite;
            private final String msg;

            ShowFailureTask(boolean isSomethingFromWebsite, String msg) {
                this.isSomethingFromWebsite = isSomethingFromWebsite;
                this.msg = msg;
            }

            @Override
            public void run() {
                // A message flagged as coming from the website is shown in place; any other gets a
                // generic failure text on screen and the raw message in a long toast.
                if (isSomethingFromWebsite) {
                    showFailure(msg);
                } else {
                    showFailure("登录失败");
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    private class LoginSuccessAnimationListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The inputs still hold text here, so touchOutsiteToDismiss is forced true or the
            // delayed finish() would be blocked by the gate.
            isLogining = false;
            touchOutsiteToDismiss = true;
            new Handler().postDelayed(new FinishActivityTask(), 1000);
        }

        private class FinishActivityTask implements Runnable {

            @Override
            public void run() {
                finish();
            }
        }
    }

    private class HideProgressOnFailureListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Undoes the fade and slide before hiding, since showLogining sets alpha but never
            // translation.
            pbLogining.setAlpha(1.0f);
            pbLogining.setTranslationY(0.0f);
            pbLogining.setVisibility(View.GONE);
        }
    }

    private class HideProgressOnSuccessListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            pbLogining.setAlpha(1.0f);
            pbLogining.setTranslationY(0.0f);
            pbLogining.setVisibility(View.GONE);
        }
    }

    private class HideContainerListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            container.setVisibility(View.INVISIBLE);
        }
    }

    private class ErrorShownListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Leaves the failure message readable for 700 ms after it settles.
            new Handler().postDelayed(new RestoreContainerTask(), 700);
        }

        private class RestoreContainerTask implements Runnable {

            @Override
            public void run() {
                tvLoginError.animate().alpha(0).setDuration(300).setStartDelay(0)
                        .setListener(new HideErrorTextListener()).start();

                container.setVisibility(View.VISIBLE);
                // The form's fade-in waits 300 ms, the length of the message's fade-out, so the
                // message is gone as the form returns.
                container.animate().alpha(1).setDuration(300).setStartDelay(300)
                        .setListener(new ResetLoggingInListener()).start();
            }

            private class HideErrorTextListener extends AnimatorListenerAdapter {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tvLoginError.setAlpha(1.0f);
                    tvLoginError.setScaleX(1.0f);
                    tvLoginError.setScaleY(1.0f);
                    tvLoginError.setVisibility(View.GONE);
                }

            }

            private class ResetLoggingInListener extends AnimatorListenerAdapter {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // isLogining stays true through the whole failure chain and is cleared only
                    // here.
                    isLogining = false;
                }
            }
        }
    }

    private class HideErrorListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            tvLoginError.setTranslationY(0);
            tvLoginError.setVisibility(View.GONE);
        }
    }

    private class LoginInputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit in either field; e.g. user name "a" with an empty password
            // leaves the button disabled and touchOutsiteToDismiss false, while clearing both sets
            // it true.
            btnLogin.setEnabled(usernameWrapper.getEditText().getText().toString().length() > 0
                    && passwordWrapper.getEditText().getText().toString().length() > 0);
            touchOutsiteToDismiss = (usernameWrapper.getEditText().getText().toString().length()) == 0
                    && passwordWrapper.getEditText().getText().toString().length() == 0;
        }
    }
}
