/*
 * Lists phone numbers from the device's contacts and from the SIM so that one can be picked and
 * returned to the caller. onCreate fills Contacts from both sources in turn and sorts the combined
 * list by name with a Chinese-locale collator. It then binds the list to the screen through a
 * SimpleAdapter. A tap puts the chosen number into the result Intent under "PhoneNum" with result
 * code 101 and closes the screen.
 */
package com.solrelix.sharedevice;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class ContactsActivity extends ListActivity {
	/**
	 * Each entry maps "contact_title" to the name and "contact_text" to the number; the adapter,
	 * the sort and the click handler all read these keys, so they must stay in step.
	 */
	public ArrayList<HashMap<String, Object>> Contacts = new ArrayList<HashMap<String, Object>>();
	public String backPhoneNum = null;

	// 联系人显示名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;

	// 电话号码
	private static final int PHONES_NUMBER_INDEX = 1;

	// 联系人头像
	private static final int PHONES_PHOTO_ID_INDEX = 2;

	// 联系人的ID
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	/**
	 * The index constants above are positions in this array, so reordering it means changing them
	 * too.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

	private SimpleAdapter listItemAdapter;
	private  ImageView backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_contacts);
		EasyParkApplication.getInstance().addActivity(this);
		backBtn=(ImageView) findViewById(R.id.left_back_iv);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 得到手机通讯录联系人信息
		getPhoneContacts();
		// 得到手机SIM卡联系人信息
		getPhoneContactsSIM();

		// Sorting after both loads merges phone and SIM entries into one order; String.valueOf
		// turns a missing name into the text "null" instead of failing.
		Collections.sort(Contacts, new Comparator<HashMap<String, Object>>() {
			Collator cmp = Collator.getInstance(Locale.CHINA);

			@Override
			public int compare(HashMap<String, Object> lhs,
					HashMap<String, Object> rhs) {
				return cmp.compare(String.valueOf(lhs.get("contact_title")),
						String.valueOf(rhs.get("contact_title")));
			}

		});

		
		listItemAdapter = new SimpleAdapter(this, Contacts,// 数据源
				R.layout.item_contacts, new String[] { "contact_title",
						"contact_text" }, new int[] { R.id.contact_title,
						R.id.contact_text });
		getListView().setAdapter(listItemAdapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	  	Log.e("Easy_Park","you click user position"+position);
	  	// The position indexes Contacts directly because the adapter shows that list in the same
	  	// order, so row n is entry n.
	  	backPhoneNum = (String) Contacts.get(position).get("contact_text");
        Bundle bundle = new Bundle();    
        bundle.putString("PhoneNum", backPhoneNum);    
        Intent intent=new Intent();  
        intent.putExtras(bundle);
        // The caller matches on 101 to know a number was chosen; leaving by back finishes without
        // setting a result.
        setResult(101,intent);  
        finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 ) {
        	finish();  //关闭当前页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 得到手机通讯录联系人信息
	public void getPhoneContacts() {

		ContentResolver resolver = this.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);

		// A null cursor adds nothing, and the list stays as it was.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到手机号码
				String phoneNumber = phoneCursor
						.getString(PHONES_NUMBER_INDEX);
				// 当手机号码为空或者为空字段 跳过当前循环
				phoneNumber = phoneNumber.replace(" ", "");
				if (TextUtils.isEmpty(phoneNumber))
					continue;

				// 得到联系人名称
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);

				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("contact_title", contactName);
				map.put("contact_text", phoneNumber);
				Contacts.add(map);
			}

			phoneCursor.close();
		}
		
	}

	// 得到手机SIM卡联系人人信息
	public void getPhoneContactsSIM() {
		ContentResolver resolver = this.getContentResolver();

		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		// Only name and number are requested here, which keeps them at positions 0 and 1 so the
		// same index constants still apply.
		Cursor phoneCursor = resolver.query(uri, new String[] {
				Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);

		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

			// 得到手机号码
			String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
			// 当手机号码为空或者为空字段 跳过当前循环
			phoneNumber = phoneNumber.replace(" ", "");
			if (TextUtils.isEmpty(phoneNumber))
				continue;

			// 得到联系人名称
			String contactName = phoneCursor
					.getString(PHONES_DISPLAY_NAME_INDEX);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("contact_title", contactName);
			map.put("contact_text", phoneNumber);
			Contacts.add(map);

		}

		phoneCursor.close();
		}
	}


}
