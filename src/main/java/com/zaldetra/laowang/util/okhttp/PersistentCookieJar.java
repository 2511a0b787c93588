/*
 * Keeps OkHttp cookies in a map and mirrors every change into a SharedPreferences file under the
 * same key, so a new instance rebuilds the map from that file in its constructor. saveFromResponse
 * adds or deletes, loadForRequest returns the live cookies that match the URL, and clear empties
 * both stores; these three synchronize on the jar.
 */
package com.zaldetra.laowang.util.okhttp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp的Cookie管理，Cookie保存在SharedPreferences里，重启后登录状态仍然有效
 */
public class PersistentCookieJar implements CookieJar {
    private static final String COOKIE_PREFS = "cookies";

    private final SharedPreferences mPreferences;
    //key: name@domain/path
    private final Map<String, Cookie> mCookies = new HashMap<>();

    public PersistentCookieJar(Context context) {
        mPreferences = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        // Each value is "url cookie", the url the cookie came from and its Set-Cookie form.
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            String[] urlAndCookie = entry.getValue().toString().split(" ", 2);
            // Parsing against the stored URL gives a cookie without a Domain or Path attribute
            // that URL's host and path again; entries that fail to parse are skipped.
            Cookie cookie = Cookie.parse(HttpUrl.parse(urlAndCookie[0]), urlAndCookie[1]);
            if (cookie != null) {
                mCookies.put(entry.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Cookie cookie : cookies) {
            String key = cookie.name() + "@" + cookie.domain() + cookie.path();
            // An already expired cookie is how a server deletes one.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                mCookies.remove(key);
                editor.remove(key);
            } else {
                mCookies.put(key, cookie);
                // Cookie.toString gives the Set-Cookie form that the constructor parses back.
                editor.putString(key, url + " " + cookie);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        // Expired cookies are removed from the map as they are met; their stored entries stay
        // until saveFromResponse or clear removes them.
        for (Iterator<Cookie> it = mCookies.values().iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                it.remove();
            } else if (cookie.matches(url)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    /**
     * 清除所有Cookie（退出登录）
     */
    public synchronized void clear() {
        mCookies.clear();
        mPreferences.edit().clear().apply();
    }
}
