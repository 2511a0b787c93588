/*
 * Requests the next page when a list laid out by a LinearLayoutManager nears its end. Each scroll
 * reads the item counts. The loading flag clears only after the total grows past the last recorded
 * total. Then, once the unseen items fall within the threshold, it raises the page number and
 * calls onLoadMore.
 */
package com.zaldetra.laowang.ui.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();
    private LinearLayoutManager mLinearLayoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int visibleThreshold = 7;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private int current_page = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        onScrolled(dx,dy);
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // Loading starts true, so nothing fires until the adapter holds more items than
        // previousTotal. A load that adds no items keeps further requests blocked.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // With 20 items, 5 children shown and the first visible at position 8, the test is 15 <=
        // 15, so page 2 is requested.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            current_page++;

            onLoadMore(current_page);

            loading = true;
        }
    }
    public abstract void onScrollStateChanged(RecyclerView recyclerView, int newState);
    public abstract void onScrolled(int dx, int dy);
    public abstract void onLoadMore(int current_page);

}
