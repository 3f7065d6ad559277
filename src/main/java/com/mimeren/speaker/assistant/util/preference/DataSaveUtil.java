/*
 * Saves and reads the app UUID and channel as strings through the SharedPreferencesUtil instance
 * for the given context, each under its own fixed key.
 */
package com.mimeren.speaker.assistant.util.preference;

import android.content.Context;

/**
 * description: 数据缓存工具类
 */
public class DataSaveUtil {

    public static void setAppUUID(String UUID, Context context) {
        SharedPreferencesUtil.getInstance(context).editPutString("app_uuid", UUID);
    }

    public static String getAppUUID(Context context) {
        // Returns an empty string until setAppUUID has stored a value.
        return SharedPreferencesUtil.getInstance(context).spGetString("app_uuid", "");
    }

    public static void setAppChannel(String channel, Context context) {
        SharedPreferencesUtil.getInstance(context).editPutString("channel", channel);

    }

    public static String getAppChannel(Context context) {
        // Falls back to "pub" when no channel has been saved.
        return SharedPreferencesUtil.getInstance(context).spGetString("channel", "pub");

    }
}
