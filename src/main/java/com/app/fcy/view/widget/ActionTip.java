/*
 * Wraps an AlertDialog.Builder preset with a print-failure title and message and a 取消 button that
 * only dismisses; addClickListener adds the 重新连接 button, and each show() builds a new dialog.
 */
package com.app.fcy.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 打印失败提示：重新连接 / 取消
 */
public class ActionTip {
    private final AlertDialog.Builder builder;

    public ActionTip(Context context) {
        builder = new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("打印失败，请检查打印机后重新连接")
                .setNegativeButton("取消", null);
    }

    public ActionTip addClickListener(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton("重新连接", listener);
        return this;
    }

    public void show() {
        builder.show();
    }
}
