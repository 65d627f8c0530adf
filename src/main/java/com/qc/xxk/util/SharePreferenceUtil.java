package com.qc.xxk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads the app's stored settings from one preference file. */
public class SharePreferenceUtil {
    public static final String PREFERENCE_NAME = "xxk_preferences";
    private final SharedPreferences preferences;

    private SharePreferenceUtil(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static SharePreferenceUtil getInstance(Context context) {
        return new SharePreferenceUtil(context);
    }

    /** The stored text, or "" when there is none. */
    public String getData(String key) {
        return preferences.getString(key, "");
    }

    public boolean getBoolData(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
