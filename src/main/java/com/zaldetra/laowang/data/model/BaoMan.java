/*
 * Mutable record of one article: ids, title, up and down counts, reward, comment and watch counts,
 * creation time, image url, type and size, and the poster's id, name and avatar. Every value
 * except the Long id is a String, so counts and image sizes stay unparsed and may be null. The
 * no-argument constructor leaves every field null. The full constructor fills all fields at once,
 * and each setter replaces one field with no checks.
 */
package com.zaldetra.laowang.data.model;

public class BaoMan {

	/**
	 * Long rather than long, so it can stay null until a value is assigned.
	 */
	private Long id;
	private String baoManId;
	private String baoManTitle;
	private String baoManUp;
	private String baoManDown;
	private String baoManRewardCount;
	private String baoManCommentCount;
	private String baoManWatchedCount;
	private String baoManCreateTime;
	/**
	 * Image height and width are strings too, so they need parsing before any arithmetic, and a
	 * null or non-numeric value fails at that point.
	 */
	private String imageUrl;
	private String imageType;
	private String imageHeight;
	private String imageWidth;

	private String username;
	private String userAvatar;
	private String userId;

	public BaoMan() {
	}

	/**
	 * Takes userId before username and userAvatar, which differs from the field order above. Every
	 * parameter after id is a String, so a swapped argument compiles silently and lands in the
	 * wrong field.
	 */
	public BaoMan(Long id, String baoManId, String baoManTitle, String baoManUp, String baoManDown,
		String baoManRewardCount, String baoManCommentCount, String baoManWatchedCount,
		String baoManCreateTime, String imageUrl, String imageType, String imageHeight, String imageWidth, String userId,
		String username, String userAvatar) {

		// Plain field assignment with no copying or validation; nulls pass straight through.
		this.id = id;
		this.baoManId = baoManId;
		this.baoManTitle = baoManTitle;
		this.baoManUp = baoManUp;
		this.baoManDown = baoManDown;
		this.baoManRewardCount = baoManRewardCount;
		this.baoManCommentCount = baoManCommentCount;
		this.baoManWatchedCount = baoManWatchedCount;
		this.baoManCreateTime = baoManCreateTime;
		this.imageUrl = imageUrl;
		this.imageType = imageType;
		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;
		this.userId = userId;
		this.username = username;
		this.userAvatar = userAvatar;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setBaoManId(String baoManId) {
		this.baoManId = baoManId;
	}

	public String getBaoManId() {
		return baoManId;
	}

	public void setBaoManTitle(String baoManTitle) {
		this.baoManTitle = baoManTitle;
	}

	public String getBaoManTitle() {
		return baoManTitle;
	}

	public void setBaoManUp(String baoManUp) {
		this.baoManUp = baoManUp;
	}

	public String getBaoManUp() {
		return baoManUp;
	}

	public void setBaoManDown(String baoManDown) {
		this.baoManDown = baoManDown;
	}

	public String getBaoManDown() {
		return baoManDown;
	}

	public void setBaoManRewardCount(String baoManRewardCount) {
		this.baoManRewardCount = baoManRewardCount;
	}

	public String getBaoManRewardCount() {
		return baoManRewardCount;
	}

	public void setBaoManCommentCount(String baoManCommentCount) {
		this.baoManCommentCount = baoManCommentCount;
	}

	public String getBaoManCommentCount() {
		return baoManCommentCount;
	}

	public void setBaoManWatchedCount(String baoManWatchedCount) {
		this.baoManWatchedCount = baoManWatchedCount;
	}

	public String getBaoManWatchedCount() {
		return baoManWatchedCount;
	}

	public void setBaoManCreateTime(String baoManCreateTime) {
		this.baoManCreateTime = baoManCreateTime;
	}

	public String getBaoManCreateTime() {
		return baoManCreateTime;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageHeight(String imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getImageHeight() {
		return imageHeight;
	}

	public void setImageWidth(String imageWidth) {
		this.imageWidth = imageWidth;
	}

	public String getImageWidth() {
		return imageWidth;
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

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
