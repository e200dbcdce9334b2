/*
 * Reads and clears an access token kept in a private preferences file. The session counts as
 * active exactly while a token is stored; nothing here ever writes one.
 */
package com.prinetia.instagram;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sign-in stand-in: the Instagram session an older version of the app stored. No login is made
 * here; the session is active while an access token is kept in its preferences.
 */
public class InstagramSession {

    private static final String PREFERENCES = "instagram_session";
    private static final String ACCESS_TOKEN = "access_token";

    private final SharedPreferences preferences;

    public InstagramSession(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isActive() {
        // Follows getAccessToken, which returns null only when the key is absent.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    public void reset() {
        // clear removes every key in this preferences file, not only the token, so isActive reads
        // false afterwards.
        preferences.edit().clear().apply();
    }
}
