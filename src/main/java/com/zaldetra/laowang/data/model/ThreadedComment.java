/*
 * Wraps a Comment with a fixed nesting depth and mutable flags; hasExpanded starts false and
 * visiable starts true.
 */
package com.zaldetra.laowang.data.model;

public class ThreadedComment {

	public final Comment comment;
	public final int depth;
	public boolean hasExpanded = false;
	public boolean visiable = true;
	public boolean isMyComment = false;

	public ThreadedComment(int depth, Comment comment, boolean isMyComment) {
		this.depth = depth;
		this.comment = comment;
		this.isMyComment = isMyComment;
	}
}
