/*
 * Lists found locks as single-choice rows and keeps the choice in the static
 * BluetoothConfig.bindAddress, which other code can read. Each row's MAC is cut from its text, the
 * row is ticked when that MAC equals the stored address, and a click stores the MAC and redraws
 * the list so the tick moves.
 */
package com.solrelix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solrelix.bluetooth.BluetoothConfig;

import java.util.List;

/**
 * 搜索到的地锁列表，每行为 "LOCK.. mac:AA:BB:.."；点选一行即选中该地锁作为绑定对象
 */
public class SearchDevicesAdapter extends ArrayAdapter<String> {

    public SearchDevicesAdapter(Context context, List<String> devices) {
        super(context, android.R.layout.simple_list_item_single_choice, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        String item = getItem(position);
        // For example, "LOCK1 mac:AA:BB" gives "AA:BB"; an item without "mac:" makes indexOf
        // return -1, so the cut starts at index 3.
        final String mac = item.substring(item.indexOf("mac:") + 4);
        row.setChecked(mac.equals(BluetoothConfig.bindAddress));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothConfig.bindAddress = mac;
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
