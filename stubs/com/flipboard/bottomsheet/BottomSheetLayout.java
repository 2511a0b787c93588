// Stand-in for Flipboard's bottomsheet library, which is not served: a FrameLayout that shows one sheet view over its content, peeked at half height, expanded to full height or dismissed.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the content view (its XML child) and, while one is shown, a dim layer and one sheet view
 * on top of it. The sheet fills the layout and is moved down by translation: half its height when
 * peeked, none when expanded. A tap on the dim layer dismisses the sheet (or peeks an expanded
 * one when peek-on-dismiss is set); a tap on a peeked sheet expands it. The state changes at once; listeners hear of each change in a
 * message posted to the main thread, so a listener added right after showWithSheetView still
 * hears the first PEEKED. Listeners belong to the sheet being shown: they are dropped once it is
 * dismissed.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final int DIM_COLOR = Color.argb(102, 0, 0, 0);
    private static final long ANIMATION_DURATION = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<OnSheetStateChangeListener> listeners = new ArrayList<>();
    private State state = State.HIDDEN;
    private boolean peekOnDismiss;
    private View sheetView;
    private View dimView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    public State getState() {
        return state;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        listeners.add(listener);
    }

    /** Shows the given view as the sheet, replacing any sheet already shown, and peeks it. */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            removeView(sheetView);
        }
        if (dimView == null) {
            dimView = new View(getContext());
            dimView.setBackgroundColor(DIM_COLOR);
            dimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (peekOnDismiss && state == State.EXPANDED) {
                        peekSheet();
                    } else {
                        dismissSheet();
                    }
                }
            });
        }
        if (dimView.getParent() == null) {
            addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        sheetView = view;
        // Touches on the sheet stay on the sheet instead of reaching the dim layer below; a tap on
        // a peeked sheet expands it, standing in for the library's drag up.
        sheetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == State.PEEKED) {
                    expandSheet();
                }
            }
        });
        sheetView.setTranslationY(getHeight());
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        sheetView.animate().translationY(translationFor(State.PEEKED)).setDuration(ANIMATION_DURATION);
        if (state != State.PEEKED) {
            setState(State.PEEKED);
        }
    }

    public void peekSheet() {
        moveTo(State.PEEKED);
    }

    public void expandSheet() {
        moveTo(State.EXPANDED);
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        sheetView.animate().cancel();
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        setState(State.HIDDEN);
        listeners = new ArrayList<>();
    }

    private void moveTo(State target) {
        if (sheetView == null || state == target) {
            return;
        }
        sheetView.animate().translationY(translationFor(target)).setDuration(ANIMATION_DURATION);
        setState(target);
    }

    private float translationFor(State target) {
        return target == State.EXPANDED ? 0 : getHeight() / 2f;
    }

    private void setState(final State newState) {
        state = newState;
        // The listeners of the sheet shown now, including any added before this message runs.
        final List<OnSheetStateChangeListener> sheetListeners = listeners;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnSheetStateChangeListener listener : new ArrayList<>(sheetListeners)) {
                    listener.onSheetStateChanged(newState);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A sheet shown before the first layout had no height to move by: place it now.
        if (sheetView != null) {
            sheetView.animate().cancel();
            sheetView.setTranslationY(translationFor(state));
        }
    }
}
