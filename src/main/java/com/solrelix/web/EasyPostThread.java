/*
 * Runnable that posts form fields through EasyPost and reports the result to a Handler. The
 * message's what holds an EasyConfig code.
 */
package com.solrelix.web;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrelix.utils.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class EasyPostThread implements Runnable{
	
	private String url;
	private HashMap<String,String> map;
	private EasyPost mPost = new EasyPost();
	private Handler mHandler;
	
	public EasyPostThread(Handler hand, String url,HashMap<String,String> map) {
		mHandler = hand;
		this.url = url;
		this.map = map;
	}
	@Override
	public void run() {
		MyLog.e("EasyPark", "EasyPostThread " + this.url);
		Message msg = mHandler.obtainMessage();
		try {
			String mRet = mPost.doPost(this.url,this.map);
			msg.what = EasyConfig.WEB_200;
			// Unlike EasyGetThread, obj carries the body with no type prefix, and it stays null on
			// failure.
			msg.obj = mRet;
			Log.e("Easy_Park", "post Success");
		} catch (UnsupportedEncodingException e) {
			msg.what = EasyConfig.WEB_ENCODING;
		} catch (ClientProtocolException e) {
			msg.what = EasyConfig.WEB_404;
		} catch (IOException e) {
			msg.what = EasyConfig.WEB_100;
		}
		
		mHandler.sendMessage(msg);
	}
}
