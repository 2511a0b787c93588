package com.zaldetra.laowang.ui.adapter.animation;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * The comment list's item animator: the default fade for added and removed comments and the
 * default move for the rows around them. A change with a payload (a reply box opening, an upvote)
 * rebinds the same holder.
 */
public class CommentAnimator extends DefaultItemAnimator {
}
