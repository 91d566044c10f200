/*
 * Thin wrapper over one private SharedPreferences file chosen by name, with key constants for the
 * settings file. Writes use apply, so the value can be read at once while the disk write happens
 * in the background.
 */
package com.solrelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置：登录状态、登录手机号、操作确认开关等
 */
public class MySharePreferences {
	public static final String SP_SETTING = "setting";
	public static final String LOGIN_STATE = "login_state";
	public static final String USER_PHONE_NUM = "user_phone_num";
	public static final String CONFIRM_ACTION = "confirm_action";

	private SharedPreferences sp;

	public MySharePreferences(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as false here and as the empty string in getString, so use containsKey
	 * to tell an unset value from a stored default.
	 */
	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public String getString(String key) {
		return sp.getString(key, "");
	}

	public void setBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public boolean containsKey(String key) {
		return sp.contains(key);
	}
}
