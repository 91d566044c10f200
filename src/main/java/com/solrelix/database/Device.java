/*
 * Serializable record for one device: its id, MAC, name, nickname, authorization number, ownership
 * flag, battery level and list of shared users. Fields are public and also exposed through plain
 * getters and setters. The shared-user array can also be read and written as one comma-joined
 * string.
 */
package com.solrelix.database;

import java.io.Serializable;

public class Device implements Serializable{

	public int deviceId;	
	public String deviceMac;
	public String deviceName;	
	public String deviceNickName;	
	public String authorizedNum;
	public String[] sharedUser;
	public int own;
	public float powerValue; // 电池电量
	
	public String getDeviceMac() {
		return deviceMac;
	}
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceNickName() {
		return deviceNickName;
	}
	public void setDeviceNickName(String deviceNickName) {
		this.deviceNickName = deviceNickName;
	}
	
	public int getOwn() {
		return own;
	}
	public void setOwn(int own) {
		this.own = own;
	}
	public float getPowerValue() {
		return powerValue;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public void setPowerValue(float powerValue) {
		this.powerValue = powerValue;
	}
	
	public String getAuthorizedNum() {
		return authorizedNum;
	}
	public void setAuthorizedNum(String authorizedNum) {
		this.authorizedNum = authorizedNum;
	}	
	public String[] getSharedUser() {
		return sharedUser;
	}
	public void setSharedUser(String[] sharedUser) {
		this.sharedUser = sharedUser;
	}
	
	
	/**
	 * Splits on commas, so "a,b" gives {"a","b"}. An empty string gives an empty array instead of
	 * the one-element {""} that split would return. A null argument throws a NullPointerException.
	 */
	public void setSharedUserString(String sharedUserString){
		if(sharedUserString.length() > 0){
			this.sharedUser = sharedUserString.split(",");
		}else{
			this.sharedUser = new String[0];
		}
	}
	
	/**
	 * Joins the non-empty entries with commas, so {"a","","b"} gives "a,b". This throws if
	 * sharedUser is still null because no setter has run.
	 */
	public String getSharedUserString() {
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < sharedUser.length; i ++){
			if(sharedUser[i].length() > 0) 
				result.append(sharedUser[i]).append(",");
		}
		// Removes the trailing comma the loop leaves behind. The check skips this when nothing was
		// appended, so an empty or all-blank array returns "".
		if(result.length() > 0)   result.delete(result.length() - 1,result.length());
		return result.toString();
	}
	
}
