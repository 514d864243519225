/*
 * Hosts a WebView page and connects it to native features through a JavaScript object named
 * Native: back-key routing, an image file chooser using the gallery or camera, text sharing, and
 * Bluetooth receipt printing. The page sends a bill as JSON to printf3. That method stores the
 * bill in one_print_str and queues a QR image scan on mHandler. It then either prints at once
 * through Big_Print and sale on the saved printer, or opens PrinterActivity, whose result (request
 * 0 or 110) later starts PrintTask. mHandler runs the UI steps (print dialog, exit-timer reset, QR
 * decoding) on the main thread. mPrinterHandler receives printer messages and can offer to
 * reconnect. The printer state (mPrinter, isConnected) is static and both printing and cleanup
 * lock the activity object.
 */
package com.app.fcy.ui.diy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.app.fcy.App;
import com.app.fcy.R;
import com.app.fcy.base.BActivity;
import com.app.fcy.base.util.DateTimeUtil;
import com.app.fcy.test.PrefUtils;
import com.app.fcy.view.widget.ActionSheet;
import com.app.fcy.view.widget.ActionTip;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.bluetoothprinter.BlueToothService;
import com.orhanobut.logger.Logger;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.Table;
import com.printer.sdk.monochrome.BitmapConvertor;
import com.printer.sdk.utils.XZingU;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends BActivity {
    /**
     * Page loaded when the launching intent has no URL extra; also the base that isNavPage adds
     * its hash routes to.
     */
    private static final String HomeUrl = "http://203.0.113.10:8081/project/pfb/spb/index.html";

    /**
     * While true, onProgressChanged drives the pb spinner; it turns false the first time progress
     * reaches 80, so later loads and reloads show no spinner.
     */
    boolean firstLoad = true;
    @Bind(R.id.webview)
    WebView webview;

    /**
     * Net count of open web popups, changed only by addLevel from page script; while it is above
     * zero and no back callback is registered, the back key calls the page's onKeyBack() instead
     * of navigating.
     */
    private int popupLevel = 0;
    /**
     * Stack of JavaScript function names registered by the page; the back key calls the most
     * recently added one, so the newest registration wins.
     */
    private ArrayList<String> backList = new ArrayList<>();

    public int mPrintStatus = 1; // 1:立即打印  0:稍后打印
    /**
     * True when the activity was opened with a URL extra, which makes the back key finish the
     * activity; a return from PrinterActivity with request code 0 resets it.
     */
    private boolean flag_webview = false;
    /**
     * Set when the two-second exit window expires; after that a back press on a non-navigation
     * page skips goBack in the web_flag branch and falls through to the general handling below it.
     */
    private boolean flag_hyh = false;

    /**
     * Static, so every instance of this activity shares one connection state; Big_Print and
     * mPrinterHandler always reset isConnected and mPrinter together.
     */
    public static boolean isConnected = false;
    private static BluetoothDevice mDevice = null;
    /**
     * Starts from the library's shared instance; Big_Print replaces it with a new instance for
     * each job and sets it to null when the job ends.
     */
    private static PrinterInstance mPrinter = PrinterInstance.mPrinter;// 打印机实例

    /**
     * Main-thread message hub: 0 ends the double-back exit window, 1 shows the printing dialog and
     * 2 dismisses it, 3 prints the stored bill, and 4 loads and decodes the QR image. Background
     * code such as PrintTask and the JavaScript bridge posts here instead of touching dialogs
     * directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Arrives two seconds after the first back press; clearing web_flag also makes
                // every later back press skip the web_flag branch of onKeyDown.
                isExit = false;
                PrefUtils.setString(HomeActivity.this, "web_flag", "");
                flag_hyh = true;
            }
            if (msg.what == 1) {
                state_pb.show();
            }
            if (msg.what == 2) {
                state_pb.dismiss();
            }
            if (msg.what == 3) {
                Big_Print(one_print_str);
            }
            // Glide loads codeUrl as a bitmap fitted into 600 by 600, and the decoding runs on the
            // main thread; on success codeUrl is replaced by the decoded text, which sale then
            // prints as the QR code, and on failure codeUrl keeps its original value.
            if (msg.what == 4) {
                // 加载二维码图片并识别出其中的链接
                Glide.with(HomeActivity.this).load(codeUrl).asBitmap().fitCenter().into(new SimpleTarget<Bitmap>(600, 600) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        // codeUrl is overwritten before printIfWaiting runs, so a deferred print
                        // always sees the decoded value.
                        codeUrl = XZingU.scanningImage(bitmap);
                        Logger.e("codeUrl" + codeUrl);
                        printIfWaiting();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        printIfWaiting();
                    }

                    // Called on both success and failure, so a print that printf3 deferred still
                    // runs when the image cannot load; clearing the flag afterwards keeps a later
                    // scan from printing again.
                    private void printIfWaiting() { // 立即打印：识别完再打印
                        if (printAfterScan) new PrintTask().execute(Mprint_count + "");
                        printAfterScan = false;
                    }
                });
            }
        }
    };


    // 界面数据
    private String one_print_str;
    private boolean printAfterScan; // 立即打印且有二维码时，等二维码识别完再打印
    /**
     * Copy count last reported by the page. Big_Print loops over the mprint_count preference,
     * which andPrintCount and printf3 keep equal to this field.
     */
    public int Mprint_count;

    private BitmapConvertor convertor;

    /**
     * URL last pushed by JumpPrint; passed as the url extra every time PrinterActivity is opened.
     */
    public String setBillsUrl;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // Must run before initData, which configures webview; the field stays null until it is
        // bound.
        ButterKnife.bind(this);
        convertor = new BitmapConvertor(this);

        initData(); // 设置客户端
        pb = new ProgressDialog(this);
        state_pb = new ProgressDialog(this);
        pb.setMessage("加载中...");
        state_pb.setMessage("打印中...");
        pb.setCanceledOnTouchOutside(false);
        state_pb.setCanceledOnTouchOutside(false);
        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);//允许用flash
        webview.getSettings().setLoadWithOverviewMode(true); // 针对比较大的图片进行网页缩放

        // 清除缓存部分
        cacheDirPath = getFilesDir().getAbsolutePath() + "/caches";
        // 读取是否更新js版本
        int Flag_HotVersionCode = PrefUtils.getInt(this, "flag_hotversioncode", 1);
        // A stored 0 asks for a one-time cache wipe; writing 1 back means the wipe runs only after
        // the flag is set to 0 again, and a missing value counts as 1.
        if (Flag_HotVersionCode == 0) {
            clearWebViewCache();
            // 修改状态：
            PrefUtils.setInt(this, "flag_hotversioncode", 1);
        }

        // 获取上页面跳转的数据
        String URL = getIntent().getStringExtra("URL");
        Logger.e("我的数据" + URL);
        // A non-empty URL extra is loaded with "http:" put in front, so the caller passes the
        // address without its scheme; web_flag is stored so the back key will finish the activity.
        if (!TextUtils.isEmpty(URL)) {
            flag_webview = true;
            PrefUtils.setString(this, "web_flag", "WEB_FLAG");
            webview.loadUrl("http:" + URL);
        } else {
            webview.loadUrl(HomeUrl);// spb
        }

        webview.addJavascriptInterface(new JsInterface(), "Native");

        // Retry area: after onReceivedError hides the WebView, a tap reloads the page and shows
        // the WebView again.
        findViewById(R.id.layout_loadmore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload(); // 再重新加载
                webview.setVisibility(View.VISIBLE);
            }
        });
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        // A click asks the page to call Native.AndroidBack, which finishes the activity; the
        // button is hidden right after the listener is set.
        findViewById(R.id.btn_abc).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                webview.loadUrl("javascript:Native.AndroidBack()");
            }
        });
        findViewById(R.id.btn_abc).setVisibility(View.GONE);
    }

    /**
     * Applies every WebView setting and client in one pass; webview must already be bound, and
     * enableCaching reads cacheDirPath when it is called.
     */
    protected void initData() {
        cache();
        enableJavascript(); // 启用JavaScript支持
        enableCaching();
        enableCustomClients();
        enableAdjust();
        zoomedOut();
        webview.addJavascriptInterface(new JsInterface(), "Native");
    }

    private void cache() {
        webview.getSettings().setDomStorageEnabled(true);
        // 开启 database storage API 功能
        webview.getSettings().setDatabaseEnabled(true);
    }

    /**
     * Installs a WebViewClient that keeps navigation inside this WebView and hides the view on
     * load errors, and a WebChromeClient that drives the first-load spinner and the image file
     * chooser.
     */
    private void enableCustomClients() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnFlag;
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // A non-empty URL with no hit-test result is loaded into this same WebView and
                // reported as handled; every other case gets the default WebViewClient behaviour.
                if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                    view.loadUrl(url);
                    returnFlag = true;
                } else {
                    returnFlag = super.shouldOverrideUrlLoading(view, url);
                }
                return returnFlag;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The view stays hidden until the layout_loadmore click reloads it and makes it
                // visible.
                view.setVisibility(View.GONE);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                setProgress(newProgress * 1000);

                // During the first load the spinner is shown on every update below 80; at 80 or
                // more it is hidden and firstLoad turns false for good.
                if (firstLoad) {
                    if (newProgress >= 80) {
                        pb.hide();
                        firstLoad = false;
                    } else {
                        pb.show();
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {

                // Kept until a cancel or onActivityResult answers it; each of those paths passes a
                // result or null and then clears the field.
                mValueCallback = valueCallback;
                selectImgMax = selectImgMax > 1 ? selectImgMax : 1;
                ActionSheet as = new ActionSheet(HomeActivity.this)
                        .addMenuItem("图库")
                        .addMenuItem("相机")
                        .addClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    startActivityForResult(intent, FLAG_CHOSEPIC);
                                } else if (which == 1) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // tmpPicName names the output file in the external cache
                                    // directory; uploadImgFromSysPhotos rebuilds the same Uri from
                                    // it, so it must not change before the camera result comes
                                    // back.
                                    tmpPicName = System.currentTimeMillis() + ".jpg";
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), tmpPicName)));
                                    startActivityForResult(intent, FLAG_TAKE_PHOTO);
                                } else if (which == -1) {
                                    mValueCallback.onReceiveValue(null);
                                    mValueCallback = null;
                                }
                            }
                        });


                // A cancel by back press or outside tap also answers with null, so the page gets a
                // reply.
                as.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mValueCallback.onReceiveValue(null);
                        mValueCallback = null;
                    }
                });

                as.show();
                // Returning true tells WebView that this code now owns the callback.
                return true;
            }
        });
    }

    // 返回按钮处理
    boolean isExit;

    /**
     * Routes the back key. When web_flag is set, a URL-launched activity finishes and then falls
     * through to the code below. A navigation page needs a second press within two seconds. Other
     * pages go back in history unless flag_hyh is set. After that, while isKeyEnable is true, the
     * newest JavaScript back callback runs first, then onKeyBack() for open popups, then history
     * back, and on navigation pages the double-press exit. Keys other than back get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.e("onKeyDown" + flag_webview);
            String WEB_FLAG = PrefUtils.getString(this, "web_flag", "");
            if (!TextUtils.isEmpty(WEB_FLAG)) {
                if (flag_webview) {
                    if (!TextUtils.isEmpty(WEB_FLAG)) finish();
                } else {
                    // 判断是否在导航页
                    if (isNavPage(webview.getUrl())) {
                        // 监测双击退出
                        if (isExit) {
                            // Second press inside the window: the key goes to the default
                            // handling, which leaves the activity.
                            return super.onKeyDown(keyCode, event);
                        }
                        Toast.makeText(HomeActivity.this, "再点击退出", Toast.LENGTH_SHORT).show();
                        isExit = true;
                        // Message 0 clears isExit after two seconds. For example, presses at 0 s
                        // and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast
                        // twice.
                        mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
                        return true; // 不执行下面return super.onKeyDown(keyCode, event);
                    } else {
                        if (!flag_hyh) {
                            webview.goBack();
                            return true;
                        }
                    }
                }
            }

            // When the page has called setKeyEnable(false), back presses that reach this point are
            // consumed by the final return true with no action.
            if (isKeyEnable) {
                if (backList.size() > 0) { // 反馈给web进行处理
                    // Calls the newest name as a global function with no arguments; for example,
                    // with [closeA, closeB] it runs javascript:closeB(). The entry stays in the
                    // list until the page removes it.
                    webview.loadUrl(String.format("javascript:%s()", backList.get(backList.size() - 1)));
                } else {
                    if (popupLevel > 0) { // 反馈给web进行处理
                        webview.loadUrl("javascript:onKeyBack()");
                    } else {
                        if (!isNavPage(webview.getUrl())) webview.goBack();
                        else {
                            // 监测双击退出
                            if (isExit) {
                                return super.onKeyDown(keyCode, event);
                            }
                            Toast.makeText(HomeActivity.this, "再点击退出", Toast.LENGTH_SHORT).show();
                            isExit = true;
                            mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
                            return true; // 不执行下面return super.onKeyDown(keyCode, event);
                        }
                    }
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Any back press not returned earlier is consumed here, so the activity does not close by
        // default.
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableJavascript() {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(false); // 不使用内置的缩放控件
    }

    /**
     * The database and application cache both use cacheDirPath, the same folder that
     * clearWebViewCache deletes.
     */
    private void enableCaching() {
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级
        webview.getSettings().setDatabasePath(cacheDirPath);
        //缓存网页
        webview.getSettings().setAppCachePath(cacheDirPath); // 设置 Application Caches 缓存目录
        webview.getSettings().setAppCacheEnabled(true);

        // 根据cache-control获取数据
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private void enableAdjust() {
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    private void zoomedOut() {
        // 关闭缩放
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setSupportZoom(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // destroy releases the WebView, so no WebView call may follow it in this activity.
        if (webview != null) {
            webview.destroy();
        }
    }

    // 清除缓存
    public void clearWebViewCache() {
        // Deletes the WebView database files by name, then the whole cacheDirPath folder; an
        // exception while deleting the databases is logged and does not stop the folder removal.
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        File appCacheDir = new File(cacheDirPath);
        Log.e("ShanPi", "appCacheDir path=" + appCacheDir.getAbsolutePath());
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    // 删除文件夹的方法: 清理缓存时使用此方法
    public void deleteFile(File file) {
        // Recursive: a file is deleted directly, while a directory has its children deleted first
        // because File.delete removes only an empty directory; the final delete then removes the
        // emptied folder, and for a plain file that second delete just returns false.
        Log.i("ShanPi", "delete file path=" + file.getAbsolutePath());

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e("ShanPi", "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Exact string match against a fixed set of top-level pages: one login page and six hash
     * routes under HomeUrl. A query string or any extra character gives false, and a null url (no
     * page yet) gives false because equals(null) is false.
     */
    boolean isNavPage(String url) {
        String url0 = "http://203.0.113.10:8081/project/newjxc/index.php/Home/Login/Index.html";
        ArrayList<String> list = new ArrayList<>();
        list.add(url0);
        list.add(HomeUrl + "#/home");
        list.add(HomeUrl + "#/stock");
        list.add(HomeUrl + "#/sales");
        list.add(HomeUrl + "#/analysis");
        list.add(HomeUrl + "#/data");
        list.add(HomeUrl + "#/login");
        for (String navUrl : list) {
            if (navUrl.equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Switches to reverse landscape when the screen is portrait and to portrait otherwise, and
     * retitles the item to offer the opposite switch; item may be null.
     */
    public void switchScreenConfiguration(MenuItem item) {
        // 获取设备的方向
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 切换为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            if (item != null) {
                item.setTitle(getString(R.string.menu_web_vertical));
            }
        } else {
            // 切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (item != null) {
                item.setTitle(getString(R.string.menu_web_horizontal));
            }
        }
    }

    /**
     * Runs Big_Print off the main thread. onPreExecute shows the printing dialog through message
     * 1. The dialog is dismissed only when mPrinterHandler or Big_Print posts message 2. The
     * string parameter is the copy count, which is stored in Mprint_count before printing.
     */
    class PrintTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            Logger.e("hyh:doInBackground");
            // parseInt throws NumberFormatException on a non-numeric count, which ends the task
            // before anything prints.
            Mprint_count = Integer.parseInt(params[0]);
            Logger.e("数据L" + Mprint_count);
            Big_Print(one_print_str);
            return params[0];
        }

        protected void onProgressUpdate(String... progress) {
            Logger.e("hyh:onProgressUpdate");
        }

        @Override
        protected void onPostExecute(String data) {
            Logger.e("hyh:onPostExecute");

        }

        @Override
        protected void onPreExecute() {
            mHandler.sendEmptyMessage(1);
            Logger.e("hyh:onPreExecute");
        }

        @Override
        protected void onCancelled() {
        }

    }


    /**
     * Synchronized on the activity so it cannot overlap mPrinterHandler's cleanup block, which
     * locks the same object. Any open connection is closed first, then a new one is opened to the
     * saved deviceAddress. The bill is printed once per copy in the mprint_count preference, and
     * the connection is closed again; for example, a stored 2 sends the bill twice and a missing
     * value prints nothing. With no saved address it only dismisses the printing dialog.
     */
    private synchronized void Big_Print(String str) {
        Logger.e("测试EEEE：Big_Print");
        // 获取打印机
        String deviceAddress;
        if (isConnected) {
            mPrinter.closeConnection();
            mPrinter = null;
            isConnected = false;
        }
        deviceAddress = PrefUtils.getString(HomeActivity.this, "deviceAddress", "");
        if (!TextUtils.isEmpty(deviceAddress)) {
            Logger.e("mac" + deviceAddress);
            // getRemoteDevice throws IllegalArgumentException for a badly formed address string.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            mPrinter = PrinterInstance.getPrinterInstance(mDevice, mPrinterHandler);
            isConnected = mPrinter.openConnection();

            Logger.e("我是几分：" + Mprint_count);
            int count = PrefUtils.getInt(this, "mprint_count", 0);
            for (int i = 0; i < count; i++) {
                NewPrint(str);
            }

            mPrinter.closeConnection();
            mPrinter = null;
            isConnected = false;
            Logger.e("isConnected" + isConnected);
        } else {
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Reads the bill from one_print_str to log its billsType; every copy is then laid out by sale
     * in the same way.
     */
    private void NewPrint(String str) {
        Logger.e("name" + str);
        JSONObject bill = JSON.parseObject(one_print_str);
        JSONObject setConfig = JSON.parseObject(bill.getString("setConfig"));
        String billsType = setConfig.getString("billsType").trim();
        Logger.e("类型：类型" + billsType);
        sale();

    }

    /**
     * Lays out one receipt from one_print_str in this order: shop and bill name, warehouse and
     * number, client and date, writer and salesperson, paired custom fields, goods rows, totals,
     * payment, debt, remark, footer, optional QR code, print time, and support line. setConfig,
     * list, fieldList and printData arrive as JSON strings inside the bill and are parsed again
     * here; rows joined with ';' go to Table, which splits on that separator.
     */
    private void sale() {
        JSONObject bill = JSON.parseObject(one_print_str);
        JSONObject setConfig = JSON.parseObject(bill.getString("setConfig"));
        JSONObject list = JSON.parseObject(bill.getString("list"));
        mPrinter.initPrinter();
        mPrinter.setPrinter(13, 1);
        //店铺名称
        if (!TextUtils.isEmpty(list.getString("companyName"))) {
            mPrinter.setPrinter(13, 1);
            mPrinter.setFont(0, 1, 1, 1, 0);
            mPrinter.printText(list.getString("companyName") + "\n");
        }

        //销售单
        if (!TextUtils.isEmpty(bill.getString("billsName"))) {
            mPrinter.setFont(10, 1, 1, 0, 0);
            mPrinter.printText(bill.getString("billsName") + "\n");
        }

        //仓库模块
        mPrinter.setFont(0, 0, 0, 0, 0);
        mPrinter.setPrinter(13, 0);

        // With a warehouse name, the warehouse and bill number share one table row; otherwise the
        // bill number prints alone as plain text.
        if (!TextUtils.isEmpty(list.getString("houseName"))) {
            String str = "仓库:" + list.getString("houseName") + ";单号:" + list.getString("billsNo");
            Table table1 = new Table(str, ";", new int[]{40});
            mPrinter.printTable(table1);
        } else {
            String str = "单号:" + list.getString("billsNo") + "\n";
            mPrinter.printText(str);
        }

        //日期
        if (!TextUtils.isEmpty(list.getString("billsDate"))) {
            String billsDate = list.getString("billsDate");
            String str = "客戶:" + list.getString("clientName") + ";日期:" + billsDate;
            Table table1 = new Table(str, ";", new int[]{40});
            mPrinter.printTable(table1);
        }

        //销售员
        if (!TextUtils.isEmpty(list.getString("saleName"))) {
            String str = "开单人:" + list.getString("writeName") + ";销售员:" + list.getString("saleName");
            Table table1 = new Table(str, ";", new int[]{40});
            mPrinter.printTable(table1);
        } else {
            String str = "开单人:" + list.getString("writeName") + "\n";
            mPrinter.printText(str);
        }

        //动态字段
        String fieldList = bill.getString("fieldList");
        // Fields are printed two per row, index i with i+1, and an odd last field prints alone;
        // for example, five fields give rows [0,1], [2,3] and [4]. The literal string [] is
        // treated as empty.
        if (!TextUtils.isEmpty(fieldList) && !fieldList.equals("[]")) {
            JSONArray fields = JSON.parseArray(fieldList);
            int size = fields.size();
            for (int i = 0; i < size; i++) {
                if (i % 2 == 0 && i != size - 1) {
                    String str = fields.getString(i) + ";" + fields.getString(i + 1);
                    Table table0 = new Table(str, ";", new int[]{40});
                    mPrinter.printTable(table0);
                } else if (size % 2 != 0 && i == size - 1) {
                    String str = fields.getString(i);
                    Table table0 = new Table(str, ";", new int[]{40});
                    mPrinter.printTable(table0);
                }
            }
        }
        mPrinter.printText("----------------------------------------------------------------" + "\n");
        //商品明细
        JSONArray goods = JSON.parseArray(bill.getString("printData"));
        int mSize = goods.size();
        Logger.e("mSize" + mSize);
        Logger.e("goods" + goods.toString());
        // One table row per goods item: code, colour, sizeName0 to sizeName7, price, qty and money
        // joined with ';'; a missing key shows as the text null.
        for (int i = 0; i < mSize; i++) {
            JSONObject job = goods.getJSONObject(i);
            String PGoodsCode = job.getString("goodsCode");
            String PColorName = job.getString("colorName");
            String S1 = job.getString("sizeName0");
            String S2 = job.getString("sizeName1");
            String S3 = job.getString("sizeName2");
            String S4 = job.getString("sizeName3");
            String S5 = job.getString("sizeName4");
            String S6 = job.getString("sizeName5");
            String S7 = job.getString("sizeName6");
            String S8 = job.getString("sizeName7");
            String PPrice = job.getString("price");
            String PQty = job.getString("qty");
            String PMoney = job.getString("money");

            String str = PGoodsCode + ";" + PColorName + " ;" + S1 + ";" + S2 + ";" + S3 + ";" + S4 + ";" + S5 + ";" + S6 + " ;" + S7 + " ;" + S8 + " ;" + PPrice + ";" + PQty + ";" + PMoney;
            Table table = new Table(str, ";", new int[]{9, 6, 4, 4, 4, 4, 4, 4, 4, 4, 6, 5});
            mPrinter.printTable(table);
        }
        mPrinter.printText("----------------------------------------------------------------" + "\n");


        //合计
        String str_He = "合计  数量:" + list.getString("totalQty") + ";金额:" + list.getString("totalMoney");
        Table table2 = new Table(str_He, ";", new int[]{40});
        mPrinter.printTable(table2);

        String str_Ds = "";
        //实收金额
        if (!TextUtils.isEmpty(list.getString("blankName"))) {
            str_Ds = "实收金额:" + list.getString("payMoney") + ";付款账户:" + list.getString("blankName");
            Table table6 = new Table(str_Ds, ";", new int[]{40});
            mPrinter.printTable(table6);
        } else {
            str_Ds = "实收金额:" + list.getString("payMoney") + "\n";
            mPrinter.printText(str_Ds);
        }


        //累计欠款
        if (!TextUtils.isEmpty(list.getString("yskMoney"))) {
            str_Ds = "累积应收欠款:" + list.getString("yskMoney");
            mPrinter.printText(str_Ds + "\n");
        }

        mPrinter.printText("----------------------------------------------------------------" + "\n");

        //备注
        str_Ds = "备注：" + list.getString("remark") + "\n";
        mPrinter.printText(str_Ds);

        //尾部数据
        String footer = setConfig.getString("footer");
        // A non-empty codeUrl switches the footer to label mode: pageSetup opens a 100 mm page,
        // and each footer line's drawText call gets (i + 1) * 30, so three lines use 30, 60 and
        // 90. drawQrCode is given 500, 0 and the code text, and print() outputs the page. Without
        // codeUrl the footer lines print as plain text.
        if (!TextUtils.isEmpty(this.codeUrl)) {
            mPrinter.printText("----------------------------------------------------------------" + "\n\n\n");
            mPrinter.pageSetup(PrinterConstants.LablePaperType.Size_100mm, 800, 280);
        } else {
            mPrinter.printText("----------------------------------------------------------------" + "\n");
        }

        if (!TextUtils.isEmpty(footer)) {
            String[] str_footer = footer.split("\n");
            for (int i = 0; i < str_footer.length; i++) {
                if (!TextUtils.isEmpty(this.codeUrl)) {
                    mPrinter.drawText(0, 0, 800, (i + 1) * 30, PrinterConstants.PAlign.START, PrinterConstants.PAlign.END, str_footer[i], PrinterConstants.LableFontSize.Size_32, 0, 0, 0, 0, PrinterConstants.PRotate.Rotate_0);
                } else {
                    mPrinter.printText(str_footer[i] + "\n");
                }
            }
        }
        //二维码
        if (!TextUtils.isEmpty(this.codeUrl)) {
            mPrinter.drawQrCode(500, 0, this.codeUrl, PrinterConstants.PRotate.Rotate_0, 89, 89);
        }
        if (!TextUtils.isEmpty(this.codeUrl)) {
            mPrinter.print(PrinterConstants.PRotate.Rotate_0, 0);
        }

        // The separator follows only when a QR page or footer text was printed.
        if(!TextUtils.isEmpty(this.codeUrl) || !TextUtils.isEmpty(footer))
        mPrinter.printText("----------------------------------------------------------------" + "\n");
        mPrinter.setFont(0, 0, 0, 0, 0);
        mPrinter.setPrinter(13, 0);
        // The time is read each time a copy is rendered, so the copies of one job can show
        // different times.
        String timeStr = DateTimeUtil.getCurrentTimeString();

        Table table3 = new Table("单据打印时间：;" + timeStr, ";", new int[]{40});
        mPrinter.printTable(table3);

        mPrinter.printText("----------------------------------------------------------------" + "\n");

        String tech_soft = list.getString("techSupport") + ";" + list.getString("software");
        Table table4 = new Table(tech_soft, ";", new int[]{40});
        mPrinter.printTable(table4);
        mPrinter.printText("\n\n\n\n");
    }

    /**
     * Request codes for the gallery and camera results; PrinterActivity uses 0 and 110, so these
     * must stay different from those.
     */
    private static final int FLAG_CHOSEPIC = 1;
    private static final int FLAG_TAKE_PHOTO = 2;
    private ValueCallback<Uri[]> mValueCallback;
    private ValueCallback<Uri> mUploadMessage;
    private int selectImgMax = 1;
    private String tmpPicName;

    /**
     * Raw-text path for printf and printf2. If the app-wide BlueToothService is connected, it
     * writes a three-byte control sequence ending in printSize and then the text. Otherwise it
     * opens PrinterActivity with request 0 and stores the text and size so onActivityResult can
     * retry after a successful connection.
     */
    public void print(String printStr, byte printSize) {
        BlueToothService btService = App.getApp().mBTService;
        if (btService != null && btService.getState() == BlueToothService.STATE_CONNECTED) {    //已连接
            byte[] text = {0x1B, '8', printSize};
            btService.write(text);

            btService.PrintCharacters(printStr);

            // Clearing the pending text stops onActivityResult from printing the same text again.
            this.printStr = null;


        } else {
            Intent serverIntent = new Intent(HomeActivity.this, PrinterActivity.class);
            startActivityForResult(serverIntent, 0);
            this.printStr = printStr;//未连接，则跳转连接界面，打印字符存起来
            this.printSize = printSize;
        }
    }

    private String printStr;
    private byte printSize = 1;

    /**
     * Dispatches by request code. 0 is PrinterActivity opened to connect or print now, 110 is
     * PrinterActivity for printing later, and FLAG_CHOSEPIC and FLAG_TAKE_PHOTO serve the file
     * chooser. A single return with code 0 can both retry pending raw text and start PrintTask for
     * a stored bill.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("mPrintStatus" + mPrintStatus);
        Logger.e("requestCode" + requestCode);
        // Any return from PrinterActivity clears flag_webview, so the back key no longer finishes
        // the activity straight away.
        if (requestCode == 0) flag_webview = false;


        // Request 110 (print later) starts printing as soon as the activity reports OK.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            // 稍后打印
            new PrintTask().execute(Mprint_count + ""); // 传入参数
        }

        // 稍后
        if (requestCode == 0 && resultCode == RESULT_OK && printStr != null) print(printStr, printSize);

        // For request 0 the stored bill prints only when the result carries a non-empty print
        // extra; the result code is not checked here, and a null intent counts as no extra.
        if (requestCode == 0 && !TextUtils.isEmpty(one_print_str)) {
            Logger.e("进了1《《《");
            String print = data == null ? null : data.getStringExtra("print");
            if (!TextUtils.isEmpty(print)) {
                Logger.e("进了2《《《");
                new PrintTask().execute(Mprint_count + ""); // 传入参数
            }

        }

        // A failed or cancelled pick answers the chooser with null; a successful one goes to
        // uploadImgFromSysPhotos.
        if (requestCode == FLAG_CHOSEPIC && resultCode != RESULT_OK) {
            if (mValueCallback != null) mValueCallback.onReceiveValue(null);
            mValueCallback = null;
        } else if (requestCode == FLAG_TAKE_PHOTO && resultCode != RESULT_OK) {
            if (mValueCallback != null) mValueCallback.onReceiveValue(null);
            mValueCallback = null;
        } else if (requestCode == FLAG_CHOSEPIC) {
            uploadImgFromSysPhotos(requestCode, resultCode, data);
        } else if (requestCode == FLAG_TAKE_PHOTO) {
            uploadImgFromSysPhotos(requestCode, resultCode, data);
        }
    }

    private void goToPhotos(int select_image_max) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择图片"), FLAG_CHOSEPIC);
    }

    /**
     * Builds the Uri to return: the data Uri for a gallery pick, or the tmpPicName file in the
     * external cache directory for the camera. It is called only with RESULT_OK, so its inner
     * resultCode checks always pass, and a null first entry is not delivered to the array
     * callback.
     */
    private void uploadImgFromSysPhotos(final int requestCode, final int resultCode, final Intent intent) {
        if (resultCode == RESULT_OK) {
            if (mUploadMessage != null) {                                               // 单个Uri回调
                Uri uri = (intent == null || resultCode != RESULT_OK ? null : intent.getData());
                if (requestCode == FLAG_TAKE_PHOTO)                                    // 拍照时使用临时文件
                    uri = Uri.fromFile(new File(getExternalCacheDir(), tmpPicName));
                mUploadMessage.onReceiveValue(uri);
                mUploadMessage = null;
            } else if (mValueCallback != null) {                                        // Uri数组回调
                Uri[] uris = new Uri[]{(intent == null || resultCode != RESULT_OK ? null : intent.getData())};
                if (requestCode == FLAG_TAKE_PHOTO)                                    // 拍照时使用临时文件
                    uris[0] = Uri.fromFile(new File(getExternalCacheDir(), tmpPicName));
                if (uris[0] != null)
                    mValueCallback.onReceiveValue(uris);
                mValueCallback = null;
            }
        }
    }

    /**
     * Methods that page script reaches as the global Native object. WebView calls them on a
     * background thread, so the fields they set (popupLevel, backList, isKeyEnable, codeUrl) are
     * read later on the main thread by onKeyDown and mHandler.
     */
    class JsInterface {
        @JavascriptInterface
        public void printf(String printStr) {
            // printf sends size 2 and printf2 sends size 1; both go through print.
            HomeActivity.this.print(printStr, (byte) 2);
        }

        @JavascriptInterface
        public void JumpPrint(String url) {
            setBillsUrl = url;
        }


        @JavascriptInterface
        public void andPrintCount(String print_count) {  // 打印份数
            // parseInt throws on non-numeric input; Big_Print reads the copy count from the
            // preference write that follows.
            Mprint_count = Integer.parseInt(print_count);
            PrefUtils.setInt(HomeActivity.this, "mprint_count", Mprint_count);
        }

        @JavascriptInterface
        public void AndroidBack() {
            HomeActivity.this.finish();
        }

        @JavascriptInterface
        public void printf2(String printStr) {
            HomeActivity.this.print(printStr, (byte) 1);
        }

        /**
         * Entry point for bill printing. It reads codeUrl, isNowPrint and printNum from the bill's
         * setConfig, stores the bill, and always queues the QR scan (message 4) 100 ms later. With
         * a saved printer and isNowPrint other than 0 it prints now: directly when there is no
         * codeUrl, otherwise after the scan through printAfterScan. In every other case it opens
         * PrinterActivity with request 0 when isNowPrint is 1, and 110 otherwise.
         */
        @JavascriptInterface
        public void printf3(String str) {
            Logger.e("打印数据printf3");

            JSONObject bill = JSON.parseObject(str);
            JSONObject setConfig = JSON.parseObject(bill.getString("setConfig"));
            codeUrl = setConfig.getString("codeUrl");
            int printStatus = Integer.parseInt(setConfig.getString("isNowPrint")); // 1:立即打印  0:稍后打印
            String deviceAddress = PrefUtils.getString(HomeActivity.this, "deviceAddress", "");
            boolean printNow = !TextUtils.isEmpty(deviceAddress) && printStatus != 0; //有打印机且为立即打印
            // Must be set before message 4 is queued, because printIfWaiting reads it on the main
            // thread once the image has been handled.
            printAfterScan = printNow && !TextUtils.isEmpty(codeUrl);
            mHandler.sendEmptyMessageDelayed(4,100);

            mPrintStatus = printStatus;
            Mprint_count = Integer.parseInt(setConfig.getString("printNum"));   // 打印份数
            PrefUtils.setInt(HomeActivity.this, "mprint_count", Mprint_count);

            // Assigned after message 4 is queued; the scan callback that may start PrintTask runs
            // no earlier than 100 ms later and reads the bill then.
            one_print_str = str;
            Logger.e("大数据：" + one_print_str);

            if (printNow) {
                // 显示打印进度框
                mHandler.sendEmptyMessage(1);

                // Here Big_Print runs directly on the JavaScript bridge thread, not through
                // PrintTask.
                if (!printAfterScan) Big_Print(str);
                Logger.e("mPrinter：不为空");
            } else {
                int requestCode = 0;
                if (printStatus == 1) {
                    requestCode = 0;
                } else requestCode = 110;

                Intent serverIntent = new Intent(HomeActivity.this, PrinterActivity.class);
                serverIntent.putExtra("url", setBillsUrl);

                startActivityForResult(serverIntent, requestCode);
                Logger.e("mPrinter：空");
            }
        }

        @JavascriptInterface
        public void share(String shareMsgJsonStr) {
            // Sends the page's string unchanged as the shared text, with a fixed chooser title and
            // subject and no image path, so the type is text/plain.
            shareMsg("闪批宝", "分享", shareMsgJsonStr, null);
        }

        @JavascriptInterface
        public void setKeyEnable(boolean enable) {
            isKeyEnable = enable;
        }

        @JavascriptInterface
        public void addLevel(int level) {
            // level may be negative so the page can close popups; the sum is not limited at zero.
            popupLevel += level;
        }

        @JavascriptInterface
        public void addBackFunc(String callback) {
            // Duplicate names are allowed; removeBackFunc removes every copy of a name.
            if (callback != null && !callback.isEmpty()) {
                backList.add(callback);
            }
        }

        @JavascriptInterface
        public void removeBackFunc(String callback) {
            if (callback != null && !callback.isEmpty()) {
                int c = backList.size();
                // 倒序遍历，删除元素后下标仍然有效
                for (int i = c - 1; i >= 0; i--) {
                    String item = backList.get(i);
                    if (item.equals(callback)) {
                        backList.remove(i);
                    }
                }
            }
        }
    }

    public void shareMsg(String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, activityTitle));
    }

    // 代码生成二维码
    Bitmap monoChromeBitmap = null;
    /**
     * Holds the QR source from printf3 and, after message 4 decodes the image, the decoded text;
     * sale prints the QR code and the label-mode footer only when this is non-empty.
     */
    String codeUrl;

    /**
     * Passed to PrinterInstance in Big_Print. Messages 101 and 102 both dismiss the printing
     * dialog after 100 ms. 102 also closes any open connection under the activity lock and shows a
     * tip whose confirm reopens PrinterActivity.
     */
    private Handler mPrinterHandler = new Handler() {
        @Override
        public void handleMessage(
                Message msg) {
            switch (msg.what) {
                case 101:
                    mHandler.sendEmptyMessageDelayed(2, 100);
                    break;
                case 102:
                    mHandler.sendEmptyMessageDelayed(2, 100);
                    synchronized (HomeActivity.this) { // 等打印线程用完 mPrinter
                        if (mPrinter != null) {
                            Logger.e("失败：mPrinter不等于空");
                            if (isConnected) {
                                mPrinter.closeConnection();
                                mPrinter = null;
                                isConnected = false;
                            }

                        } else {
                            Logger.e("失败：mPrinter等于空");
                        }
                    }

                    // 打印出现问题时，提示重新连接
                    new ActionTip(HomeActivity.this)
                            .addClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Intent serverIntent = new Intent(HomeActivity.this, PrinterActivity.class);

                                    serverIntent.putExtra("url", setBillsUrl);
                                    // Request 0, so a successful return with a print extra prints
                                    // the stored bill again through onActivityResult.
                                    startActivityForResult(serverIntent, 0);
                                }
                            })
                            .show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Static, so the path set in onCreate is shared by later instances; enableCaching and
     * clearWebViewCache both read it.
     */
    private static String cacheDirPath;
    /**
     * Changed by page script through setKeyEnable; when false, the back key does nothing unless
     * the web_flag branch handles it first.
     */
    boolean isKeyEnable = true;

    private ProgressDialog mPd;
    /**
     * pb is the first-load spinner driven by onProgressChanged; state_pb is the printing dialog,
     * shown and dismissed only through mHandler messages 1 and 2.
     */
    ProgressDialog pb;
    ProgressDialog state_pb;

}
