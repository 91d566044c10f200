package com.solrelix.web;

public class EasyConfig {
	//网络连接返回码
	public static final int WEB_200 = 200; //数据已返回
	public static final int WEB_404 = 404; //页面未找到
	public static final int WEB_100 = 100; //自定义，未连接、超时等
	public static final int WEB_ENCODING = 1000;//自定义，编码
	
	//HTTP 连接地址（运行时可用系统属性 easypark.httpurl 指向其他服务器）
	public static final String HTTPURL = System.getProperty("easypark.httpurl", "http://lockserver.example/");
}
