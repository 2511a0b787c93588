/*
 * Holds a list of Comment plus integer paging and count fields.
 */
package com.zaldetra.laowang.data.model;

import java.util.List;

public class CommentPage {
	public List<Comment> comments;
	public int total_count;
	public int total_pages;
	public int page;
	public int pre_page;
}
