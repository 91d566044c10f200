/*
 * Holds one tb_authorized row as public strings: MAC, device name, nickname, authorization number
 * and time.
 */
package com.solrelix.database;

/**
 * 这是已被授权设备信息类
 */
public class AuthorizedDevices {
	public String deviceMac;
	public String deviceName;
	public String nickName;
	public String authorizedNum;//授权码
	public String time;

	/**
	 * Takes authorizedNum first, unlike the column order the inserts use.
	 */
	public AuthorizedDevices(String authorizedNum, String deviceMac, String
			deviceName, String nickName, String time) {
		this.authorizedNum = authorizedNum;
		this.deviceMac = deviceMac;
		this.deviceName = deviceName;
		this.nickName = nickName;
		this.time = time;
	}

	public AuthorizedDevices() {
	}
}
