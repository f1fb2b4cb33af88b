/*
 * Maps each paired device's address to its BluetoothDevice, using the default adapter. It returns
 * an empty map when the hardware has no adapter, and builds a fresh map on every call.
 */
package bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The paired Bluetooth devices by address.
 */
class DeviceRegistry {

	static Map<String, BluetoothDevice> getDevices() {
		Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.put(device.getAddress(), device);
			}
		}
		return devices;
	}
}
