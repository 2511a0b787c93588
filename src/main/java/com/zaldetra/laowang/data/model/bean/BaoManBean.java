/*
 * Holds one article record with every value as a String, counts and image size included, plus a
 * nested User with id, login and avatar.
 */
package com.zaldetra.laowang.data.model.bean;

public class BaoManBean {

	public String id;
	public String user_id;
	public String title;
	public User user;
	public String reward_count;
	public String public_comments_count;
	public String watched_count;
	public String pos;
	public String neg;
	public String score;

	public String height;
	public String width;
	public String pictures;
	public String picture_type;
	public String created_at;

	/**
	 * Non-static, so each instance is tied to an enclosing BaoManBean.
	 */
	public class User {
		public String id;
		public String login;
		public String avatar;
	}
}
