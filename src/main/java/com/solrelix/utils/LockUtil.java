/*
 * Builds hex command frames for a parking-lock device as uppercase hex strings. getComand writes
 * the fixed header "48593C", then a body for the command type, then a checksum over that body.
 * numTo3Hex encodes the phone number inside the body, and checkSum produces the final two hex
 * characters.
 */
package com.solrelix.utils;

public class LockUtil {
	/**
	 * 获得指定类型指令内容
	 * @param phoneNum 手机号
	 * @param ct 根据指令类型来封装指令报文内容
	 * @return 需要发送的指令报文内容
	 */
	public String getComand(String phoneNum,CommandType ct){
		StringBuilder sb = new StringBuilder() ;
		sb.append("48593C") ; //包头48593C
		// Only the seven request types have cases; any reply type returns the bare header with no
		// body or checksum.
		switch(ct){
		case BIND:
			//含义为绑定操作。
			sb.append("0EAA"+numTo3Hex(phoneNum)+"55");
			//0x55固定字节
			sb.append(checkSum(sb.substring(6)));
			break;
		case UNBIND:
			//含义为解绑操作
			sb.append("0E0658"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		case REQUEST_COMMAND:
			//含义为请求命令。
			sb.append("0E0643"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		case POWER:
			//含义为供电电压。
			sb.append("0E0650"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		case UP:
			//含义为升起。
			sb.append("0E0631"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		case DOWN:
			//含义为下降。
			sb.append("0E0630"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		case SHENG_JIANG_STATE:
			//含义为升降状态。
			sb.append("0E0653"+numTo3Hex(phoneNum));
			sb.append(checkSum(sb.substring(6)));
			break;
		}
		return sb.toString();
	}
	
	/**
	 * 校验和的计算
	 * @param str 需要计算校验和的指令报文内容
	 * @return 校验和
	 */
	public String checkSum(String str) {
		byte[] btCmd = new byte[str.length()/2] ;
		byte btChkSum =0 ;
		StringBuilder sb = new StringBuilder() ;
		
		for(int i=0;i< str.length()/2;i++ ){
			// Each pair of uppercase hex characters becomes one byte. An odd trailing character is
			// ignored, and lowercase letters are not recognised.
			btCmd[i] =(byte) (((byte)"0123456789ABCDEF".indexOf(str.charAt(i*2)))<<4 |((byte)"0123456789ABCDEF".indexOf(str.charAt(i*2+1))));
		}
		for(int i=0;i< btCmd.length;i++){
			// XOR of all body bytes. For body "0E063031": 0E^06=08, ^30=38, ^31=09, giving "09".
			// Empty input gives "00".
			btChkSum = (byte) (btCmd[i] ^ btChkSum) ;	
		}
		// The mask keeps the high nibble correct even when the signed byte is negative.
		sb.append("0123456789ABCDEF".charAt(btChkSum>>4 & 0x000F));
		sb.append("0123456789ABCDEF".charAt(btChkSum & 0x000F));
		
		return sb.toString() ;
	}
	
	/**
	 * 将数字转换为3/H格式
	 * @param num 数字
	 * @return 3/H格式
	 */
	public String numTo3Hex(String num) {
		StringBuilder sb = new StringBuilder() ;
		for(int i = 0 ; i < num.length() ; i++) {
			// Prefixing each digit with '3' gives its ASCII code in hex, so "13" becomes "3133".
			sb.append('3');
			sb.append(num.charAt(i));
		}
		return sb.toString() ;
	}
}
