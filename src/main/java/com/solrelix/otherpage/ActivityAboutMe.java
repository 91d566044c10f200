/*
 * Static about page that sets its title text, registers with the application's activity list and
 * closes itself when the back arrow is tapped.
 */
package com.solrelix.otherpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;

public class ActivityAboutMe extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_me);
		EasyParkApplication.getInstance().addActivity(this);
		((TextView) findViewById(R.id.title_bar)).setText("关于我们");
		findViewById(R.id.left_back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
