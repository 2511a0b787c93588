/*
 * Stores app settings and the logged-in user's details in one private SharedPreferences file named
 * "app". Each setting has a save and a get method over a fixed key. Saves call commit, which
 * writes synchronously on the calling thread. Gets fall back to a fixed default when the key was
 * never written.
 */
package com.zaldetra.laowang.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    /**
     * Name of the single preferences file that every method here reads and writes.
     */
    private static final String APP = "app";
    /**
     * These key strings are what is stored on the device. Changing one makes its earlier saved
     * value unreachable, and reads fall back to the default.
     */
    private static final String CHECK_UPDATE = "is_check_update";
    private static final String NOTIFY_NEW_ARTICLE = "is_notify_new_article";
    private static final String CHECK_COOKIE_EFFECTIVENESS = "is_check_cookie_effectiveness";
    private static final String SHOW_DIALOG_IF_COOKIE_LOSE_EFFICACY = "show_dialog_if_cookie_lose_effeicacy";

    private static final String SAVED_PIC_ORDER_BY = "saved_pic_order_by";
    private static final String SAVED_PIC_ORDER_IS_DOWN = "saved_pic_order_is_down";

    /**
     * Values meant for saveSavedPicOrderBy. Nothing here checks a saved int against them, so
     * getSavedPicOrderBy returns whatever int was saved.
     */
    public static final int ORDER_BY_NAME = 0;
    public static final int ORDER_BY_LENGTH = 1;
    public static final int ORDER_BY_DATE = 2;

    private static final String LOGIN_USER_ID = "login_user_id";
    private static final String LOGIN_USERNAME = "login_username";
    private static final String LOGIN_AVATAR = "login_avatar";

    /**
     * Turns new-article notification on or off; getIsNotifyNewArticle reads the value back.
     */
    public static void saveIsNotifyNewArtcicle(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(NOTIFY_NEW_ARTICLE, state);
        editor.commit();
    }

    /**
     * Defaults to true, so notification stays on until it is switched off.
     */
    public static boolean getIsNotifyNewArticle(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(NOTIFY_NEW_ARTICLE, true);
    }

    public static void saveIsCheckUpdate(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CHECK_UPDATE, state);
        editor.commit();
    }

    /**
     * promptUpdate reads this to set its auto-check checkbox; defaults to true when never saved.
     */
    public static boolean getIsCheckUpdate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(CHECK_UPDATE, true);
    }

    public static void saveCheckCookieEffectiveness(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CHECK_COOKIE_EFFECTIVENESS, state);
        editor.commit();
    }

    /**
     * Defaults to true when never saved.
     */
    public static boolean getCheckCookieEffectiveness(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(CHECK_COOKIE_EFFECTIVENESS, true);
    }

    public static void saveShowDialogIfCookieLoseEfficacy(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHOW_DIALOG_IF_COOKIE_LOSE_EFFICACY, state);
        editor.commit();
    }

    /**
     * Like the other switches, an unset value reads as true.
     */
    public static boolean getShowDialogIfCookieLoseEfficacy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOW_DIALOG_IF_COOKIE_LOSE_EFFICACY, true);
    }

    public static void saveSavedPicOrderBy(Context context, int order) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SAVED_PIC_ORDER_BY, order);
        editor.commit();
    }

    /**
     * An unset value gives ORDER_BY_DATE (2).
     */
    public static int getSavedPicOrderBy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getInt(SAVED_PIC_ORDER_BY, ORDER_BY_DATE);
    }

    public static void saveSavedPicOrderIsDown(Context context, boolean isDown) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SAVED_PIC_ORDER_IS_DOWN, isDown);
        editor.commit();
    }

    /**
     * Unlike the other switches, this one defaults to false when unset.
     */
    public static boolean getSavedPicOrderIsDown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getBoolean(SAVED_PIC_ORDER_IS_DOWN, false);
    }

    public static void saveLoginUserId(Context context, String id) {
        saveString(context, LOGIN_USER_ID, id);
    }

    /**
     * Returns null if no user id has been stored.
     */
    public static String getLoginUserId(Context context) {
        return getString(context, LOGIN_USER_ID);
    }

    public static void saveLoginUsername(Context context, String username) {
        saveString(context, LOGIN_USERNAME, username);
    }

    public static String getLoginUsername(Context context) {
        return getString(context, LOGIN_USERNAME);
    }

    public static void saveLoginAvatar(Context context, String avatar) {
        saveString(context, LOGIN_AVATAR, avatar);
    }

    public static String getLoginAvatar(Context context) {
        return getString(context, LOGIN_AVATAR);
    }

    /**
     * Passing null as value removes the key, so a later getString returns null again.
     */
    private static void saveString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * null is the default for every string key, so callers see null both for a key never saved and
     * for one cleared with null.
     */
    private static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(APP, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }
}
