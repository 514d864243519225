/*
 * Drives VersionManager's update check against a MockWebServer. The server returns a JSON version
 * record; a newer versionCode shows an 更新提示 dialog whose positive button downloads the APK into
 * the external cache and starts an install intent. The CallBack receives result codes for no
 * update, network failure, cancelling and missing storage, and a forced update closes the activity
 * instead of just cancelling.
 */
package com.app.fcy.base.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.app.fcy.test.PrefUtils;
import com.app.fcy.ui.diy.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.app.fcy.Helpers.launch;
import static com.app.fcy.Helpers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects each checkfinish code in order of arrival.
     */
    private final List<Integer> results = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so every test launches its own activity.
     */
    private final HomeActivity activity = launch(null).get();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private VersionManager check(int versionCode, boolean forced) throws Exception {
        // The body carries a remark with HTML tags and a hotVersionCode of 3, and its url points
        // back at the same server, so the download is served too.
        server.enqueue(new MockResponse().setBody("{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"forced\":" + forced
                + ",\"url\":\"" + server.url("/dl/fcy.apk") + "\",\"remark\":\"修复<b>打印</b>\",\"hotVersionCode\":3}"));
        VersionManager manager = new VersionManager(activity, server.url("/version").toString(), new VersionManager.CallBack() {
            @Override
            public void checkfinish(int result) {
                results.add(result);
            }
        });
        // Results arrive asynchronously, so callers wait for them with waitFor.
        manager.check();
        return manager;
    }

    private AlertDialog updateDialog() throws Exception {
        // ShadowAlertDialog records the latest dialog shown, so polling it waits until the check
        // has finished.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新提示", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        check(2, false);
        AlertDialog dialog = updateDialog();
        // The HTML tags in the remark do not appear in the shown message.
        assertEquals("修复打印", shadowOf(dialog).getMessage().toString());
        // A newer version stores hotVersionCode from the response and sets flag_hotversioncode to
        // 0; defaults of 1 make sure both values were actually written.
        assertEquals(3, PrefUtils.getInt(activity, "hotVersionCode", 1));
        assertEquals(0, PrefUtils.getInt(activity, "flag_hotversioncode", 1));

        // The download needs mounted external storage; the opposite case is covered further down.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.enqueue(new MockResponse().setBody("APK-BYTES"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes once the APK is saved and the install intent has been started.
        waitFor(() -> activity.isFinishing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent views the saved file with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(activity.getExternalCacheDir(), "fcy.apk"), apk);
        assertEquals("APK-BYTES", new String(ImageUtil.getBytes(apk), "UTF-8"));
        // The first request is the version check, so the second must be the APK download at the
        // url from the JSON.
        server.takeRequest();
        assertEquals("/dl/fcy.apk", server.takeRequest().getPath());
    }

    @Test
    public void noNewerVersionFinishesTheCheck() throws Exception {
        check(1, false);
        waitFor(() -> results.size() == 1);
        // versionCode 1 is not newer than the installed version, so no dialog appears and the
        // check ends with FLAG_GETVERSIONFINISH.
        assertEquals(VersionManager.CallBack.FLAG_GETVERSIONFINISH, (int) results.get(0));
    }

    @Test
    public void serverDownReportsNetFail() throws Exception {
        // Starting and then shutting down the server leaves a URL on a port where nothing listens,
        // so the request fails to connect.
        server.start();
        String url = server.url("/version").toString();
        server.shutdown();
        new VersionManager(activity, url, result -> results.add(result)).check();
        waitFor(() -> results.size() == 1);
        assertEquals(VersionManager.CallBack.FLAG_NETFAIL, (int) results.get(0));
    }

    @Test
    public void laterCancelsOrClosesWhenForced() throws Exception {
        check(2, false);
        // Without forced, the negative button reports FLAG_CANCELUPDATE and leaves the activity
        // open.
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VersionManager.CallBack.FLAG_CANCELUPDATE, (int) results.get(0));
        assertFalse(activity.isFinishing());

        // reset clears the recorded dialog, so updateDialog waits for the forced one instead of
        // returning the first.
        ShadowAlertDialog.reset();
        check(2, true);
        AlertDialog forced = updateDialog();
        // A forced dialog ignores back and stays showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The forced negative button finishes the activity without calling back, so only the first
        // result is in the list.
        assertEquals(1, results.size());
    }

    @Test
    public void noExternalStorageReportsSdFail() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // loadFile checks the storage state first and reports FLAG_SDFAIL at once, before the url
        // is fetched, so no wait is needed.
        new VersionManager(activity, "unused", result -> results.add(result)).loadFile("http://localhost/fcy.apk");
        assertEquals(VersionManager.CallBack.FLAG_SDFAIL, (int) results.get(0));
    }
}
