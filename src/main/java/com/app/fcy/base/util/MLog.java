/*
 * Passes each message straight to Log.e under the given tag.
 */
package com.app.fcy.base.util;

import android.util.Log;

public class MLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
