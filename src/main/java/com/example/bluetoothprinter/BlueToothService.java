/*
 * Keeps one RFCOMM connection over the serial port profile UUID and sends raw bytes through it.
 * connect and write are synchronized on the instance, so they never overlap, and any IO failure
 * drops the state back to STATE_NONE so later writes are skipped.
 */
package com.example.bluetoothprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口(SPP)打印连接
 */
public class BlueToothService {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;
    private OutputStream mOut;
    private int mState = STATE_NONE;

    public synchronized int getState() {
        return mState;
    }

    public synchronized void connect(BluetoothDevice device) {
        mState = STATE_CONNECTING;
        try {
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            mOut = mSocket.getOutputStream();
            mState = STATE_CONNECTED;
        } catch (IOException e) {
            e.printStackTrace();
            mState = STATE_NONE;
        }
    }

    public synchronized void write(byte[] data) {
        // While not connected, writes are dropped silently and the caller gets no error.
        if (mState != STATE_CONNECTED) return;
        try {
            mOut.write(data);
            mOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            mState = STATE_NONE;
        }
    }

    public void PrintCharacters(String text) {
        try {
            // Text goes out as GBK bytes, so Chinese characters reach the printer in that
            // encoding.
            write(text.getBytes("GBK"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
