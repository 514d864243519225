/*
 * Accepts a Context at construction and keeps no state or behaviour.
 */
package com.printer.sdk.monochrome;

import android.content.Context;

/**
 * 位图转单色（HomeActivity 只创建它）
 */
public class BitmapConvertor {
    public BitmapConvertor(Context context) {
    }
}
