/*
 * Holds a user profile in which every value, counts and the active field included, is a String, so
 * numbers need parsing before arithmetic.
 */
package com.zaldetra.laowang.data.model.bean;

public class UserBean {
	public String avatar;
	public String pos_count;
	public String public_articles_count;
	public String favorites_count;
	public String tickets_count;
	public String friends_count;
	public String articles_count;
	public String email;
	public String view_count;
	public String id;
	public String salary;
	public String login;
	public String create_at;
	public String followers_count;
	public String active;
}
