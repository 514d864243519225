/*
 * Static helpers that read the app's own version code from the package manager and the device's
 * SDK level.
 */
package com.app.fcy.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {
    /**
     * 获取应用版本号
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getBuildLevel() {
        return Build.VERSION.SDK_INT;
    }
}
