/*
 * Relative endpoint paths that the request executors append to the request's base URL. %s and %f
 * placeholders are filled with String.format. API_PATH entries are JSON endpoints, while WEB_PATH
 * entries are pages reached with a session cookie.
 */
package com.solnobex.services;

public interface ApiPath {
	String API_PATH_LOGIN = "api_auth";
	String API_PATH_LIKE_SPIKE = "%s/spike/%s/like.json";
	String API_PATH_UNLIKE_SPIKE = "%s/spike/%s/unlike.json";
	String API_PATH_SHORT_LINK = "spike/get_link.json";
	
	String API_PATH_FEED_GLOBAL_POPULAR = "popular.json";
	String API_PATH_FEED_GLOBAL_AWESOME = "awesome.json";
	String API_PATH_FEED_GLOBAL_FRESH = "fresh.json";
	String API_PATH_FEED_YOU = "you/feed.json";
	/**
	 * Filled with two floating-point values, each written by %f with six decimal places.
	 */
	String API_PATH_FEED_NEAR = "global/feed.json?near=%f,%f";
	String API_PATH_FEED_USER = "%s/feed.json";
	String API_PATH_FEED_COHORT = "cohort/feed.json";
	String API_PATH_FEATURED_SPIKE = "landing/spikeoftheday.json";
	
	String API_PATH_FOLLOW_USER = "user/cohorts/follow_user.json";
	String API_PATH_MARK_AS_FRIEND = "user/cohorts/set_friend_status.json";
	
	/**
	 * The comment executors format this and the post path with the username and then the spike
	 * number, so ("someuser", 12) gives "someuser/spike/12/comments.json".
	 */
	String API_PATH_PULL_COMMENTS = "%s/spike/%s/comments.json";
	String API_PATH_POST_COMMENTS = "%s/spike/%s/comments/post.json";
	String API_PATH_USER_INFO = "%s/info.json";
	String API_PATH_SET_SYNDICATION_TOKEN = "user/set_syndication_token.json";
	
	String WEB_PATH_FORGET_PWD = "forget_password";
	String WEB_PATH_FOLLOWERS = "user/myaccount_app?section=followers&create_session_cookie=1"; 
	String WEB_PATH_FOLLOWING = "user/myaccount_app?section=following&create_session_cookie=1";
}
