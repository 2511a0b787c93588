/*
 * Shows the article comment screen by inflating a fixed layout; the factory attaches an empty
 * argument bundle, and no data or listeners are wired into the view.
 */
package com.zaldetra.laowang.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldetra.laowang.R;

public class ArticleCommentFragment extends Fragment {

    public ArticleCommentFragment() {

    }

    public static ArticleCommentFragment getInstance() {
        ArticleCommentFragment fragment = new ArticleCommentFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflated view unattached, so the fragment manager adds it to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_article_comment, container, false);


        return view;
    }


}
