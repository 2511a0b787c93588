/*
 * Builds the request and page addresses the app uses, each by plain string concatenation of fixed
 * parts with the given page numbers or ids. Only the login address encodes its inputs, through
 * Uri.encode; ids and page values are inserted as given. Every method is static and keeps no
 * state, so calls can come in any order.
 */
package com.zaldetra.laowang.data.api;

import android.net.Uri;

import java.util.List;

public class BaoManApi {

    public static String getBaoManBaseUrl() {
        return "http://m.baozoumanhua.com";
    }

    /**
     * The one-argument form always puts 8 in the second page segment, while the two-argument
     * overload takes that segment from the caller, so (3) and (3, 8) give the same address.
     */
    public static String getHotBaoMansJsonUrl(int page) {
        return ("http://api.ibaozou.com/groups/1/recenthot/page/" + page + "/" + "8" + ".app?client_id=YOUR_CLIENT_ID&ignore_for_moblie=true");
    }

    public static String getHotBaoMansJsonUrl(int page,int subPage) {
        return ("http://api.ibaozou.com/groups/1/recenthot/page/" + page + "/" + subPage + ".app?client_id=YOUR_CLIENT_ID&ignore_for_moblie=true");
    }

    /**
     * Same two overloads as the hot address, built on the latest path instead of recenthot.
     */
    public static String getFreshBaoMansJsonUrl(int page) {
        return ("http://api.ibaozou.com/groups/1/latest/page/" + page + "/" + "8" + ".app?client_id=YOUR_CLIENT_ID&ignore_for_moblie=true");
    }

    public static String getFreshBaoMansJsonUrl(int page,int subPage) {
        return ("http://api.ibaozou.com/groups/1/latest/page/" + page + "/" + subPage + ".app?client_id=YOUR_CLIENT_ID&ignore_for_moblie=true");
    }


    public static String getUserInfoJsonUrl(String userId) {
        return ("http://api.ibaozou.com/users/" + userId + ".app/");
    }

    public static String getUserBaoMansJsonUrl(String userId,int page) {
        return ("http://api.ibaozou.com/users/" + userId + "/articles/page/" + page + ".app");
    }

    public static String getBaoManWebUrl(String articleId) {
        return "http://m.baozou.com/articles/" + articleId;
    }

    public static String getUserWebUrl(String userId) {
        return "http://m.baozou.com/users/" + userId + "/articles";
    }

    public static String getUpvotedBaoManUrl(String[] articleIds) {
        int length = articleIds.length;

        StringBuffer urlTemp = new StringBuffer();
        // An empty array still yields one ids parameter with no value, so the query part is never
        // empty.
        if (length == 0) {
            urlTemp.append("ids%5B%5D=");
        } else {
            // Every id but the last is followed by an ampersand; for {"12", "34"} the query
            // becomes ids%5B%5D=12&ids%5B%5D=34.
            for (int i = 0; i < length; i++) {
                if (i != length - 1) {
                    urlTemp.append("ids%5B%5D=" + articleIds[i] + "&");
                } else {
                    urlTemp.append("ids%5B%5D=" + articleIds[i] );
                }
            }
        }
        return "http://m.baozoumanhua.com/api/v1/users/favorite_article?" + urlTemp.toString();
    }

    public static String getUpvotedBaoManUrl(List<String> upvotedIds) {
        // Copies the list into an array and reuses the array form, so an empty list gives the same
        // result as an empty array; a null list throws.
        return getUpvotedBaoManUrl(upvotedIds.toArray(new String[upvotedIds.size()]));
    }

    public static String getUpvoteBaoManUrl(String baoManId) {
        return ("http://m.baozoumanhua.com/articles/" + baoManId + "/add_favorite.json");
    }

    public static String getUpvoteCommentUrl(String baoManId,String commentId) {
        return "http://m.baozoumanhua.com/articles/" + baoManId + "/comments/" + commentId + "/up";
    }

    public static String getCancelUpvoteCommentUrl(String baoManId,String commentId) {
        return "http://m.baozoumanhua.com/articles/" + baoManId + "/comments/" + commentId + "/unvoteup";
    }

    public static String getCancelUpUrl(String articleId) {
        return "http://m.baozoumanhua.com/articles/" + articleId + "/remove_favorite.json";
    }

    public static String getUserEditUrl(String userId) {
        return getBaoManBaseUrl() + "/users/" + userId + "/edit";
    }

    /**
     * Email and password are encoded; remember_me is fixed to 1, and client_id, timestamp and sign
     * are sent with empty values.
     */
    public static String getLoginUrl(String email, String passWord) {
        return "https://m.baozoumanhua.com/session?" +
                "utf8=" + "\u2713" + "&" +
                "authenticity_token=" + "YOUR_AUTHENTICITY_TOKEN" + "&" +
                "login=" + Uri.encode(email) + "&" +
                "password=" + Uri.encode(passWord) + "&" +
                "remember_me=" + "1" + "&" +
                "client_id=" + "&" +
                "timestamp=" + "&" +
                "sign=";

    }

}
