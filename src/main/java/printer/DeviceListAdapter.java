/*
 * Adapter for a single-choice list of Bluetooth devices: each row shows the device name above its
 * address, and the row whose index equals selectedPosition is drawn checked.
 */
package printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The paired Bluetooth devices as rows of name and address; the selected row is checked.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final Context context;
	private final List<BluetoothDevice> devices;
	/**
	 * -1 checks no row. setSelectedPosition only stores the index, so the checks change only when
	 * the list redraws its rows.
	 */
	private int selectedPosition = -1;

	public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they hold only while the device list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		BluetoothDevice device = devices.get(position);
		row.setText(device.getName() + "\n" + device.getAddress());
		// Set on every bind because a recycled row keeps the check of the device it showed before.
		row.setChecked(position == selectedPosition);
		return row;
	}
}
