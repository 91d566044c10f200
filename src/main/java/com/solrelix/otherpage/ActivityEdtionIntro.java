/*
 * Shows a web page from the app's server inside a WebView, under a title bar with a back button.
 * onCreate registers the activity with the application and wires the views through findView, which
 * also starts the page load. It then sets the title. The back key first walks the WebView's
 * history and closes the screen only when there is no page left to return to.
 */
package com.solrelix.otherpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelix.easypark.EasyParkApplication;
import com.solrelix.easypark.R;
import com.solrelix.web.EasyConfig;

public class ActivityEdtionIntro  extends Activity{
	
	private ImageView backBtn;
	private TextView pageTitle;
	private WebView mWebView;
	/**
	 * Built from the server base address, so the page follows whatever host EasyConfig.HTTPURL
	 * points to.
	 */
	private String url = EasyConfig.HTTPURL + "basic/download/version.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_edtion_introduce);
		EasyParkApplication.getInstance().addActivity(this);
		findView();
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pageTitle.setText("版本介绍");
	}
	
	private void findView(){
		pageTitle = (TextView) findViewById(R.id.title_bar);
		backBtn = (ImageView) findViewById(R.id.left_back_iv);
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.loadUrl(url);
		mWebView.getSettings().setSupportZoom(true); 
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Loading the URL in the same view and returning true keeps followed links inside this
		// WebView instead of handing them to another app.
		mWebView.setWebViewClient(new WebViewClient()
		{
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                view.loadUrl(url);  // 在当前WebView内打开链接
		                return true;
		        }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
        	mWebView.goBack();  //goBack()表示返回WebView的上一页面
            return true;
        }else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 ) {
        	finish();  //关闭当前页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
