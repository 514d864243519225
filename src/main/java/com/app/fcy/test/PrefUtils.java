/*
 * Reads and writes int and String values in one private SharedPreferences file named "config",
 * which each call looks up again by name.
 */
package com.app.fcy.test;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    private static final String NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        // apply() makes the new value visible to later reads at once and writes it to disk in the
        // background.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
