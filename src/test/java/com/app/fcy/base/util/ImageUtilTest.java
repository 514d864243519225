/*
 * Checks ImageUtil against real pixels. Images are served from a MockWebServer and loaded plain or
 * round into an ImageView on a launched HomeActivity, and a 404 brings the error image. Files are
 * saved as JPEG or PNG according to their extension and read back as bytes, bitmaps are scaled
 * down to a target size, assets are decoded, and a log line reports the size. Each test gets a
 * fresh server that is shut down afterwards.
 */
package com.app.fcy.base.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.app.fcy.Helpers.launch;
import static com.app.fcy.Helpers.waitFor;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
    /**
     * server.url() starts the server on first use, so no explicit start is needed.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static Bitmap red(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private ImageView load(boolean round, String path) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x20 red PNG is queued as the next response; its 2:1 shape and solid colour make the
        // loaded result easy to check.
        red(40, 20).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        final ImageView img = new ImageView(launch(null).get());
        // Fixed layout params give the view a size before any layout pass.
        img.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        if (round) ImageUtil.loadRoundImg(img, server.url(path).toString());
        else ImageUtil.loadImg(img, server.url(path).toString());
        // Loading finishes asynchronously, so waitFor pumps the main looper until a drawable is
        // set.
        waitFor(() -> img.getDrawable() != null);
        return img;
    }

    private static Bitmap bitmap(Drawable drawable) {
        // Either drawable type may be set on the view, so both are unwrapped to their bitmap.
        return drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void loadsAnImage() throws Exception {
        Bitmap shown = bitmap(load(false, "/a.png").getDrawable());
        assertEquals(Color.RED, shown.getPixel(0, 0));
        // A width of twice the height shows the 2:1 aspect was kept, whatever scaling was applied.
        assertEquals(2 * shown.getHeight(), shown.getWidth());
    }

    @Test
    public void loadsARoundImageOrTheErrorImage() throws Exception {
        Bitmap round = bitmap(load(true, "/round.png").getDrawable());
        // The round transform crops to the 20-pixel short side; the corner is transparent and the
        // centre stays red.
        assertEquals(20, round.getWidth());
        assertEquals(20, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(10, 10));

        // The 404 is queued before load() queues its PNG, so the request for /missing.png gets the
        // 404 and the error drawable is shown.
        server.enqueue(new MockResponse().setResponseCode(404));
        Bitmap error = bitmap(load(true, "/missing.png").getDrawable());
        assertEquals(0xFF2E7D32, error.getPixel(0, 0)); // ic_launcher
    }

    @Test
    public void savesJpgOrPngByNameAndReadsTheBytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The format follows the extension regardless of case: a.JPG is written as JPEG, whose
        // first byte is 0xFF, and a.png as PNG, which starts with 0x89.
        assertTrue(ImageUtil.saveFile(red(8, 8), new File(dir, "a.JPG")));
        assertTrue(ImageUtil.saveFile(red(8, 8), new File(dir, "a.png")));
        assertEquals((byte) 0xFF, ImageUtil.getBytes(new File(dir, "a.JPG"))[0]);
        assertEquals((byte) 0x89, ImageUtil.getBytes(new File(dir, "a.png"))[0]);
        // A missing file reads as null instead of throwing.
        assertNull(ImageUtil.getBytes(new File(dir, "none.png")));

        // The name-only overload saves under DCIM/Camera on external storage and returns the
        // absolute path.
        String path = ImageUtil.saveFile(red(8, 8), "photo.jpg");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo.jpg").getAbsolutePath(), path);
        // A second byte of 0xD8 completes the JPEG start marker FF D8.
        assertEquals((byte) 0xD8, ImageUtil.getBytes(new File(path))[1]);
        // A name inside a subfolder that does not exist gives null.
        assertNull(ImageUtil.saveFile(red(8, 8), "none/photo.jpg"));
    }

    @Test
    public void compressesToTheTargetSize() throws Exception {
        // A larger image is scaled down to the target with its aspect kept, so 400x200 becomes
        // 100x50; a smaller one keeps its size.
        Bitmap large = ImageUtil.compress(red(400, 200), 100);
        assertEquals(100, large.getWidth());
        assertEquals(50, large.getHeight());
        Bitmap small = ImageUtil.compress(red(50, 30), 100);
        assertEquals(50, small.getWidth());
        assertEquals(30, small.getHeight());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        ImageUtil.saveFile(red(400, 400), file);
        // compressFromPath decodes the file and applies the same limit, so a 400x400 PNG comes out
        // 100 wide.
        assertEquals(100, ImageUtil.compressFromPath(file.getPath(), 100).getWidth());
    }

    @Test
    public void readsAssetsAndLogs() {
        // sample.png in the assets is 20x10; a missing asset gives null.
        Bitmap asset = ImageUtil.bitmapFromAssets(RuntimeEnvironment.getApplication(), "sample.png");
        assertEquals(20, asset.getWidth());
        assertNull(ImageUtil.bitmapFromAssets(RuntimeEnvironment.getApplication(), "none.png"));

        ImageUtil.log(asset);
        ImageUtil.log(null);
        // The size is the byte count in KB to two places: a 20x10 ARGB_8888 bitmap is 800 bytes,
        // and 800/1024 is 0.78.
        assertEquals("w:20,h:10,size:0.78KB", ShadowLog.getLogsForTag("img").get(0).msg);
        // A null bitmap logs a fixed message under the same img tag instead of failing.
        assertEquals("img is null or recycled", ShadowLog.getLogsForTag("img").get(1).msg);
    }
}
