/*
 * Holds one tb_bind row, with the shared users kept as an array split from a comma-joined string.
 */
package com.solrelix.database;

/**
 * 这是已绑定设备信息类
 */
public class BindDevices {
	public String deviceMac;
	public String deviceName;
	public String nickName;
	public String time;
	public String[] sharedUser;

	public BindDevices(String deviceMac, String deviceName, String nickName,
			String time, String sharedUser) {
		this.deviceMac = deviceMac;
		this.deviceName = deviceName;
		this.nickName = nickName;
		this.time = time;
		// sharedUser must be non-null, and split drops trailing empties: "a,b," gives ["a","b"].
		this.sharedUser = sharedUser.split(",");
	}

	public BindDevices() {
	}

	/**
	 * Rejoins the users and skips empty entries: ["a","","b"] becomes "a,b". An empty array gives
	 * "". Needs sharedUser set, which the no-argument constructor leaves null.
	 */
	public String getSharedUserString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < sharedUser.length; i++) {
			if (sharedUser[i].length() > 0) {
				stringBuilder.append(sharedUser[i]).append(",");
			}
		}
		if (stringBuilder.length() > 0) {
			stringBuilder.delete(stringBuilder.length() - 1, stringBuilder
					.length());
		}
		return stringBuilder.toString();
	}
}
