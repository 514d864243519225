package com.printer.sdk.monochrome;

import android.content.Context;

/**
 * 位图转单色
 */
public class BitmapConvertor {
    private final Context mContext;

    public BitmapConvertor(Context context) {
        mContext = context;
    }
}
