package com.zaldetra.laowang.util;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.zaldetra.laowang.ui.view.CommentSheetView;

public class BottomSheetUtil {
    /**
     * Shows the comments of one article in a sheet over the screen. The sheet starts loading
     * comments when it first peeks or expands, turns its top bar dark when expanded and light when
     * peeked, and its close button dismisses it.
     */
    public static void showCommentSheet(Activity activity, int insetTop, int insetBottom,
                                        BottomSheetLayout bottomSheetLayout, String title, String baoManId) {
        CommentSheetView sheetView = new CommentSheetView.Builder(activity)
                .setBaoManId(baoManId)
                .setTitle(title)
                .setWindowInsetBottom(insetBottom)
                .setOnCloseButtonListener(new CloseButtonClickListener(bottomSheetLayout))
                .create();
        // An expanded sheet stops below the status bar.
        sheetView.setPadding(0, insetTop, 0, 0);
        bottomSheetLayout.showWithSheetView(sheetView);
        bottomSheetLayout.addOnSheetStateChangeListener(new SheetStateChangeListener(sheetView));
    }

    static class CloseButtonClickListener implements View.OnClickListener {
        private final BottomSheetLayout bottomSheetLayout;

        CloseButtonClickListener(BottomSheetLayout bottomSheetLayout) {
            this.bottomSheetLayout = bottomSheetLayout;
        }

        @Override
        public void onClick(View v) {
            bottomSheetLayout.dismissSheet();
        }
    }

    static class SheetStateChangeListener implements BottomSheetLayout.OnSheetStateChangeListener {
        private final CommentSheetView sheetView;

        SheetStateChangeListener(CommentSheetView sheetView) {
            this.sheetView = sheetView;
        }

        @Override
        public void onSheetStateChanged(BottomSheetLayout.State state) {
            // A sheet that another one replaced is no longer attached and is left alone.
            if (!ViewCompat.isAttachedToWindow(sheetView)) {
                return;
            }
            if (state == BottomSheetLayout.State.PEEKED || state == BottomSheetLayout.State.EXPANDED) {
                // The first load starts when the sheet first shows, so the list's first layout
                // does not ask for page 2 first.
                if (!sheetView.isStartLoadComments()) {
                    sheetView.loadComments();
                }
            }
            if (state == BottomSheetLayout.State.EXPANDED) {
                sheetView.animateToDarkTopBar();
            } else if (state == BottomSheetLayout.State.PEEKED) {
                sheetView.animateToLightTopBar();
            }
        }
    }
}
