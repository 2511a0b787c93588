/*
 * Plain data holder for one page of article results: the article list plus page number, page size,
 * total count and total pages, all kept as strings. ArticleBean and its User are non-static inner
 * classes, so each instance needs an enclosing instance.
 */
package com.zaldetra.laowang.data.manager.bean;

import java.util.ArrayList;

public class PageBean {
    /**
     * Starts as an empty list rather than null, so a page that fills no articles can still be
     * iterated.
     */
    public ArrayList<ArticleBean> articles=new ArrayList<>();
    public String page;
    public String pagesize;
    public String total_count;
    public String total_pages;

    public class ArticleBean {
        public String created_at;
        public String height;
        public String id;
        public String neg;
        public String picture_type;
        public String pictures;
        public String pos;
        public String public_comments_count;
        public String reward_count;
        public String score;
        public String title;
        public User user;
        public String user_id;
        public String watched_count;
        public String width;

        public class User {
            public String avatar;
            public String id;
            public String login;
        }
    }
}
