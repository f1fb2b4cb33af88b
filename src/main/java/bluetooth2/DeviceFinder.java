package bluetooth2;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Finds a bluetooth device by name
 */
class DeviceFinder {	
	
	/**
	 * Matches a case-insensitive name prefix. When several devices match, the registry map's
	 * iteration order decides. Returns null when no device matches.
	 */
	protected static BluetoothDevice findDevice(String name) {
		Map<String, BluetoothDevice> map = new HashMap<String, BluetoothDevice>();		
		BluetoothDevice device = null;
		Iterator<Entry<String, BluetoothDevice>> iterator = DeviceRegistry.getDevices().entrySet().iterator();
		
		while (iterator.hasNext()) {
			Entry<String, BluetoothDevice> item = iterator.next();
			device = item.getValue();
			String s = device.getName();
			String ls = s.toLowerCase();
			name = name.toLowerCase();
			
			if (ls.startsWith(name))
				break;
			device = null;
		}
		return device;
	}	
}
