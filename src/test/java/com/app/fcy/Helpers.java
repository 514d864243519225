/*
 * Shared Robolectric helpers: launch starts HomeActivity through the package's launcher intent,
 * waitFor pumps the main looper while it polls a condition, and drain and text collect bytes from
 * a stream on a background thread and read them back as GBK. drain and text lock the same buffer,
 * so a read never sees a half-copied chunk.
 */
package com.app.fcy;

import android.content.Intent;
import android.os.Looper;

import com.app.fcy.ui.diy.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Helpers {
    /** HomeActivity as the launcher starts it, with extras added. */
    public static ActivityController<HomeActivity> launch(Intent extras) {
        // The launch intent carries the same action and category as a start from the home screen;
        // null extras leave it unchanged.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.app.fcy");
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Each round moves Robolectric's main looper clock on by 50 ms so posted work runs,
            // then sleeps 20 ms of real time so background threads such as network calls can
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is evaluated once more here, so a condition met in the last round still
        // passes.
        assertTrue("timed out", condition.call());
    }

    /** Copies what arrives on a pipe into a buffer, on a thread of its own. */
    public static ByteArrayOutputStream drain(final InputStream in) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        synchronized (out) {
                            out.write(buf, 0, n);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread still blocked in read does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return out;
    }

    public static String text(ByteArrayOutputStream out) throws Exception {
        synchronized (out) {
            return out.toString("GBK");
        }
    }
}
