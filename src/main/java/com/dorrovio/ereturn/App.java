/*
 * Process-wide application object holding the user's name, password, access token, token time and
 * login status, backed by SharedPreferences through SharedPreferencesUtil. Each getter reads its
 * field from preferences on first use and caches it. Each setter writes preferences and drops the
 * cache, so the next getter rereads the stored value. getInstance returns null until onCreate has
 * run.
 */
package com.dorrovio.ereturn;

import com.dorrovio.ereturn.util.SharedPreferencesUtil;

import org.litepal.LitePalApplication;

public class App extends LitePalApplication {
    /**
     * Set in onCreate; activities and fragments reach the shared session state through it.
     */
    private static App instance;
    private String username;
    private String password;
    private String access_token;
    private String token_created_at;
    /**
     * -1 marks "not read yet", so getLogin fetches the stored status; callers treat values below 1
     * as logged out.
     */
    private int login = -1;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Writes the current values back through the getters, which load any field not yet cached.
        SharedPreferencesUtil.setUserName(getApplicationContext(), getUsername());
        SharedPreferencesUtil.setPassWord(getApplicationContext(), getPassword());
        SharedPreferencesUtil.setToken(getApplicationContext(), getAccessToken());
        SharedPreferencesUtil.setLoginStatus(getApplicationContext(), getLogin());
    }

    public String getUsername() {
        if (username == null) {
            username = SharedPreferencesUtil.getUserName(getApplicationContext());
        }
        return username;
    }

    public void setUsername(String username) {
        // The cache is cleared rather than set, so the next getUsername rereads the value just
        // written.
        this.username = null;
        SharedPreferencesUtil.setUserName(getApplicationContext(), username);
    }

    public String getPassword() {
        if (password == null) {
            password = SharedPreferencesUtil.getPassWord(getApplicationContext());
        }
        return password;
    }

    public void setPassword(String password) {
        this.password = null;
        SharedPreferencesUtil.setPassWord(getApplicationContext(), password);
    }

    public String getAccessToken() {
        if (access_token == null) {
            access_token = SharedPreferencesUtil.getToken(getApplicationContext());
        }
        return access_token;
    }

    public void setAccessToken(String accessToken) {
        this.access_token = null;
        SharedPreferencesUtil.setToken(getApplicationContext(), accessToken);
    }

    public String getTokenCreatedAt() {
        if (token_created_at == null) {
            token_created_at = SharedPreferencesUtil.getTokenCreatedAt(getApplicationContext());
        }
        return token_created_at;
    }

    public void setTokenCreatedAt(String tokenCreatedAt) {
        this.token_created_at = null;
        SharedPreferencesUtil.setTokenCreatedAt(getApplicationContext(), tokenCreatedAt);
    }

    public int getLogin() {
        if (login == -1) {
            login = SharedPreferencesUtil.getLoginStatus(getApplicationContext());
        }
        return login;
    }

    public void setLogin(int loginStatus) {
        // Unlike the other setters, this one caches the new status as well as storing it.
        this.login = loginStatus;
        SharedPreferencesUtil.setLoginStatus(getApplicationContext(), loginStatus);
    }

    /**
     * Only the in-memory caches are reset, so the getters reread preferences; stored values and
     * the cached token time are left as they are.
     */
    public void clean() {
        username = null;
        password = null;
        access_token = null;
        login = -1;
    }
}
