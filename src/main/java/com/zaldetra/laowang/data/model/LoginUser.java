/*
 * Holds a login result as strings: token, client id, user id, name, avatar.
 */
package com.zaldetra.laowang.data.model;

public class LoginUser {
	public String access_token;
	public String client_id;
	public String user_id;
	public String user_name;
	public String user_avatar;
}
