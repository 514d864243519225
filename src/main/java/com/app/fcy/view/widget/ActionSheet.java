/*
 * Builds a list dialog from the items added so far, in order; one click listener receives a tapped
 * item's index, or -1 from the 取消 button, while dismissing by back or an outside touch goes to the
 * separate cancel listener.
 */
package com.app.fcy.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部菜单：按添加顺序列出各项，另有“取消”，点取消时回调 which = -1
 */
public class ActionSheet {
    private final Context context;
    /**
     * Read only when show() builds the dialog; items added later do not reach a dialog already
     * shown.
     */
    private final List<String> items = new ArrayList<>();
    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnCancelListener cancelListener;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public ActionSheet addMenuItem(String item) {
        items.add(item);
        return this;
    }

    /**
     * The 取消 button calls this listener with no null check, so it must be set before show().
     */
    public ActionSheet addClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setItems(items.toArray(new String[items.size()]), listener)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 cannot clash with an item index, because indexes start at 0.
                        listener.onClick(dialog, -1);
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }
}
