/*
 * Switches a Toolbar into a temporary action mode and back. The constructor records the title and
 * navigation icon. start clears the menu, lets the Callback inflate its own, shows an arrow, and
 * routes arrow clicks to finish and item clicks to the Callback. finish restores the title and
 * icon and gives the emptied menu back to the Callback. A MaterialMenuDrawable icon morphs
 * instead, and its animation frames drive the fades.
 */
package com.zaldetra.laowang.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.zaldetra.laowang.R;
import com.zaldetra.laowang.util.Utils;

public class ToolbarActionMode {
    
    private Toolbar toolbar;
    private View statusBarBgView;
    private Callback callback;
    private String activityTitle;
    private Drawable navigationIcon;
    
    public ToolbarActionMode(Toolbar toolbar, View statusBarBgView, Callback callback) {
        this.toolbar = toolbar;
        this.statusBarBgView = statusBarBgView;
        this.callback = callback;
    
        // Captured once, so finish restores the title and icon as they were when this object was
        // built, not when start was called.
        activityTitle = (String) toolbar.getTitle();
        navigationIcon = toolbar.getNavigationIcon();
    }
    
    public void start() {
        toolbar.getMenu().clear();
        toolbar.setTitle(null);
        callback.onInflateMenu(toolbar.getMenu());
        toolbar.setOverflowIcon(VectorDrawableCompat.create(toolbar.getResources(), R.drawable.ic_more_light, toolbar.getContext().getTheme()).mutate());
        // A MaterialMenuDrawable morphs into an arrow while the fade-in listener tints the bars
        // each frame. Any other icon is swapped for a static arrow drawable.
        if (navigationIcon instanceof MaterialMenuDrawable) {
            ((MaterialMenuDrawable)navigationIcon).setAnimationUpdateListener(new ActionModeFadeInListener());
            ((MaterialMenuDrawable)navigationIcon).animateIconState(MaterialMenuDrawable.IconState.ARROW);
        }else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        }
        
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener());
        callback.onActionModeStart();
        
    }
    
    public void finish() {
        toolbar.setTitle(activityTitle);
        if (navigationIcon instanceof MaterialMenuDrawable) {
            ((MaterialMenuDrawable)navigationIcon).setAnimationUpdateListener(new ActionModeFadeOutListener());
            ((MaterialMenuDrawable)navigationIcon).animateIconState(MaterialMenuDrawable.IconState.BURGER);
        }else {
            toolbar.setNavigationIcon(navigationIcon);
        }
        // The menu is cleared before the callback, so the callback rebuilds the normal menu into
        // an empty Menu.
        toolbar.getMenu().clear();
        toolbar.setOverflowIcon(VectorDrawableCompat.create(toolbar.getResources(), R.drawable.ic_more, toolbar.getContext().getTheme()));
        callback.onActionModeFinish(toolbar.getMenu());
        
    }
    
    class ActionModeFadeInListener implements ValueAnimator.AnimatorUpdateListener{
    
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // At a value of 1 the background is black at alpha 104 and the icon is white at full
            // alpha. At 0.5 the alpha is 52 and the icon channels are 127.
            float input = (float) animation.getAnimatedValue();
            int iconGray = (int) (255*input);
            int alpha = (int) (104*input);
            int resColor = Color.argb(alpha,0,0,0);
            toolbar.setBackgroundColor(resColor);
            // The status bar view is tinted only when Utils.isKitKat() holds and a view was
            // supplied.
            if (Utils.isKitKat() && null !=statusBarBgView) {
                statusBarBgView.setBackgroundColor(resColor);
            }
            ((MaterialMenuDrawable)navigationIcon).setColor(Color.argb(iconGray, iconGray, iconGray, iconGray));
        }
    }
    
    class ActionModeFadeOutListener implements ValueAnimator.AnimatorUpdateListener{
    
        @Override
        public void onAnimationUpdate(ValueAnimator animation
        ) {
            float input = (float) animation.getAnimatedValue();
            // Uses 2 minus the value, so at 1.5 the background alpha is 34 and the icon channels
            // are 127, and at 2 both reach 0.
            int iconGray = (int) (255*(2-input));
            int alpha = (int) (68*(2-input));
            int resColor = Color.argb(alpha,0,0,0);
            toolbar.setBackgroundColor(resColor);
            if (Utils.isKitKat() && null !=statusBarBgView) {
                statusBarBgView.setBackgroundColor(resColor);
            }
            ((MaterialMenuDrawable)navigationIcon).setColor(Color.argb(iconGray, iconGray, iconGray, iconGray));
        }
    }
    
    class NavigationClickListener implements View.OnClickListener{
    
        @Override
        public void onClick(View v) {
            finish();
        }
    }
    
    class MenuItemClickListener implements Toolbar.OnMenuItemClickListener{
    
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The Callback's result tells the Toolbar whether the click was handled.
            return callback.onActionItemClicked(ToolbarActionMode.this, item);
        }
    }
    
    
    /**
     * Every hook has an empty default, so users override only what they need. onActionItemClicked
     * returns false, meaning not handled, unless overridden.
     */
    public static class Callback{
        public void onInflateMenu(Menu menu) {
        }
        
        public void onActionModeStart() {
        }
        
        public void onActionModeFinish(Menu menu) {
        }
        
        public boolean onActionItemClicked(ToolbarActionMode actionMode, MenuItem item) {
            return false;
        }
    }
}
