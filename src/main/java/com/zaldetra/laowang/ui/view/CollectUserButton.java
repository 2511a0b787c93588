/*
 * Button built on a ViewAnimator that flips between a collect label and a done label and reports
 * clicks to an OnCollectClickListener. The caller decides what a click does and drives
 * setCurrentState. The done state disables the button and reverts to collect after one second; the
 * wait-to-uncollect state reverts after two. One shared runnable performs every revert, so it is
 * removed before each state change and when the view leaves the window.
 */
package com.zaldetra.laowang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zaldetra.laowang.R;

public class CollectUserButton extends ViewAnimator implements  View.OnClickListener{
    public static final int STATE_COLLECT = 0;
    public static final int STATE_DONE = 1;
    public static final int STATE_WAIT_TO_UNCOLLECT = 2;

    private static final long RESET_STATE_DELAY_MILLIS = 1000;
    private static final long RESET_STATE_WHEN_WAIT_DELAY_MILLIS = 2000;

    private TextView tvCollect;
    private TextView tvDone;

    /**
     * Starts at 0, equal to STATE_COLLECT, so the first setCurrentState(STATE_COLLECT) on attach
     * does nothing, not even showNext.
     */
    private int currentState;
    private Runnable revertStateRunnable = new RevertStateRunnable();

    private CollectUserButton.OnCollectClickListener onCollectClickListener;
    private boolean hasCollected;

    public CollectUserButton(Context context) {
        super(context);

        init();
    }

    public CollectUserButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {

        // Inflates into this view, so the layout's children become the animator's children; both
        // labels are then found among them.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.view_send_comment_button, this, true);

        tvCollect = (TextView) v.findViewById(R.id.tvCollect);
        tvDone = (TextView) v.findViewById(R.id.tvDone);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The state resets to STATE_COLLECT each time the view is attached to a window, labels
        // and enabled state too, as the revert dropped at detach would have done.
        setCurrentState(STATE_COLLECT);
        // Registers through super because this class's own setOnClickListener ignores every
        // listener.
        super.setOnClickListener(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        this.removeCallbacks(revertStateRunnable);
        super.onDetachedFromWindow();
    }

    public void setCurrentState(int state) {
        // Repeating the current state is ignored, so no delay is reposted and the shown child does
        // not flip.
        if (state != this.currentState) {
            // A revert still pending from the earlier state would cut this one short.
            removeCallbacks(revertStateRunnable);
            this.currentState = state;
            if (state == STATE_DONE) {
                this.setEnabled(false);
                postDelayed(revertStateRunnable, RESET_STATE_DELAY_MILLIS);
                setInAnimation(getContext(), R.anim.slide_in_collect);
                setOutAnimation(getContext(), R.anim.slide_out_done);
            } else if (state == STATE_COLLECT) {
                this.setEnabled(true);
                setInAnimation(getContext(), R.anim.slide_in_collect);
                setOutAnimation(getContext(), R.anim.slide_out_done);
            } else if (state == STATE_WAIT_TO_UNCOLLECT) {
                postDelayed(revertStateRunnable, RESET_STATE_WHEN_WAIT_DELAY_MILLIS);
                this.setEnabled(true);
                setInAnimation(getContext(), R.anim.slide_in_collect);
                setOutAnimation(getContext(), R.anim.slide_out_done);
            }
            // showNext steps one child forward whatever the target state, so which label shows
            // depends on the number of changes, not on the state value.
            this.showNext();
        }
        
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Switches the collect label between its two texts by the flag; the label is touched only if
     * init found it.
     */
    public void setHasCollected(boolean collect) {
        hasCollected = collect;
        if (tvCollect != null) {
            if (hasCollected) {
                tvCollect.setText("取消收藏");
            } else {
                tvCollect.setText("收藏作者");
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (onCollectClickListener != null) {
            // Both labels are passed so the listener can change their text or call setCurrentState
            // on the button.
            onCollectClickListener.onCollectClick(this, tvCollect, tvDone);
        }
    }

    // Outside listeners are ignored; clicks go through OnCollectClickListener.
    @Override
    public void setOnClickListener(OnClickListener l) {

    }

    public void setOnCollectClickListener(OnCollectClickListener l) {
        onCollectClickListener = l;
    }


    /**
     * Shared by both timed states; since each change removes it before posting, at most one revert
     * is pending at a time.
     */
    class RevertStateRunnable implements Runnable {
        @Override
        public void run() {
            setCurrentState(STATE_COLLECT);
        }
    }

    public interface OnCollectClickListener {
        void onCollectClick(View viewAnimator, TextView tvCollect, TextView tvDone);
    }
}
