/*
 * Robolectric tests of bill printing, started when the page calls the bridge's printf methods with
 * text or with the JSON that bill builds. With a saved "deviceAddress" the activity prints
 * straight to that printer. Otherwise it opens PrinterActivity to choose one, and it prints after
 * the result comes back. The bytes are written to the shadow Bluetooth socket made in printer(),
 * whose output is drained into out. Tests read it as text and poll it with waitFor because the
 * printing finishes after the bridge call returns. A MockWebServer serves the QR code image named
 * by codeUrl, and NATIVE graphics mode lets the Bitmaps really be drawn, compressed and decoded.
 */
package com.app.fcy.ui.diy;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.app.fcy.App;
import com.app.fcy.R;
import com.app.fcy.base.util.DateTimeUtil;
import com.app.fcy.test.PrefUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static com.app.fcy.Helpers.drain;
import static com.app.fcy.Helpers.launch;
import static com.app.fcy.Helpers.text;
import static com.app.fcy.Helpers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    /**
     * MAC1 is the printer whose socket printer() prepares. MAC2 is only a second bonded device
     * that fills the chooser list.
     */
    private static final String MAC1 = "00:11:22:33:44:55";
    private static final String MAC2 = "00:11:22:33:44:66";
    private static final String LINK = "https://example.com/bill/1";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket socket;
    private ByteArrayOutputStream out;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void printer() throws IOException {
        // Uses the standard Serial Port Profile UUID. Prints to MAC1 are expected to land in out,
        // so this must run before any print.
        socket = adapter.getRemoteDevice(MAC1)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        out = drain(((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * isNowPrint "1" prints at once, while "0" first opens a screen for request code 110 and
     * prints when it returns. printNum "2" asks for two copies. An empty codeUrl means no QR code.
     * The escaped \n makes the footer two lines, and printData holds two goods rows that differ
     * only in their code, A001 and B002.
     */
    private static String bill(String isNowPrint, String codeUrl) {
        String goods = "{\"goodsCode\":\"A001\",\"colorName\":\"红\",\"sizeName0\":\"1\",\"sizeName1\":\"2\",\"sizeName2\":\"\","
                + "\"sizeName3\":\"\",\"sizeName4\":\"\",\"sizeName5\":\"\",\"sizeName6\":\"\",\"sizeName7\":\"\","
                + "\"price\":\"100\",\"qty\":\"3\",\"money\":\"300\"}";
        return "{\"setConfig\":{\"isNowPrint\":\"" + isNowPrint + "\",\"printNum\":\"2\",\"billsType\":\"sale \","
                + "\"footer\":\"谢谢惠顾\\n欢迎再来\",\"codeUrl\":\"" + codeUrl + "\"},"
                + "\"list\":{\"companyName\":\"好运服装\",\"houseName\":\"总仓\",\"billsNo\":\"XS001\",\"clientName\":\"张三\","
                + "\"billsDate\":\"2026-12-01\",\"writeName\":\"李四\",\"saleName\":\"王五\",\"totalQty\":\"5\","
                + "\"totalMoney\":\"500\",\"payMoney\":\"300\",\"blankName\":\"现金\",\"yskMoney\":\"200\","
                + "\"remark\":\"尽快发货\",\"techSupport\":\"技术支持\",\"software\":\"开单软件\"},"
                + "\"billsName\":\"销售单\",\"fieldList\":[\"季节:冬\",\"物流:自提\",\"车次:3\"],"
                + "\"printData\":[" + goods + "," + goods.replace("A001", "B002") + "]}";
    }

    private static HomeActivity.JsInterface bridge(HomeActivity a) {
        return (HomeActivity.JsInterface) shadowOf(a.webview).getJavascriptInterface("Native");
    }

    /**
     * The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
     * example, "aXbX" split on "X" gives [a, b, ""], and the count is 2.
     */
    private static int count(String s, String part) {
        return s.split(part, -1).length - 1;
    }

    private void waitForBill(final int copies) throws Exception {
        // The tech-support text is expected once per copy, so the count reaching copies means that
        // every copy has been written.
        waitFor(() -> count(text(out), "技术支持") == copies);
    }

    @Test
    public void printsABillNowOnTheSavedPrinter() throws Exception {
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "deviceAddress", MAC1);
        HomeActivity a = launch(null).get();
        bridge(a).printf3(bill("1", ""));
        waitForBill(2);

        String s = text(out);
        assertEquals(2, count(s, "好运服装"));
        // The padding puts the second field of each two-field line at the same column as in the
        // fieldList line and the print-time line. Each Chinese character counts as two columns, as
        // Table does in PrinterSdkTest.
        assertTrue(s.contains("仓库:总仓" + "                               " + "单号:XS001"));
        assertTrue(s.contains("季节:冬                                 物流:自提\n车次:3"));
        assertTrue(s.contains("A001     红    1   2           "));
        assertTrue(s.contains("B002     红    1   2           "));
        assertTrue(s.contains("合计  数量:5"));
        assertTrue(s.contains("单据打印时间：                          " + today()));
        assertFalse(s.contains("\u001bL")); // 无二维码时不进页模式

        // Idling the main looper for 200 ms lets the posted dismissal run. The progress dialog
        // must have been shown at some point and must now be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowDialog.getShownDialogs().contains(a.state_pb));
        assertFalse(a.state_pb.isShowing());
    }

    private static String today() {
        // Only the first ten characters of DateTimeUtil's time string are compared, the part this
        // test treats as the date.
        return DateTimeUtil.getCurrentTimeString().substring(0, 10);
    }

    /**
     * Encodes text as a 200×200 QR matrix, paints each module black or white, and returns it as
     * PNG. The quality argument does not matter for PNG, which is lossless.
     */
    private static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void printsLaterWithFooterAndQrCode() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(qrPng(LINK))));
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "deviceAddress", MAC1);
        final HomeActivity a = launch(null).get();
        // While the result for request 110 is still pending, the activity must already have
        // fetched the image and decoded its link into codeUrl. Only the later RESULT_OK starts
        // printing.
        bridge(a).printf3(bill("0", server.url("/qr.png").toString()));
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(110, choose.requestCode);
        waitFor(() -> LINK.equals(a.codeUrl));

        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, new Intent());
        waitForBill(2);
        String s = text(out);
        int page = s.indexOf("\u001bL");
        int qr = s.indexOf(LINK);
        int end = s.indexOf('\f');
        // page > 0 also rules out a missing marker (-1). The page-mode command must come before
        // the footer, both footer lines before the link, and the form feed that ends the page
        // after it.
        assertTrue(page > 0 && page < s.indexOf("谢谢惠顾") && s.indexOf("欢迎再来") < qr && qr < end);
    }

    @Test
    public void printsNowTheLinkInTheQrCode() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(qrPng(LINK))));
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "deviceAddress", MAC1);
        HomeActivity a = launch(null).get();
        bridge(a).printf3(bill("1", server.url("/qr.png").toString()));
        waitForBill(2);
        assertEquals(2, count(text(out), LINK));
    }

    @Test
    public void choosesAPrinterThenPrints() throws Exception {
        // Two bonded devices and no saved address: printf3 has to open PrinterActivity with
        // request code 0, passing the address given to JumpPrint as its "url" extra.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(MAC1), adapter.getRemoteDevice(MAC2))));
        HomeActivity a = launch(null).get();
        bridge(a).JumpPrint("//host/bill/1");
        bridge(a).printf3(bill("1", ""));
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, choose.requestCode);
        assertEquals(PrinterActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals("//host/bill/1", choose.intent.getStringExtra("url"));

        // Robolectric does not start the intent it records, so the test builds PrinterActivity
        // from it by hand.
        PrinterActivity p = Robolectric.buildActivity(PrinterActivity.class, choose.intent).setup().get();
        ListView list = (ListView) p.findViewById(R.id.list_devices);
        assertEquals(2, list.getCount());
        String second = list.getItemAtPosition(1).toString();
        // Clicking the second row must save the address that ends the row's text after a newline,
        // leave the service state at 3, and finish with RESULT_OK. That result is then fed back to
        // HomeActivity, which prints the two copies.
        list.performItemClick(null, 1, 1);
        String saved = PrefUtils.getString(p, "deviceAddress", "");
        assertTrue(saved.length() > 0 && second.endsWith("\n" + saved));
        assertEquals(3, App.getApp().mBTService.getState());
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        waitForBill(2);
    }

    @Test
    public void backingOutOfThePrinterScreenPrintsNothing() throws Exception {
        HomeActivity a = launch(null).get();
        bridge(a).printf3(bill("1", ""));
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        PrinterActivity p = Robolectric.buildActivity(PrinterActivity.class, choose.intent).setup().get();
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_empty).getVisibility()); // 没有已配对设备

        p.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_CANCELED, shadowOf(p).getResultIntent());
        // Waits both on the main looper and in real time, so that any background print would have
        // had time to reach out before the test checks that it is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        assertEquals(0, out.size());
    }

    @Test
    public void printsPlainTextOnTheConnectedServiceElseChoosesAPrinter() throws Exception {
        HomeActivity a = launch(null).get();
        // With nothing connected, printf2 writes nothing and opens PrinterActivity. The "x" is
        // written only after the service is connected and a RESULT_OK carrying the "print" extra
        // comes back.
        bridge(a).printf2("x");
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PrinterActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(0, out.size());

        App.getApp().mBTService.connect(adapter.getRemoteDevice(MAC1));
        shadowOf(a).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("print", "print"));
        bridge(a).printf("你好");
        // The held "x" goes out first, then 你好. Each text is preceded by the bytes 0x1B and '8',
        // followed by 1 for the first text and 2 for the second.
        final byte[] expected = {0x1B, '8', 1, 'x', 0x1B, '8', 2, (byte) 0xC4, (byte) 0xE3, (byte) 0xBA, (byte) 0xC3};
        waitFor(() -> out.size() == expected.length);
        assertArrayEquals(expected, out.toByteArray());
    }

    @Test
    public void printerFailureOffersToReconnect() throws Exception {
        // Closing the prepared socket before launch makes the connection to MAC1 fail. The
        // progress dialog must end up hidden, nothing may be written, and a tip dialog must be
        // left showing.
        socket.close(); // 打印机关着，连不上
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "deviceAddress", MAC1);
        HomeActivity a = launch(null).get();
        bridge(a).printf3(bill("1", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(a.state_pb.isShowing());
        assertEquals(0, out.size());

        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive click posted. The reconnect path has to open PrinterActivity
        // with the same request code 0 as the normal chooser.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult choose = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, choose.requestCode);
        assertEquals(PrinterActivity.class.getName(), choose.intent.getComponent().getClassName());
    }
}
