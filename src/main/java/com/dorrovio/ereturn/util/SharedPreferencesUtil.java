/*
 * Stores the app's start count and account session values (user name, password, token and its
 * creation time, account status and login status) in one private preferences file named by
 * PROJECTNAME. Each getter reads one key with a fixed default. Each setter writes that key with a
 * synchronous commit and returns whether the write succeeded. cleanSP puts the account keys back
 * to those defaults.
 */
package com.dorrovio.ereturn.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    public static final String PROJECTNAME = "setting";
    /**
     * 获取SharedPreferences
     *
     * @param c
     * @return
     */
    public static SharedPreferences getProjectSP(Context c) {
        // Every accessor goes through here, so all keys share the "setting" file, opened in
        // private mode for this app only.
        return c.getSharedPreferences(PROJECTNAME, Context.MODE_PRIVATE);
    }


    /**
     * 获取启动次数
     *
     * @param c
     * @return
     */
    public static int getStartCount(Context c) {
        SharedPreferences sp = getProjectSP(c);
        // Returns 0 until a count has been written.
        return sp.getInt("count", 0);
    }

    /**
     * 写入启动次数
     * @param c
     * @return
     */
    public static boolean setStartCount(Context c, int count) {
        SharedPreferences sp = getProjectSP(c);
        // commit() writes to disk before returning, blocking the calling thread; its boolean
        // reports whether the write succeeded.
        return sp.edit().putInt("count", count).commit();
    }


    /**
     * 获取UserName
     *
     * @param c
     * @return
     */
    public static String getUserName(Context c) {
        SharedPreferences sp = getProjectSP(c);
        // Returns null when no user name has been stored.
        return sp.getString("userName", null);
    }

    /**
     * 写入UserName
     * @param c
     * @return
     */
    public static boolean setUserName(Context c, String userName) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putString("userName", userName).commit();
    }



    /**
     * 获取PassWord
     *
     * @param c
     * @return
     */
    public static String getPassWord(Context c) {
        SharedPreferences sp = getProjectSP(c);
        return sp.getString("passWord", null);
    }

    /**
     * 写入PassWord
     * @param c
     * @return
     */
    public static boolean setPassWord(Context c, String passWord) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putString("passWord", passWord).commit();
    }


    /**
     * 获取Token
     *
     * @param c
     * @return
     */
    public static String getToken(Context c) {
        SharedPreferences sp = getProjectSP(c);
        return sp.getString("token", null);
    }

    /**
     * 写入Token
     * @param c
     * @return
     */
    public static boolean setToken(Context c, String token) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putString("token", token).commit();
    }


    /**
     * 获取AccountStatus
     *
     * @param c
     * @return
     */
    public static int getAccountStatus(Context c) {
        SharedPreferences sp = getProjectSP(c);
        // -1 is the default for an unset account status and is the same value cleanSP writes.
        return sp.getInt("status", -1);
    }

    /**
     * 写入AccountStatus
     *
     * @param c
     * @return
     */
    public static boolean setAccountStatus(Context c, int status) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putInt("status", status).commit();
    }

    /**
     * 获取LoginStatus
     *
     * @param c
     * @return
     */
    public static int getLoginStatus(Context c) {
        SharedPreferences sp = getProjectSP(c);
        // 0 is both the unset default and the value cleanSP restores.
        return sp.getInt("login", 0);
    }

    /**
     * 写入LoginStatus
     *
     * @param c
     * @return
     */
    public static boolean setLoginStatus(Context c, int status) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putInt("login", status).commit();
    }

    /**
     * 获取TokenCreatedAt
     *
     * @param c
     * @return
     */
    public static String getTokenCreatedAt(Context c) {
        SharedPreferences sp = getProjectSP(c);
        return sp.getString("token_created_at", null);
    }

    /**
     * 写入TokenCreatedAt
     *
     * @param c
     * @return
     */
    public static boolean setTokenCreatedAt(Context c, String token_cretead_at) {
        SharedPreferences sp = getProjectSP(c);
        return sp.edit().putString("token_created_at", token_cretead_at).commit();
    }

    /**
     * 清除SharedPreferences
     *
     * @param c
     * @return
     */
    public static boolean cleanSP(Context c) {
        // Each reset is its own commit, six writes in all. Writing null with putString removes the
        // key, so the string getters then return their null defaults. The start count is left
        // unchanged.
        setUserName(c,null);
        setPassWord(c,null);
        setToken(c, null);
        setTokenCreatedAt(c,null);
        setAccountStatus(c, -1);
        setLoginStatus(c, 0);
        // Returns true whatever the individual commits reported.
        return true;
    }
}
