/*
 * Collects static Android helpers: dp-to-pixel conversion, the storage-permission check and
 * request, screen, status-bar and navigation-bar sizes, API-level tests, and system UI flag
 * changes for light status bars, translucent windows and full screen. The screen width and height
 * getters share a static cache that is filled on first use. makeSnackNow chains the nested
 * helpers: an ExpandAnimation grows a spacer view to the bottom inset, a SnackbarRevealListener
 * shows the snackbar when that finishes, and an AttachStateListener runs a CollapseAnimation that
 * shrinks and hides the spacer once the snackbar view leaves the window.
 */
package com.zaldetra.laowang.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zaldetra.laowang.R;

public class Utils {

    /**
     * Cached screen size in pixels. A value of 0 means not yet measured. A measured value is kept
     * for the rest of the process, so it does not follow later rotations or window changes.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * Get the app's version code, or 0 if the package can't be found.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Converts given dip value to pixels for current device.
     */
    public static int dpToPx(int dip) {
        // Uses the system density, not a context's, and truncates the result: 15 dp at density
        // 2.75 is 41.25, which is returned as 41.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean checkNeedsPermission(Activity activity) {
        // True only on API 16 and above when write access to external storage has not been
        // granted. Below that level it is always false, so callers skip the request.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestStoragePermission(Activity activity) {
        // Request code 0 is what the activity's permission-result callback receives. The user's
        // answer arrives there asynchronously, not from this call.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 0);
    }

    public static Size calculateScreenSize(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        // Display.getSize needs API 13, so older platforms fall back to the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return new Size(size.x, size.y);
    }

