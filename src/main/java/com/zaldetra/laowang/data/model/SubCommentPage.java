/*
 * Wraps a list of Comment under the single field sub_comments.
 */
package com.zaldetra.laowang.data.model;

import java.util.List;

public class SubCommentPage {
	public List<Comment> sub_comments;
}
