/*
 * Supplies list rows for found Bluetooth devices. getCount and getView read the public devices
 * list, which a caller assigns after construction and may replace at any time. Each row reuses the
 * recycled view or inflates the platform two-line layout, then shows the device name on the first
 * line and its address on the second.
 */
package app.update.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * DeviceListAdapter class - one row a found device, with its name and address
 */
public class DeviceListAdapter
        extends BaseAdapter {

    public final Activity activity;

    /**
     * Set from outside the adapter; while it is null the adapter reports zero rows, so the list
     * draws nothing.
     */
    public List<BluetoothDevice> devices;

    public DeviceListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
