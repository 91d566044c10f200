/*
 * Shows the messages screen, setting its title and wiring the back arrow to close it.
 */
package com.solrelix.easypark;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityMessage extends AppCompatActivity {
    private TextView titleBar;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        EasyParkApplication.getInstance().addActivity(this);

        // Views must be looked up here before the title and back listener are set below.
        findView();

        titleBar.setText("我的消息");

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void findView(){
        backBtn = (ImageView) findViewById(R.id.left_back_iv);
        titleBar = (TextView) findViewById(R.id.title_bar);
    }
}
