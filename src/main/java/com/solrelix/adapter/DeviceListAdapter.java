/*
 * Fills each drawer row from a Device using the platform's two-line list layout, with the nickname
 * on top and, below it, a fixed "my lock" label when own is 1 or "shared from" plus the authorised
 * number for any other value.
 */
package com.solrelix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrelix.database.Device;

import java.util.List;

/**
 * 侧边栏的地锁列表：昵称，以及自己的地锁或分享者的号码
 */
public class DeviceListAdapter extends ArrayAdapter<Device> {

    public DeviceListAdapter(Context context, List<Device> devices) {
        super(context, android.R.layout.simple_list_item_2, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list hands over no recycled row, so scrolling reuses existing
        // views.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        Device device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getDeviceNickName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.own == 1 ? "我的地锁" : "分享自 " + device.getAuthorizedNum());
        return row;
    }
}
