/*
 * Lists the bonded Bluetooth devices by name and address; tapping one saves its address under
 * "deviceAddress", connects the shared BlueToothService to it, and closes with RESULT_OK and a
 * "print" extra.
 */
package com.app.fcy.ui.diy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.fcy.App;
import com.app.fcy.R;
import com.app.fcy.base.BActivity;
import com.app.fcy.test.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择已配对的蓝牙打印机
 */
public class PrinterActivity extends BActivity {
    /**
     * Filled in the same order as the names shown, so a list position indexes straight into it.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_activity);

        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter nothing is added, and the list shows tv_empty instead.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // Each row is the name and the address on two lines.
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = findViewById(R.id.list_devices);
        list.setEmptyView(findViewById(R.id.tv_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                PrefUtils.setString(PrinterActivity.this, "deviceAddress", device.getAddress());
                // connect() returns only after the socket attempt ends; a failure just leaves the
                // service in STATE_NONE, so the activity still finishes with RESULT_OK.
                App.getApp().mBTService.connect(device);
                setResult(RESULT_OK, new Intent().putExtra("print", "print"));
                finish();
            }
        });
    }
}
