package com.rallalin.ireappro.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rallalin.ireappro.iReapApplication;

import bluetooth.BluetoothPrinter;

/**
 * One Bluetooth printer connection shared by the print code: connect opens it on the printer chosen
 * in the settings (and keeps it when it is already open there), write sends bytes, disconnect
 * closes it.
 */
public class BluetoothConnection {

	private static BluetoothPrinter printer;
	private static String connectedAddress;

	public static synchronized boolean connect(Context context, iReapApplication app) {
		String address = app.getPrinterBluetoothAddress();
		if (printer != null && address != null && address.equals(connectedAddress)) {
			return true;
		}
		disconnect(context);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		BluetoothPrinter connection = new BluetoothPrinter();
		if (!connection.connect(device)) {
			return false;
		}
		printer = connection;
		connectedAddress = address;
		return true;
	}

	public static synchronized void write(byte[] data) {
		if (printer != null) {
			printer.write(data);
		}
	}

	public static synchronized void disconnect(Context context) {
		if (printer != null) {
			printer.flush();
			printer.close();
			printer = null;
		}
	}
}
