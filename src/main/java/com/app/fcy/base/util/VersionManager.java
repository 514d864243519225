/*
 * Checks a remote JSON endpoint for a newer app build and asks the user whether to update. If the
 * user accepts, it downloads the package with progress shown in a ProgressDialog and hands the
 * file to the system installer. The constructor builds the dialog and the Handler, so it must run
 * on a thread with a Looper; check() then drives the flow and calls loadFile on acceptance.
 * Outcomes that do not end in installation go to CallBack.checkfinish as a FLAG_ code, and
 * declining a forced update closes the activity.
 */
package com.app.fcy.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.app.fcy.test.PrefUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class VersionManager {
    private final String FILE = "mUpdate";
    /**
     * Three days expressed in seconds, which is 259200.
     */
    private final long TIMESPAN = 3600 * 24 * 3;
    SharedPreferences mPreferences = null;
    SharedPreferences.Editor mEditor = null;
    File dir = null;
    CallBack mCallBack;
    Activity activity;

    /**
     * Receives the outcome of check or loadFile as one of the FLAG_ constants.
     */
    public interface CallBack {
        /* 失败 */
        int FLAG_NETFAIL = 0;
        /* 发现新版本 */
        int FLAG_NEW = 1;
        /* SD卡插入检测 */
        int FLAG_SDFAIL = 2;
        /* 取消更新 */
        int FLAG_CANCELUPDATE = 3;
        /* 暂不需要检查更新 */
        int FLAG_NEEDNT = 4;
        int FLAG_MEMORY_FULL = 5;
        /* 无新版本 */
        int FLAG_GETVERSIONFINISH = 6;

        void checkfinish(int result);
    }

    final int KEY_GETVERSION = 0;
    final int KEY_UPDATE = 1;
    final int KEY_UPDATE_PRO = 2; //下载进度
    final int KEY_INIT_PRO = 3; //初始化进度
    ProgressDialog prodialog;

    /**
     * Bound to the Looper of the thread that constructs the manager, so its messages update the
     * dialog on that thread. KEY_INIT_PRO expects msg.obj to hold a boxed Long total, which
     * becomes the dialog maximum before the dialog is shown.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == KEY_UPDATE_PRO) {
                prodialog.setProgress(msg.arg1);
            } else if (msg.what == KEY_INIT_PRO) {
                prodialog.setProgress(0);
                long max = (long) msg.obj;
                prodialog.setMax((int) max);
                prodialog.show();
            }
        }
    };

    /**
     * Posts a progress value for the handler to apply, so other threads never touch the dialog
     * directly.
     */
    private void updatePro(int pro) {
        Message msg = mHandler.obtainMessage();
        msg.what = KEY_UPDATE_PRO;
        msg.arg1 = pro;
        mHandler.sendMessage(msg);
    }

    /**
     * 创建版本管理器
     */
    public VersionManager(Activity activity, String url, CallBack callback) {
        this.activity = activity;
        mCallBack = callback;
        // The dialog is created once here and reused for every download; touching outside it does
        // not dismiss it.
        prodialog = new ProgressDialog(activity);
        prodialog.setTitle("应用下载");
        prodialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置ProgressDialog 进度明确
        prodialog.setIndeterminate(false);
        prodialog.setMessage("下载中。。。");
        prodialog.setMax(100);
        prodialog.setCanceledOnTouchOutside(false);
        mPreferences = activity.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        //获取编辑器
        mEditor = mPreferences.edit();
        urlStr = url;
    }

    private String urlStr;

    /**
     * 检测更新
     */
    public void check() {
        // The response is read as JSON with versionCode, versionName, url, forced, remark and
        // hotVersionCode; network errors and malformed JSON both report FLAG_NETFAIL.
        OkHttpUtils.get().url(urlStr).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (mCallBack != null) mCallBack.checkfinish(CallBack.FLAG_NETFAIL);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jo = new JSONObject(response);
                    int versionCode = jo.optInt("versionCode", 0);
                    String versionName = jo.optString("versionName");
                    final String url = jo.optString("url");
                    final boolean forced = jo.optBoolean("forced");
                    String remark = jo.optString("remark");
                    // A missing hotVersionCode defaults to 1, the same as the stored default, so
                    // nothing is reset unless the server value actually rises.
                    int hotVersion = jo.optInt("hotVersionCode", 1);

                    int oldHotVersion = PrefUtils.getInt(activity, "hotVersionCode", 1);
                    // A higher server hot version is saved and flag_hotversioncode is cleared to
                    // 0, whether or not an app update follows.
                    if (hotVersion > oldHotVersion) {
                        PrefUtils.setInt(activity, "hotVersionCode", hotVersion);
                        PrefUtils.setInt(activity, "flag_hotversioncode", 0);
                    }

                    // A missing versionCode defaults to 0, which is never newer than the installed
                    // build, so the no-update branch runs. The dialog cannot be cancelled, so the
                    // user must choose a button; remark is rendered as HTML.
                    if (versionCode > DeviceUtils.getVersionCode(activity)) {
                        new AlertDialog.Builder(activity).setTitle("更新提示")
                                .setMessage(Html.fromHtml(remark))
                                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadFile(url);
                                    }
                                }).setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining a forced update finishes the activity instead of
                                // reporting FLAG_CANCELUPDATE.
                                if (forced) {
                                    activity.finish();
                                } else {
                                    mCallBack.checkfinish(CallBack.FLAG_CANCELUPDATE);
                                }
                            }
                        }).setCancelable(false).create().show();
                    } else if (null != mCallBack) {
                        mCallBack.checkfinish(CallBack.FLAG_GETVERSIONFINISH);
                    }
                    DeviceUtils.getBuildLevel();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mCallBack != null) mCallBack.checkfinish(CallBack.FLAG_NETFAIL);
                }
            }
        });
    }

    public void loadFile(String URL) {
        // Without mounted external storage no download starts, and FLAG_SDFAIL is reported.
        if (!isSdCardOK()) {
            mCallBack.checkfinish(CallBack.FLAG_SDFAIL);
            return;
        }
        String apkname = "update.apk";
        // The file name is everything after the last slash in the URL, so .../app-2.apk is saved
        // as app-2.apk; a URL without a slash keeps update.apk.
        int index = URL.lastIndexOf("/");
        if (index != -1) {
            apkname = URL.substring(index + 1);
        }
        prodialog.show();

        // The request is tagged with this manager so it can be cancelled by tag; the file is saved
        // in the activity's external cache directory.
        OkHttpUtils.get().url(URL).tag(this).build().execute(new FileCallBack(activity.getExternalCacheDir().getAbsolutePath(), apkname) {
            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                prodialog.dismiss();
                if (null != mCallBack) {
                    mCallBack.checkfinish(CallBack.FLAG_NETFAIL);
                }
            }

            @Override
            public void onResponse(File response, int id) {
                prodialog.dismiss();
                // 设置intent的Action属性
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // 添加data属性，点击设置项，系统自动找到设置的apk
                intent.setDataAndType(Uri.fromFile(response), "application/vnd.android.package-archive");
                // The installer is started with a file Uri for the downloaded package, and then
                // the current activity is finished.
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // The code treats progress as a fraction of total, so total * progress is the byte
                // count; 0.25 of 4000000 sets progress to 1000000 against a maximum of 4000000.
                prodialog.setMax((int) total);
                prodialog.setProgress((int) (total * progress));
            }

        });
    }

    private boolean isSdCardOK() {
        // Only the MEDIA_MOUNTED state passes, so read-only or missing storage fails the check.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
