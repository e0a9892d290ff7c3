/*
 * Defines the intent actions, extra keys and message codes that the screens use to talk to each
 * other over broadcasts, plus two helpers: sendSoft posts a code on the shared JW_ACTION_SOFT
 * channel, and register subscribes a receiver to that channel and to one screen-specific action.
 * Every message carries its code under JW_MSG_NAME and a result under JW_MSG_RESL. Receivers read
 * the code with MSG_DEFAULT as the fallback, so an intent without a code matches none of their
 * cases.
 */
package com.example.pinglundi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastMsg {
	//相关对应的属性值
    //////////////////////////////////////////////////////////////////////////////////////
	public static final String JW_ACTION_SOFT = "android.intent.action.SOFT_BROADCAST";
	public static final String JW_ACTION_SCREEN = "android.intent.action.SCREEN_BROADCAST";
	public static final String JW_ACTION_WEIXIN = "android.intent.action.WEIXIN_BROADCAST";
	public static final String JW_ACTION_COMM = "android.intent.action.COMM_BROADCAST";
	public static final String JW_ACTION_LOGIN = "android.intent.action.LOGIN_BROADCAST";
	public static final String JW_ACTION_USER = "android.intent.action.USER_BROADCAST";
	public static final String JW_ACTION_WRITE = "android.intent.action.WRITE_BROADCAST";
	public static final String JW_ACTION_CONF = "android.intent.action.CONF_BROADCAST";
	public static final String JW_ACTION_PSWD = "android.intent.action.PSWD_BROADCAST";
	public static final String JW_ACTION_WEB = "android.intent.action.WEB_BROADCAST";
	public static final String JW_ACTION_REBATE = "android.intent.action.REBATE_BROADCAST";
	public static final String JW_ACTION_BANK = "android.intent.action.BANK_BROADCAST";
	public static final String JW_ACTION_HOME = "android.intent.action.HOME_BROADCAST";
	public static final String JW_ACTION_TASK = "android.intent.action.TASK_BROADCAST";
	
	public static final String JW_MSG_NAME = "INTMSG";
	public static final String JW_MSG_RESL = "INTRES";
	
	/**
	 * The result sent with plain notifications; HomeActivity reads a result of 0 on MSG_SOCKRESULT
	 * as a failed request.
	 */
	public static final int RES_DEFAULT = 0;
	public static final int MSG_DEFAULT = 0x2710;
	//软件消息值定义
	public static final int MSG_MAINMENU = 0x2711;//10001调用主菜单
	public static final int MSG_SELEVIEW = 0x2712;//10002切换选择视图
	public static final int MSG_CODEBACK = 0x2713;//10003返回键
	public static final int MSG_BTNLEFT = 0x2714;//10004获取左按钮文本
	public static final int MSG_BTNRIGHT = 0x2715;//10005获取右按钮文本
	public static final int MSG_FLINGMSG = 0x2716;//10006在底线上抛信息
	public static final int MSG_LOADPROGRESS = 0x2717;//10007加载进度条
	public static final int MSG_SOCKRESULT = 0x2718;//10008各类短连接数据请求返回结果
	public static final int MSG_FLASHVALUE = 0x2719;//10009当前摇一摇代码的值
	public static final int MSG_TIMERBEG = 0x271a;//10010时间片开始报告
	public static final int MSG_TIMEREND = 0x271b;//10011时间片结束报告
	public static final int MSG_SCROLL = 0x271c;//10012页面滚指定场
	public static final int MSG_ERRHTML = 0x271d;//10013网页链接出现错误
	//长连接消息值定义
	public static final int MSG_FILEUP = 0x4e20;//20000文件上传值
	public static final int MSG_FILEUPBEG = 0x4e21;//20001开始上传
	public static final int MSG_FILEUPVAL = 0x4e22;//20002上传进行中
	public static final int MSG_FILEUPEND = 0x4e23;//20003上传结束
	
	public static final int MSG_FILEDOWN = 0x7530;//30000文件下载值
	public static final int MSG_FILEDOWNBEG = 0x7531;//30001开始下载
	public static final int MSG_FILEDOWNVAL = 0x7532;//30002下载进行中
	public static final int MSG_FILEDOWNEND = 0x7533;//30003下载结束

	//向MainActivity发出软件消息：菜单键10001、返回键10003等
	public static void sendSoft(Context context, int nMsg) {
		// Every soft message carries RES_DEFAULT as its result, so a receiver cannot tell a
		// sendSoft call from the activities' own back-key and menu broadcasts, which build the
		// same intent by hand.
		Intent myIntent = new Intent(JW_ACTION_SOFT);
		myIntent.putExtra(JW_MSG_NAME, nMsg);
		myIntent.putExtra(JW_MSG_RESL, RES_DEFAULT);
		context.sendBroadcast(myIntent);
	}

	//监听软件消息和界面自身的消息
	public static void register(Context context, BroadcastReceiver receiver, String strAction) {
		IntentFilter filter = new IntentFilter();
		// The shared action is always added, so each registered receiver gets both the app-wide
		// soft messages and its own action, and it must check getAction to tell them apart.
		filter.addAction(JW_ACTION_SOFT);
		filter.addAction(strAction);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//13.0及以上版本，仅接收本应用广播
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before Android 13 the two-argument form is used, because the RECEIVER_NOT_EXPORTED
			// constant only exists from API 33.
			context.registerReceiver(receiver, filter);
		}
	}
}
