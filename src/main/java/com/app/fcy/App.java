/*
 * Keeps the single Application instance in a static field, set in onCreate, together with one
 * shared BlueToothService that activities reach through getApp().
 */
package com.app.fcy;

import android.app.Application;

import com.example.bluetoothprinter.BlueToothService;

public class App extends Application {
    private static App app;

    public BlueToothService mBTService;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mBTService = new BlueToothService();
    }
}
