package com.solrelix.utils;

public enum CommandType {
	BIND, //绑定指令
	UNBIND, //解绑指令
	REQUEST_COMMAND, //请求数据指令
	UP, //升起车位锁指令
	DOWN, //降下车位锁指令
	POWER, //查询蓝牙模块供电电压指令
	SHENG_JIANG_STATE, //查询升降器电机状态指令
	
	RE_BIND_Y, //绑定指令正确应答
	RE_BIND_N, //绑定指令错误应答
	RE_UNBIND_Y, //解绑指令正确应答
	RE_UNBIND_N, //解绑指令错误应答
	RE_REQUEST_COMMAND_Y, //请求数据指令正确应答
	RE_REQUEST_COMMAND_N, //请求数据指令错误应答
	RE_UP_Y, //升起车位锁指令正确应答
	RE_UP_N, //升起车位锁指令错误应答
	RE_DOWN_Y, //降下车位锁指令正确应答
	RE_DOWN_N, //降下车位锁指令错误应答
	RE_POWER, //查询蓝牙模块供电电压指令应答
	RE_SHENG_JIANG_STATE_Y, //查询升降器电机状态指令应答正确（数据记录为压敏位是否有车和锁状态）
	RE_SHENG_JIANG_STATE_N //查询升降器电机状态指令应答错误（数据记录为电机工作状态）
}
