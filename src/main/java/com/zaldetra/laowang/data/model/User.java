/*
 * Mutable record of a user profile: ids, name, avatar, email and several counts. Every value is a
 * String except the Long id. Getters and setters read and write single fields with no checks.
 */
package com.zaldetra.laowang.data.model;

public class User {
	private Long id;
	private String username;
	private String userId;
	private String userAvatar;
	private String email;
	private String articlesCount;
	private String friendsCount;
	private String followersCount;
	private String nimabiCount;
	/**
	 * Keeps "0" only when the no-argument constructor is used. The full constructor overwrites it
	 * with whatever argument it is given, null included.
	 */
	private String newArticlesAmount = "0";

	public User() {}

	/**
	 * Parameters follow the field order above. Every parameter except id is a String, so swapped
	 * arguments compile without error.
	 */
	public User(Long id, String username, String userId, String userAvatar, String email, String articlesCount, 
				String friendsCount, String followersCount, String nimabiCount, String newArticlesAmount) {
		
		this.id = id;
		this.username = username;
		this.userId = userId;
		this.userAvatar = userAvatar;
		this.email = email;
		this.articlesCount = articlesCount;
		this.friendsCount = friendsCount;
		this.followersCount = followersCount;
		this.nimabiCount = nimabiCount;
		this.newArticlesAmount = newArticlesAmount;
	}

	public void setNewArticlesAmount(String newArticlesAmount) {
		this.newArticlesAmount = newArticlesAmount;
	}

	/**
	 * Pairs with setNewArticlesAmount above, though the two method names are spelled differently.
	 */
	public String getNewArtclesAmount() {
		return newArticlesAmount;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setArticlesCount(String articlesCount) {
		this.articlesCount = articlesCount;
	}

	public String getArticlesCount() {
		return articlesCount;
	}

	public void setFriendsCount(String friendsCount) {
		this.friendsCount = friendsCount;
	}

	public String getFriendsCount() {
		return friendsCount;
	}

	public void setFollowersCount(String followersCount) {
		this.followersCount = followersCount;
	}

	public String getFollowersCount() {
		return followersCount;
	}

	public void setNimabiCount(String nimabiCount) {
		this.nimabiCount = nimabiCount;
	}

	public String getNimabiCount() {
		return nimabiCount;
	}
}
