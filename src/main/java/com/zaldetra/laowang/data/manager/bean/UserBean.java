/*
 * Plain data holder for one user's profile; every field is a public String, counts included, so
 * callers parse any numbers themselves.
 */
package com.zaldetra.laowang.data.manager.bean;

public class UserBean {
    public String active;
    public String articles_count;
    public String avatar;
    public String create_at;
    public String email;
    public String favorites_count;
    public String followers_count;
    public String friends_count;
    public String id;
    public String login;
    public String pos_count;
    public String public_articles_count;
    public String salary;
    public String tickets_count;
    public String view_count;
}
