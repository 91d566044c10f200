/*
 * Shows the phone numbers in a Device's shared-user array as rows and lets the user ask to remove
 * one. Each row gets a ViewHolder when it is first inflated, and its listeners are wired then. A
 * long press shows the row's delete view and a plain tap hides it. Tapping the delete view builds
 * a request URL from that row's number and the device MAC, hands it to the shared EasyGetThread
 * and submits the thread to ThreadPoolUtil. The number sent is kept in delShareUser for callers to
 * read back through getDelShareUser.
 */
package com.solrelix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrelix.database.Device;
import com.solrelix.easypark.R;
import com.solrelix.utils.ThreadPoolUtil;
import com.solrelix.web.EasyConfig;
import com.solrelix.web.EasyGetThread;

public class ShareUserListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private Device device;
    /**
     * A single request object shared by all rows; each delete tap overwrites its URL and submits
     * the same instance again.
     */
    private EasyGetThread thread;
    /**
     * Number from the most recent delete tap, or null before the first one.
     */
    private String delShareUser;

    public ShareUserListAdapter(Context context, Device device, EasyGetThread thread) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.device = device;
        this.thread = thread;
    }

    @Override
    public int getCount() {
        // Reads device.getSharedUser() on every call instead of caching it, so the row count
        // follows whatever array the device returns at that moment.
        return device.getSharedUser().length;
    }

    @Override
    public Object getItem(int position) {
        return device.getSharedUser()[position];
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so ids shift when an earlier entry disappears from the
        // array.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_share_user, null);
            holder = new ViewHolder();
            holder.shareUserPhone = (TextView) convertView.findViewById(R.id.share_user_phone);
            holder.delShareUser = (TextView) convertView.findViewById(R.id.del_share_user);
            holder.itemShareUser = (LinearLayout) convertView.findViewById(R.id.item_share_user);

            // These listeners are attached only when a row is inflated and read holder.position
            // when they fire rather than capturing the position argument, so they rely on position
            // being reassigned for reused rows further down.
            holder.itemShareUser.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    holder.delShareUser.setVisibility(View.VISIBLE);
                    // Returning true consumes the long press, so the click listener below does not
                    // also fire and immediately hide the delete view again.
                    return true;
                }
            });


            holder.itemShareUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.delShareUser.setVisibility(View.GONE);
                }
            });

            holder.delShareUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("ShareUserListAdapter", "删除当前设备");

                    // The number and MAC are appended to EasyConfig.HTTPURL exactly as the device
                    // returns them, as the telephone and lockmac query parameters.
                    String url = EasyConfig.HTTPURL + "basic/web/index.php?r=api/delbang&telephone=" +
                            device.getSharedUser()[holder.position] +
                            "&lockmac=" +
                            device.getDeviceMac();
                    thread.setUrl(url);
                    ThreadPoolUtil.execute(thread);
                    // Recorded after the thread is submitted. The adapter does not remove the
                    // entry from the device's array itself.
                    delShareUser = device.getSharedUser()[holder.position];
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows must act on the user they currently show
        holder.position = position;
        holder.shareUserPhone.setText(device.getSharedUser()[position]);
        return convertView;
    }

    /**
     * Holds one row's views plus the index that row currently shows; it is stored as the row's tag
     * so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView shareUserPhone;
        TextView delShareUser;
        LinearLayout itemShareUser;
        int position;
    }

    /**
     * Returns the number from the latest delete tap, or null if none has happened.
     */
    public String getDelShareUser() {
        return delShareUser;
    }
}
