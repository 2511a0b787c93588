/*
 * Flat record of one comment: ids, author, content, optional attachment and type, rating state and
 * child count.
 */
package com.zaldetra.laowang.data.model;

public class Comment {
	public long id;
	public int article_id;
	public int user_id;
	public boolean anonymous;
	public String user_avatar;
	public String content;
	public String user_login;
	public String attachment;
	public int pos;
	public boolean has_rated;
	public int children_length;
	public boolean has_children;
	public String attachment_type;
}
