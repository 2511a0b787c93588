/*
 * Holds a user's integer id, login name and avatar string.
 */
package com.zaldetra.laowang.data.model;

public class SimpleUser {
	public int id;
	public String login;
	public String avatar;
}
