/*
 * Splash screen that fades in the welcome image and, when the fade ends, checks for Bluetooth LE,
 * stores the adapter in BluetoothConfig and asks the user to turn Bluetooth on if it is off.
 * Either way it then goes on to dispatcher, which opens the main screen if the saved login state
 * is true and the login screen otherwise, finishing itself so the splash is not left on the back
 * stack.
 */
package com.solrelix.easypark;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrelix.bluetooth.BluetoothConfig;
import com.solrelix.login.HomeloginActivity;
import com.solrelix.utils.MyLog;
import com.solrelix.utils.MySharePreferences;

public class ActivityWelcome extends Activity{
	private ImageView imgWel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		EasyParkApplication.getInstance().addActivity(this);
		
		imgWel=(ImageView) this.findViewById(R.id.img_welcome);

		setAnim();
	}

	public void setAnim() {
		Animation alpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without Bluetooth LE the screen closes here and never reaches dispatcher.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Toast.makeText(ActivityWelcome.this, "该设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		        	finish();
		        	return;
		        }
				
		        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		        // Stored in a static field so other Bluetooth code can reach the adapter.
		        BluetoothConfig.bluetoothAdapter = bluetoothManager.getAdapter();
		        
		        // No adapter ends the process.
		        if (BluetoothConfig.bluetoothAdapter == null) {
		        	MyLog.e("EasyPark", "ActivityWelcome:setAnim");
		            System.exit(0);
		        }
		        
		        if(!BluetoothConfig.bluetoothAdapter.isEnabled()){
		        	Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        	enabler.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);//300为时间，单位s
		        	// Request 100 is handled in onActivityResult.
		        	startActivityForResult(enabler, 100);
		        	MyLog.e("EasyPark", "ActivityWelcome:bluetooth on");
		        } else {
		        	dispatcher();
		        }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		imgWel.startAnimation(alpha);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 100:
				// Enabling and refusing both continue to dispatcher, so declining Bluetooth does
				// not block startup; other result codes do nothing.
				switch (resultCode) {
					case Activity.RESULT_OK:
						dispatcher();
						break;
					case Activity.RESULT_CANCELED:
						dispatcher();
						break;
				}
				break;
			default:
				break;
		}
	}

	public void dispatcher(){
		MySharePreferences msp = new MySharePreferences(this, MySharePreferences.SP_SETTING);
		// Read from the SP_SETTING preferences.
		boolean login = msp.getBoolean(MySharePreferences.LOGIN_STATE);
		if (login){
			Intent intent = new Intent();
			intent.setClass(ActivityWelcome.this, ActivityMain.class);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent();
			intent.setClass(ActivityWelcome.this, HomeloginActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
