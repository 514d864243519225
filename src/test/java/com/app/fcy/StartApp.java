/*
 * Launches HomeActivity under Robolectric and prints the URL its WebView last loaded and the
 * object registered as the JavaScript interface "Native". It asserts nothing, so it passes
 * whenever the launch succeeds.
 */
package com.app.fcy;

import android.webkit.WebView;

import com.app.fcy.ui.diy.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric and prints what it did: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        HomeActivity activity = Helpers.launch(null).get();
        WebView webview = (WebView) activity.findViewById(R.id.webview);
        System.out.println("WebView loaded: " + shadowOf(webview).getLastLoadedUrl());
        System.out.println("Bridge 'Native': " + shadowOf(webview).getJavascriptInterface("Native"));
    }
}
