/*
 * Backs a two-page pager for an article: position 0 is a picture fragment built from the image URL
 * and any other position is a comment fragment. onSyncOffset moves the scrolling view of one page
 * to a given vertical offset, so pages can be kept level with each other. It finds that view
 * through getScrollView, which works only for fragments that implement ObservableScrollView.
 */
package com.zaldetra.laowang.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zaldetra.laowang.ui.fragment.ArticleCommentFragment;
import com.zaldetra.laowang.ui.fragment.ArticlePicFragment;

public class ArticleViewPagerAdapter extends FragmentStatePagerAdapter  {
    private String[] TITLES = new String[]{"图片","评论"};
    private String mImageUrl;
    /**
     * Fixed delay value in milliseconds handed back by onSyncOffset.
     */
    protected static final int FAKE_DELAY = 50;

    public ArticleViewPagerAdapter(FragmentManager fm,String url) {
        super(fm);
        mImageUrl=url;
    }

    @Override
    public Fragment getItem(int position) {
        if (position==0){
            return ArticlePicFragment.getInstance(mImageUrl);
        }else{
            return ArticleCommentFragment.getInstance();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid positions are 0 and 1 only; anything else overruns TITLES.
        return TITLES[position];
    }

    public int onSyncOffset(int position, int offset) {
        View view = getScrollView(position);
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            int scroll = recyclerView.computeVerticalScrollOffset();
            // Scrolls by the gap between target and current offset, e.g. target 300 and current
            // 120 give scrollBy(0, 180).
            int difference = offset - scroll;
            if (offset == 0) {
                // optimisation, fast scroll to the scroll position
                recyclerView.scrollToPosition(0);
            } else if (difference != 0) {
                recyclerView.scrollBy(0, difference);
            }
        } else if (view instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) view;
            // NestedScrollView can jump straight to an absolute offset, so no difference is needed
            // here.
            if (offset != scrollView.getScrollY()) {
                scrollView.scrollTo(0, offset);
            }
        }
        // Calculate when the scroll positions will sync up
        return FAKE_DELAY;
    }

    /**
     * Returns the scroll view exposed by the fragment at the given position, if any.
     *
     * @param position the fragment position
     * @return the returned scroll view object
     */
    public View getScrollView(int position) {
        Fragment fragment = getItem(position);
        View scrollView = null;
        // Fragments without ObservableScrollView give null, and onSyncOffset then scrolls nothing.
        if (fragment instanceof ObservableScrollView) {
            scrollView = ((ObservableScrollView) fragment).getScrollView();
        }
        return scrollView;
    }

    public interface ObservableScrollView {
        View getScrollView();
    }
}
