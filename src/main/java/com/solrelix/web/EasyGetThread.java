/*
 * Runnable that performs an EasyGet request off the UI thread and posts the outcome to a Handler.
 * The message's what holds an EasyConfig code.
 */
package com.solrelix.web;

import android.os.Handler;
import android.os.Message;

import com.solrelix.utils.MyLog;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class EasyGetThread implements Runnable {
	private String url;
	private int type;
	private EasyGet mGet = new EasyGet();
	private Handler mHandler;
	
	public EasyGetThread(Handler hand, String url, int type) {
		mHandler = hand;
		this.url = url;
		this.type = type;
	}
	@Override
	public void run() {
		MyLog.e("EasyPark", "EasyGetThread " + this.url);
		Message msg = mHandler.obtainMessage();
		try {
			String mRet = mGet.doGet(this.url);
			msg.what = EasyConfig.WEB_200;
			// The type prefix lets one handler tell apart replies to different requests.
			msg.obj = type+"|"+mRet;
		} catch (ClientProtocolException e) {
			// Non-200 statuses also land here; on any failure obj stays null.
			msg.what = EasyConfig.WEB_404;
		} catch (IOException e) {
			msg.what = EasyConfig.WEB_100;
		}
		
		mHandler.sendMessage(msg);
	}
	public void setUrl(String url) {
		
		this.url = url;
	}
}
