/*
 * Drives an ESC/POS printer over one RFCOMM socket. openConnection connects and reports 101 or 102
 * through the Handler, and after that every command is written as raw bytes to the socket's stream
 * and flushed at once. Line-mode calls such as initPrinter, setFont and printText can be used
 * directly; label output needs pageSetup first, then drawText and drawQrCode placed in dots, then
 * print to output the page. Any write failure closes the socket and sends 102, and writes are
 * skipped until openConnection succeeds again.
 */
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机（ESC/POS）：连接成功发 101，失败发 102
 */
public class PrinterInstance {
    /**
     * getPrinterInstance replaces this on every call, so it holds the most recently created
     * printer.
     */
    public static PrinterInstance mPrinter;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    /**
     * drawText uses this to turn a GBK byte count into dots: 12 dots per half-width column, so a
     * Chinese character spans 24.
     */
    private static final int CHAR_WIDTH = 12; // 半角字宽（点）
    /**
     * Height of one text line in dots; drawText adds it to y so the START baseline sits one line
     * below the top of the box.
     */
    private static final int CHAR_HEIGHT = 24;

    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        mDevice = device;
        mHandler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        mPrinter = new PrinterInstance(device, handler);
        return mPrinter;
    }

    /**
     * Blocks until the socket connects or fails; on failure it also closes the half-open socket
     * before reporting 102.
     */
    public boolean openConnection() {
        try {
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            mOut = mSocket.getOutputStream();
            mHandler.sendEmptyMessage(101);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeConnection();
            mHandler.sendEmptyMessage(102);
            return false;
        }
    }

    public void closeConnection() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing mOut makes every later write return without sending anything.
        mSocket = null;
        mOut = null;
    }

    /**
     * Each int is cut to its low 8 bits, so callers split 16-bit values into a low byte and a high
     * byte themselves.
     */
    private void write(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        write(bytes);
    }

    private void write(byte[] bytes) {
        if (mOut == null) return;
        try {
            mOut.write(bytes);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            closeConnection();
            mHandler.sendEmptyMessage(102);
        }
    }

    public void initPrinter() {
        // ESC @ resets the printer's modes and settings.
        write(ESC, '@');
    }

    /**
     * 13：对齐方式 0 左 1 中 2 右
     */
    public void setPrinter(int command, int value) {
        // ESC a n sets justification; any other command number is ignored.
        if (command == 13) write(ESC, 'a', value);
    }

    public void setFont(int spacing, int width, int height, int bold, int underline) {
        // Sends ESC SP for right character spacing, GS ! with the width multiplier in the high
        // nibble and the height multiplier in the low nibble, then ESC E for bold and ESC - for
        // underline; width 1 and height 1 give 0x11, double width and double height.
        write(ESC, ' ', spacing, GS, '!', (width << 4) | height, ESC, 'E', bold, ESC, '-', underline);
    }

    public void printText(String text) {
        try {
            // GBK is the same encoding that Table.columns counts in, so padding and alignment
            // computed there match what is printed.
            write(text.getBytes("GBK"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void printTable(Table table) {
        printText(table.getTableText());
    }

    /**
     * 进入页模式并设置打印区域（点）
     */
    public void pageSetup(PrinterConstants.LablePaperType type, int width, int height) {
        // ESC L enters page mode and ESC W sets the print area as x, y, width and height, each
        // sent low byte first; x and y are 0 here, and width 576 goes out as 0x40, 0x02.
        write(ESC, 'L', ESC, 'W', 0, 0, 0, 0, width & 0xFF, width >> 8, height & 0xFF, height >> 8);
    }

    /**
     * 在 (x, y, width, height) 框内按对齐方式放置文字，START 靠左/上，END 靠右/下
     */
    public void drawText(int x, int y, int width, int height, PrinterConstants.PAlign hAlign, PrinterConstants.PAlign vAlign,
                         String text, PrinterConstants.LableFontSize fontSize, int bold, int underline, int reverse, int deleteLine,
                         PrinterConstants.PRotate rotate) {
        // For END, the text's right edge meets the box's right edge: a box at x 10 with width 200
        // and the text "AB中" (4 columns, 48 dots) starts at 162.
        int left = hAlign == PrinterConstants.PAlign.END ? x + width - Table.columns(text) * CHAR_WIDTH : x;
        // Positions are taken as baselines, so START puts the baseline one CHAR_HEIGHT below y and
        // END puts it on the box's bottom edge.
        int baseline = vAlign == PrinterConstants.PAlign.END ? y + height : y + CHAR_HEIGHT;
        moveTo(left, baseline);
        printText(text);
    }

    public void drawQrCode(int x, int y, String text, PrinterConstants.PRotate rotate, int width, int height) {
        byte[] data;
        int modules;
        try {
            data = text.getBytes("UTF-8");
            // The encoder runs only to learn how many modules per side the symbol has at level M,
            // so that the module size can be chosen to fit the box.
            modules = Encoder.encode(text, ErrorCorrectionLevel.M).getVersion().getDimensionForVersion();
        } catch (IOException | WriterException e) {
            e.printStackTrace();
            return;
        }
        // The position is set to the box's bottom-left corner before the symbol commands are sent.
        moveTo(x, y + height);
        // The stored length counts the three bytes 49, 80, 48 ahead of the data; 20 bytes of text
        // give 23, sent as 23 and 0.
        int len = data.length + 3;
        // The module size in dots is the box's shorter side divided by the modules per side, and
        // at least 1: a 200x200 box and a 25-module symbol give 8.
        write(GS, '(', 'k', 3, 0, 49, 67, Math.max(1, Math.min(width, height) / modules)); // 模块大小
        write(GS, '(', 'k', 3, 0, 49, 69, 49);                                             // 纠错等级 M
        write(GS, '(', 'k', len & 0xFF, len >> 8, 49, 80, 48);                             // 存入数据
        write(data);
        write(GS, '(', 'k', 3, 0, 49, 81, 48);                                             // 打印
    }

    /**
     * 打印当前页并回到标准模式
     */
    public void print(PrinterConstants.PRotate rotate, int n) {
        // Form feed prints the page buffer in page mode and returns to standard mode.
        write(0x0C);
    }

    private void moveTo(int x, int y) {
        // ESC $ sets the horizontal position and GS $ the vertical one, each sent low byte first;
        // x 300 becomes 0x2C, 0x01.
        write(ESC, '$', x & 0xFF, x >> 8, GS, '$', y & 0xFF, y >> 8);
    }
}
