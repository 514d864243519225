/*
 * Checks two printer SDK helpers: Table, which pads text cells into fixed-width columns, and
 * XZingU.scanningImage, which must return null for an all-white bitmap. NATIVE graphics mode makes
 * the bitmap real.
 */
package com.printer.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.printer.sdk.utils.XZingU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterSdkTest {
    @Test
    public void tablePadsEachCellToItsWidth() {
        // "ab" is padded to width 4 as "ab  ". "c" lies past the widths array, so it is appended
        // as it is, and the row ends with "\n".
        assertEquals("ab  c\n", new Table("ab;c", ";", new int[]{4}).getTableText());
        // 中文占两列
        assertEquals("中  x\n", new Table("中;x", ";", new int[]{4}).getTableText());
        // 过长的格子保留原样，超出 widths 的格子原样接在后面
        assertEquals("abcdefg h\n", new Table("abcdef;g;h", ";", new int[]{3, 2}).getTableText());
    }

    @Test
    public void findsNoQrCodeInAPlainImage() {
        Bitmap blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(XZingU.scanningImage(blank));
    }
}