    public static int getScreenHeight(Context context) {
        // The size is measured only once. The first call must pass a context that can reach the
        // window service, and later calls ignore their context.
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            // getSize reports the app's usable area, which can leave out system decorations such
            // as the navigation bar.
            display.getSize(point);
            screenHeight = point.y;
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
        }
        return screenWidth;
    }

    public static int getImageViewHeight(Activity activity, int intrinsicHeight, int intrinsicWidth){
        // Scales the image so its width matches the decor view's. For an image 1000 px wide and
        // 500 px tall on a 1080 px decor view, the ratio is 1000/1080 ≈ 0.926 and the result is
        // 500/0.926 = 540. Before layout the decor width is 0, so the ratio becomes infinity and
        // the result is 0.
        float imageRatio = (float)intrinsicWidth/activity.getWindow().getDecorView().getWidth();
        return  (int)(intrinsicHeight/imageRatio);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimen by name. An identifier of 0 means the
        // platform has no such dimen, and 0 is returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        // Returns the configured dimen whether or not a navigation bar is actually shown, and 0
        // when the platform has no navigation_bar_height dimen.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static void setLightStatusBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // OR-ing keeps every other visibility flag already set. On platforms below M nothing
            // changes.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void clearLightStatusBar(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // AND-ing with the complement clears only the light-status-bar bit and leaves all
            // other flags as they were.
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void setWindowTranslucent(View view) {
        // Read from a boolean resource so the choice can differ by configuration qualifier.
        boolean needsTranslucentNavigationBar = view.getContext().getResources().getBoolean(R.bool.translucentNavBar);
        if (Utils.isLollipopOrUp()) {
            if (needsTranslucentNavigationBar) {
                // Assigns a fresh value instead of OR-ing, so earlier flags such as the light
                // status bar are dropped. Content is laid out behind the status bar and, in this
                // branch, behind the navigation bar too.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            } else {
                // Content extends under the status bar only, and the navigation bar keeps its own
                // space.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            }
        }
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isKitKatOrUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Strictly below KitKat (API 19). isKitKatOrLow also includes 19 itself.
     */
    public static boolean isKitKatLow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isKitKatOrLow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopOrUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    public static boolean isMarshmallowOrUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void setFullScreen(Activity mActivity, View mView, boolean isFullScreen) {
        if (isFullScreen) {
            // Below KitKat the immersive flags do not exist, so full screen uses window flags
            // instead. FLAG_FULLSCREEN hides the status bar and FLAG_LAYOUT_NO_LIMITS lets the
            // window extend past the screen edges.
            if (isKitKatLow()) {
                WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                // The attributes object is changed and then passed back through setAttributes,
                // which is what applies it to the window.
                mActivity.getWindow().setAttributes(attributes);
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                // In landscape only the status bar is hidden and the navigation bar is left alone.
                // In portrait both are hidden. Any other orientation value changes nothing.
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Utils.hideSystemUIWithoutNavBar(mView);
                } else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Utils.hideSystemUI(mView);
                }
            }

        } else {
            // Reverses the pre-KitKat branch above, flag for flag, so a show call undoes exactly
            // what a hide call set.
            if (isKitKatLow()) {
                WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
                attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mActivity.getWindow().setAttributes(attributes);
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Utils.showSystemUIWithoutNavBar(mView);
                } else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Utils.showSystemUI(mView);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static boolean hasNavigationBar(Context mContext) {
        // Infers an on-screen navigation bar from the absence of both a permanent menu key and a
        // hardware back key. A device with either key counts as having no bar.
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // Fall back to checking for hardware keys when the system resource is missing
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    public static boolean hasNavBar2(Resources resources) {
        // Build fingerprints starting with "generic" typically come from emulator images, which
        // count as having a navigation bar without any resource lookup.
        if (Build.FINGERPRINT.startsWith("generic")) {
            return true;
        } else {
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            // A missing resource counts as no navigation bar, whereas hasNavBar falls back to the
            // hardware-key heuristic.
            return id > 0 && resources.getBoolean(id);
        }
    }

    public static void hideSystemUI(View mView) {
        // Replaces all flags. LAYOUT_STABLE keeps the reported insets fixed while the bars come
        // and go, and IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        mView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    public static void hideSystemUIWithoutNavBar(View mView) {
        // Same as hideSystemUI but leaves the navigation bar visible. setFullScreen uses it in
        // landscape.
        mView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    }

    public static void showSystemUI(View mView) {
        // Replacing the value clears FULLSCREEN and HIDE_NAVIGATION, so both bars show again. The
        // LAYOUT flags keep content drawn behind the bars, so the layout does not jump when
        // toggling.
        mView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

    }

    public static void showSystemUIWithoutNavBar(View mView) {
        // Landscape counterpart that keeps only the status-bar layout flag, matching
        // hideSystemUIWithoutNavBar.
        mView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    }

    public static void makeSnackNow(final Activity activity,
                                    View coordinatorLayoutView, String msg,
                                    String action,
                                    final View.OnClickListener onClickListener,
                                    final View spacerView, int insetsBottom) {
        // The snackbar is shown only after spacerView has expanded to insetsBottom.
        final Snackbar snackbar = Snackbar.make(coordinatorLayoutView, msg,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(action, onClickListener);
        // Collapse the spacer view again once the snackbar is dismissed
        snackbar.getView().addOnAttachStateChangeListener(new AttachStateListener(insetsBottom, spacerView));
        // Grows spacerView from 0 to insetsBottom px over 100 ms. SnackbarRevealListener zeroes
        // the height and makes the view visible at the start, then calls show() at the end.
        Animation expandAnimation = new ExpandAnimation(insetsBottom,
                spacerView);
        expandAnimation.setDuration(100);
        expandAnimation
                .setAnimationListener(new SnackbarRevealListener(spacerView,
                        snackbar));
        spacerView.startAnimation(expandAnimation);
    }

    /**
     * Collapses spacerView over 100 ms when the snackbar view leaves the window, then makes it
     * INVISIBLE.
     */
    static class AttachStateListener implements View.OnAttachStateChangeListener {
        /**
         * makeSnackNow passes the same value here as to ExpandAnimation, so the collapse starts
         * from the height the expansion reached.
         */
        private final int insetsBottom;
        private final View spacerView;

        AttachStateListener(int insetsBottom, View spacerView) {
            this.insetsBottom = insetsBottom;
            this.spacerView = spacerView;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // The snackbar view detaches when the snackbar is dismissed, which is the cue to give
            // the reserved space back.
            Animation collapseAnimation = new CollapseAnimation(insetsBottom,
                    spacerView);
            collapseAnimation.setDuration(100);
            collapseAnimation
                    .setAnimationListener(new HideOnEndListener(spacerView));
            spacerView.startAnimation(collapseAnimation);
        }

        class CollapseAnimation extends Animation {
            private final int insetsBottom;
            private final View spacerView;

            CollapseAnimation(int insetsBottom, View spacerView) {
                this.insetsBottom = insetsBottom;
                this.spacerView = spacerView;
            }

            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                ViewGroup.LayoutParams layoutParams = spacerView
                        .getLayoutParams();
                // Height falls linearly with interpolated time. With insetsBottom 126, t = 0.25
                // gives (int) 94.5 = 94, and t = 1 gives 0.
                layoutParams.height = (int) (insetsBottom * (1 - interpolatedTime));
                // A changed LayoutParams.height has no effect until a new layout pass, which
                // requestLayout schedules on every frame.
                spacerView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that this animation changes the view's bounds, not just how the view is
                // drawn.
                return true;
            }
        }

        class HideOnEndListener implements Animation.AnimationListener {
            private final View spacerView;

            HideOnEndListener(View spacerView) {
                this.spacerView = spacerView;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unhooks itself so the finished animation keeps no reference to this listener.
                // INVISIBLE still keeps the view in layout, but its height is 0 by now.
                animation.setAnimationListener(null);
                spacerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }
    }

    static class ExpandAnimation extends Animation {
        private final int insetsBottom;
        private final View spacerView;

        ExpandAnimation(int insetsBottom, View spacerView) {
            this.insetsBottom = insetsBottom;
            this.spacerView = spacerView;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams layoutParams = spacerView
                    .getLayoutParams();
            // Mirror of the collapse: with insetsBottom 126, t = 0.5 gives 63 and t = 1 gives the
            // full 126.
            layoutParams.height = (int) (insetsBottom * interpolatedTime);
            spacerView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    static class SnackbarRevealListener implements Animation.AnimationListener {
        private final View spacerView;
        private final Snackbar snackbar;

        SnackbarRevealListener(View spacerView, Snackbar snackbar) {
            this.spacerView = spacerView;
            this.snackbar = snackbar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The height is reset before the view becomes visible, so it never shows for a frame
            // at an old height.
            spacerView.getLayoutParams().height = 0;
            spacerView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The snackbar is shown only once the spacer is fully grown, so it sits above the
            // space reserved for the bottom inset.
            animation.setAnimationListener(null);
            snackbar.show();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
