/*
 * Reads and writes strings in a private preferences file named after the app's package. Each
 * getInstance call builds a new wrapper, but every wrapper opens that same file.
 */
package com.mimeren.speaker.assistant.util.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's own SharedPreferences file.
 */
public class SharedPreferencesUtil {
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context) {
        return new SharedPreferencesUtil(context);
    }

    public void editPutString(String key, String value) {
        // apply returns at once and writes to disk in the background, so a failed write is not
        // reported to the caller.
        preferences.edit().putString(key, value).apply();
    }

    public String spGetString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
