/*
 * Shows the phone's bonded Bluetooth devices in a dialog and stores the chosen printer's name and
 * address in shared preferences. On binding, the device list is rebuilt and any device matching
 * both stored values is preselected. The adapter's selected position indexes the same `devices`
 * list, so `onBindDialogView` must run before clicks or closing read it. The positive button saves
 * the selection. If nothing is paired, it instead writes a fresh random value under `requestBT`.
 */
package com.rallalin.ireappro.view;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import androidx.core.content.ContextCompat;

import printer.DeviceListAdapter;

public class BluetoothDevPreference extends DialogPreference implements AdapterView.OnItemClickListener {

    private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private DeviceListAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private ListView listView;
    private Context context;

    public BluetoothDevPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.bluedevlist);
        setPersistent(false);

        // From Android 12 (S) on, the adapter is fetched only if `BLUETOOTH_CONNECT` is granted.
        // Otherwise it stays null and the dialog shows an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                hasConnectPermission()) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    private boolean hasConnectPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    protected void onBindDialogView(View view) {
        SharedPreferences sp = getSharedPreferences();
        String btName = sp.getString("printerBTName", "");
        String btAddress = sp.getString("printerBTAddress", "");

        // -1 means no bonded device matched the stored name and address.
        int selectedIndex = -1;
        int counter = 0;

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> bt = bluetoothAdapter.getBondedDevices();
            // The list field is reused each time the dialog opens, so it is emptied to avoid
            // duplicate entries.
            devices.clear();
            for (BluetoothDevice btDevice : bt) {
                devices.add(btDevice);
                // Both name and address must match, ignoring case. A stored "aa:bb" matches a
                // device "AA:BB" only if the names also match. A null device name gives false
                // here.
                if (btName.equalsIgnoreCase(btDevice.getName()) && btAddress.equalsIgnoreCase(btDevice.getAddress())) {
                    selectedIndex = counter;
                }
                counter++;
            }
        }
        listView = (ListView) view.findViewById(R.id.listView1);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        adapter = new DeviceListAdapter(context, devices);
        // With no match, the adapter keeps its default selection.
        if (selectedIndex != -1) {
            adapter.setSelectedPosition(selectedIndex);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The empty view appears when Bluetooth is off, permission is missing or no devices are
        // bonded.
        listView.setEmptyView(empty);
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The selected position is valid for `devices` because the adapter was built over that
            // same list.
            if (adapter != null && adapter.getSelectedPosition() != -1) {
                BluetoothDevice selected = devices.get(adapter.getSelectedPosition());
                new StringBuilder().append("selected name = ").append(selected.getName());
                new StringBuilder().append("selected address = ").append(selected.getAddress());
                SharedPreferences.Editor ed = getEditor();
                ed.putString("printerBTName", selected.getName());
                ed.putString("printerBTAddress", selected.getAddress());
                // `commit()` writes synchronously before the dialog finishes closing.
                ed.commit();
            } else {
                if (devices.isEmpty()) {
                    SharedPreferences.Editor ed = getEditor();
                    // A new random UUID makes the stored value differ from any earlier one, so
                    // each request counts as a change.
                    ed.putString("requestBT", UUID.randomUUID().toString());
                    ed.commit();
                }
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `notifyDataSetChanged` redraws rows so the selection highlight moves to the tapped
        // device.
        if (adapter != null) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The positive button exists only once `super.showDialog` has shown the dialog.
        // `onBindDialogView` has also run by then, so `adapter` is set.
        AlertDialog d = (AlertDialog) getDialog();
        Button posButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // Save only when a device is chosen, or request pairing when none are paired
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If a device is selected, or the list is empty, the result is treated as
                // positive. Otherwise the dialog just closes without saving.
                if (adapter.getSelectedPosition() != -1) {
                    onDialogClosed(true);
                } else if (devices.isEmpty()) {
                    onDialogClosed(true);
                }
                getDialog().dismiss();
            }
        });
    }
}
