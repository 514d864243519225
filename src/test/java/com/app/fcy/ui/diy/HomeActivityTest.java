/*
 * Robolectric tests that drive HomeActivity through its WebView and play the web page's part. Each
 * test launches the activity, gets the JavaScript bridge registered as "Native" from the shadow
 * WebView, and then calls bridge methods or the WebViewClient and WebChromeClient callbacks
 * directly. It then checks the loaded URLs, view visibility, toasts, the intents started and the
 * results returned. The file-chooser tests share the received list, which the callback from
 * openChooser fills. JUnit builds a fresh test instance for every test, so that list starts empty
 * in each one.
 */
package com.app.fcy.ui.diy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.PopupMenu;

import com.app.fcy.R;
import com.app.fcy.test.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.app.fcy.Helpers.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The page the activity must load when no "URL" extra is given. It also serves as the failing
     * URL in the load-error test and as the base for the "#/home" route.
     */
    private static final String HOME = "http://203.0.113.10:8081/project/pfb/spb/index.html";

    /**
     * Sends both halves of a back press through dispatchKeyEvent, as the hardware key would, so
     * the activity sees a whole press whichever half it reacts to.
     */
    private static void back(HomeActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The cast throws ClassCastException if anything other than a JsInterface is registered under
     * "Native", which makes a wrong registration fail loudly.
     */
    private static HomeActivity.JsInterface bridge(HomeActivity a) {
        return (HomeActivity.JsInterface) shadowOf(a.webview).getJavascriptInterface("Native");
    }

    @Test
    public void opensTheWebAppWithBridgeAndSpinner() {
        HomeActivity a = launch(null).get();
        ShadowWebView web = shadowOf(a.webview);
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(a.webview.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(a));

        // Only two points are pinned: progress 10 must show the spinner and progress 90 must hide
        // it. Any threshold between them is left to the activity.
        web.getWebChromeClient().onProgressChanged(a.webview, 10);
        assertTrue(a.pb.isShowing());
        web.getWebChromeClient().onProgressChanged(a.webview, 90);
        assertFalse(a.pb.isShowing());
    }

    @Test
    public void opensAGivenPageAndBackCloses() {
        Intent extras = new Intent().putExtra("URL", "//host/p");
        HomeActivity a = launch(extras).get();
        assertEquals("http://host/p", shadowOf(a.webview).getLastLoadedUrl());
        // When a page was passed in, a single back press finishes the activity at once, unlike the
        // home page, which needs two presses (see backKeyFollowsThePage).
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void reloadsAfterALoadError() {
        HomeActivity a = launch(null).get();
        // A load error on the home URL must hide the WebView. Clicking layout_loadmore must then
        // call reload exactly once and make the WebView visible again.
        shadowOf(a.webview).getWebViewClient().onReceivedError(a.webview, -2, "down", HOME);
        assertEquals(View.GONE, a.webview.getVisibility());

        a.findViewById(R.id.layout_loadmore).performClick();
        assertEquals(1, shadowOf(a.webview).getReloadInvocations());
        assertEquals(View.VISIBLE, a.webview.getVisibility());
    }

    @Test
    public void clearsTheWebCacheAfterAHotUpdate() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "caches/app");
        // mkdirs returns false if the folder already exists, so this also asserts that the run
        // starts with no cache.
        assertTrue(cache.mkdirs() && new File(cache, "page.js").createNewFile());
        // A stored hot-update flag of 0 must make launch delete the whole parent "caches" folder,
        // not just caches/app, and then store 1.
        PrefUtils.setInt(RuntimeEnvironment.getApplication(), "flag_hotversioncode", 0);

        HomeActivity a = launch(null).get();
        assertFalse(cache.getParentFile().exists());
        assertEquals(1, PrefUtils.getInt(a, "flag_hotversioncode", 0));
    }

    @Test
    public void backKeyFollowsThePage() {
        HomeActivity a = launch(null).get();
        ShadowWebView web = shadowOf(a.webview);
        HomeActivity.JsInterface js = bridge(a);

        // While a back function is registered, back runs it as javascript:cb(). Once it is removed
        // and the level is raised to 1, back calls onKeyBack() instead. addLevel(-1) then brings
        // the level back to 0 for the exit checks.
        js.addBackFunc("cb");
        back(a);
        assertEquals("javascript:cb()", web.getLastLoadedUrl());
        js.removeBackFunc("cb");
        js.addLevel(1);
        back(a);
        assertEquals("javascript:onKeyBack()", web.getLastLoadedUrl());
        js.addLevel(-1);

        // With keys disabled, back on the #/home route does nothing, not even the exit toast. The
        // latest toast stays null because Robolectric resets toasts between tests.
        js.setKeyEnable(false);
        a.webview.loadUrl(HOME + "#/home");
        back(a);
        assertNull(ShadowToast.getTextOfLatestToast());
        js.setKeyEnable(true);

        // On the home route with no callbacks, the first press only shows the press-again-to-exit
        // toast and the second press finishes the activity.
        back(a);
        assertEquals("再点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void abcButtonAsksThePageAndAndroidBackCloses() {
        HomeActivity a = launch(null).get();
        // The button does not close the activity itself. It asks the page to call
        // Native.AndroidBack(), and the test plays the page by calling that method on the bridge.
        a.findViewById(R.id.btn_abc).performClick();
        assertEquals("javascript:Native.AndroidBack()", shadowOf(a.webview).getLastLoadedUrl());
        bridge(a).AndroidBack();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharesText() {
        HomeActivity a = launch(null).get();
        // The text is passed through unparsed as EXTRA_TEXT of an ACTION_SEND intent, which is
        // wrapped in an ACTION_CHOOSER.
        bridge(a).share("{\"t\":1}");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("{\"t\":1}", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuSwitchesTheScreenOrientation() {
        ActivityController<HomeActivity> controller = launch(null);
        HomeActivity a = controller.get();
        // The PopupMenu serves only to get a real Menu object for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(a, a.webview).getMenu();
        a.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_screen);
        assertEquals("横屏", item.getTitle().toString());

        // performIdentifierAction goes through onOptionsItemSelected. From the starting portrait
        // state it requests reverse landscape and switches the title to portrait (竖屏).
        menu.performIdentifierAction(R.id.menu_screen, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        assertEquals("竖屏", item.getTitle().toString());

        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation only becomes landscape through this configuration change. assertSame
        // shows the activity handles the change itself rather than being recreated, so the same
        // menu item and activity remain valid for the second toggle, which goes back to portrait.
        controller.configurationChange(land);
        assertSame(a, controller.get());
        menu.performIdentifierAction(R.id.menu_screen, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals("横屏", item.getTitle().toString());
    }

    // 上传图片：文件选择 → 图库 / 相机 / 取消
    private final List<Uri[]> received = new ArrayList<>();

    /**
     * Opens the chooser with null FileChooserParams. Every value the activity hands back, null
     * included, is appended to received, so the list's size counts the replies. The dialog shown
     * last is taken to be the chooser sheet.
     */
    private AlertDialog openChooser(HomeActivity a) {
        shadowOf(a.webview).getWebChromeClient().onShowFileChooser(a.webview, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        }, null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void uploadsAPhotoFromTheGallery() {
        HomeActivity a = launch(null).get();
        AlertDialog sheet = openChooser(a);
        assertTrue(sheet.isShowing());
        assertEquals("[图库, 相机]", Arrays.toString(shadowOf(sheet).getItems()));

        // Item 0 starts ACTION_PICK for images with request code 1. A RESULT_OK reply carrying a
        // data Uri must reach the page as a one-element array.
        shadowOf(sheet).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);

        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{uri}, received.get(0));
    }

    /** The phone's media store, which files the camera's output (targetSdk 23 hands it a file:// uri). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every call, whatever its method or arguments, returns the same fixed content Uri under
         * EXTRA_STREAM. The other overrides do nothing. onCreate returns true so that the provider
         * counts as loaded.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadsAPhotoFromTheCamera() {
        // Registered under the MediaStore authority before launch, so any call the activity makes
        // to that authority reaches this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        HomeActivity a = launch(null).get();
        shadowOf(openChooser(a)).clickOnItem(1);
        ShadowActivity.IntentForResult take = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        assertNotNull(take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The camera reply carries no data, so the Uri handed to the page must come from what the
        // activity prepared for EXTRA_OUTPUT. That file must exist directly inside the external
        // cache folder.
        shadowOf(a).receiveResult(take.intent, Activity.RESULT_OK, null);
        File photo = new File(received.get(0)[0].getPath());
        assertEquals(a.getExternalCacheDir(), photo.getParentFile());
        assertTrue(photo.exists());
    }

    @Test
    public void cancelHandsNullOnce() {
        HomeActivity a = launch(null).get();
        AlertDialog sheet = openChooser(a);
        sheet.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog dismissal callbacks are posted to the main looper, so the looper is idled before
        // the reply is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertEquals(1, received.size());
        assertNull(received.get(0));

        sheet = openChooser(a);
        sheet.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back on the sheet adds exactly one more null, so cancelling and dismissing together
        // reply only once. The third null shows that a cancelled gallery pick also releases the
        // callback.
        assertEquals(2, received.size());
        assertNull(received.get(1));

        shadowOf(openChooser(a)).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, received.size());
        assertNull(received.get(2));
    }
}
