/*
 * Keeps one TCP session to a command server and exchanges JSON commands over it as GBK text, one
 * command per CRLF-terminated line. Public request methods build a command envelope and pass it to
 * appendCommand, which puts it in a shared send buffer. SendThread writes that buffer and adds
 * heartbeats. RecvThread connects, logs in or registers, and appends raw text to a receive buffer;
 * AnalyThread cuts that text into lines, parses each one and dispatches it by its cmd code. Each
 * reply handler posts a Message to the Handler given at login, with what set to the command code,
 * arg1 to rst and obj to the val text, and some handlers also refresh the cached tasks, accounts
 * and user that the getters read. Requests left unanswered for 30 seconds are replayed to the same
 * handlers with rst 987654321; userLogin or register must run first to set the server, the handler
 * and the threads, and userLogout stops them.
 */
package com.example.sock;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.example.pinglundi.BroadcastMsg;

/**
 * All state is per instance; the three worker threads are inner classes that read and write these
 * fields, so one instance serves one session at a time.
 */
public class SockThread
{
	private static final String TAG = "SockThread";
	
	/**
	 * Command codes travel in the cmd field in both directions; AnalyCommand picks a reply handler
	 * by this code, and the handler passes the same code on as Message.what.
	 */
	public static final int CMD_USERBEAT=1;			//心跳
	public static final int CMD_USERLOGIN=2;		//登录
	public static final int CMD_USERINFO=3;			//用户信息
	public static final int CMD_GETTASKLIST=4;		//获取任务列表
	public static final int CMD_UPDATETASK=5;		//刷新任务简介
	public static final int CMD_DELETETASK=6;		//删除任务
	public static final int CMD_SAVECOMM=7;			//保存提交
	public static final int CMD_EDITCOMM=8;			//编辑提交
	public static final int CMD_GETCOMM=9;			//获取提交
	public static final int CMD_GETEXCHANGE=10;		//查询兑换
	public static final int CMD_GETCOMMLIST=11;		//获取提交列表
	public static final int CMD_DELECOMM=12;		//清除提交
	public static final int CMD_GETUSERINFO=13;		//更新用户信息
	public static final int CMD_UPDATEPSWD=14;		//更新用户密码
	public static final int CMD_GETPENALTY=15;		//获取用户处罚
	public static final int CMD_BLACKTASK=16;		//黑名单用户
	public static final int CMD_BLACKCOMM=17;		//黑名单用户
	public static final int CMD_SUCCCOMM=18;		//成功提交
	public static final int CMD_GETEXCHTIME=19;		//查询提现时间
	public static final int CMD_REPORTINFO=20;		//上报信息
	public static final int CMD_GETBACKLIST=21;		//获取提醒列表
	public static final int CMD_GETBOSSINFO=22;		//获取老板信息
	public static final int CMD_GETBOSSUSER=23;		//获取老板团队
	public static final int CMD_GETBOSSREBATE=24;	//获取股东分红
	public static final int CMD_GETBOSSEXCH=25;		//获取提现
	/**
	 * Codes 26 to 32 have no case in AnalyCommand, so replies carrying them reach only the default
	 * branch and are logged.
	 */
	public static final int CMD_GETEXTRAINFO=26;	//获取用户信息	
	public static final int CMD_GETEXTRALIST=27;	//获取人员列表
	public static final int CMD_ADDEXTRAUSER=28;	//增加人员
	public static final int CMD_DELEXTRAUSER=29;	//删除人员
	public static final int CMD_GETEXTRARECORD=30;	//获取活动记录
	public static final int CMD_GETEXTRAEXCH=31;	//获取提现信息
	public static final int CMD_SENDEXTRADATA=32;	//提交活动接口
	
	public static final int CMD_USERREGISTER=33;	//用户注册
	public static final int CMD_QUERYLEVEL=34;		//用户查询下级
	public static final int CMD_QUERYCASH=35;		//查询佣金
	/**
	 * Code 36 has neither a dispatch case nor a request method in this class.
	 */
	public static final int CMD_SETEXTRAUSER=36;	//设置操作人
	
	public static final int CMD_GETWIXIINFO=37;		//获取微信信息
	public static final int CMD_GETWIXIUSER=38;		//获取微信用户
	public static final int CMD_ADDWIXIUSER=39;		//添加微信用户
	public static final int CMD_DELWIXIUSER=40;		//删除微信用户
	
	public static final int CMD_GETWIXIEXCH=41;		//获取微信兑换
	public static final int CMD_GETWIXILIST=42;		//获取微信列表
	public static final int CMD_UPDATEWIXI=43;		//刷新任务简介
	public static final int CMD_DELETEWIXI=44;		//删除任务
	public static final int CMD_SAVEVOTE=45;		//保存投票信息
	public static final int CMD_EDITVOTE=46;		//修改投票信息
	public static final int CMD_DELEVOTE=47;		//删除投票信息
	
	public static final int CMD_SAVESCREEN=48;		//保存筛选条件
	public static final int CMD_EDITSCREEN=49;		//修改筛选条件
	public static final int CMD_DELESCREEN=50;		//删除筛选条件
	
	public static final int CMD_GETVOTELIST=51;		//获取投票列表
	public static final int CMD_GETVTBACKLIST=52;	//获取投票反馈
	public static final int CMD_BLACKWIXI=53;		//微信黑名单操作
	public static final int CMD_BLACKVOTE=54;		//投票黑名单操作
	public static final int CMD_SUCCVOTE=55;		//投票成功操作
	public static final int CMD_APPLYVOTE=56;		//申请阅读
	
	public static final int CMD_USERPHONE=57;		//推送手机
	public static final int CMD_WEIXINCASH=58;		//请求提现
	
	/**
	 * Sent as the ver field of every outgoing command.
	 */
	public static final int INT_AD_VERSON=37;
	
	
	/**
	 * Raw text from RecvThread waits here until AnalyThread finds a CRLF; both threads lock on
	 * this builder itself.
	 */
	private StringBuilder recvBuff = new StringBuilder(5*1024);
	/**
	 * Queued outgoing lines, each a JSON command followed by CRLF; its monitor also guards
	 * mapCmdInfo, so queueing a command and recording it for timeout tracking happen in one locked
	 * step.
	 */
	private StringBuilder sendBuff = new StringBuilder(5*1024);
	
	/**
	 * Requests that are queued or sent but not yet answered, keyed by seq. It is a plain HashMap,
	 * so every access goes through the sendBuff lock. A reply with the same seq removes the entry,
	 * and an entry older than 30 s is removed and replayed as a timeout.
	 */
	private Map<Integer, SockCmdInfo> mapCmdInfo = new HashMap<Integer, SockCmdInfo>();
	/**
	 * Task cache keyed by taskid. The analysis thread writes it while UI callers read it through
	 * getTaskView and getTaskDetail, which is why it is a concurrent map.
	 */
	private Map<Integer, JSONObject> mapTaskView = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * Weixin task cache keyed by taskid, filled by onGetWixiList and changed by onUpdateWixi and
	 * onDeleteWixi.
	 */
	private Map<Integer, JSONObject> mapWeixinView = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * Accounts keyed by their wixiacco string; a later object with the same key replaces the
	 * earlier one.
	 */
	private Map<String, JSONObject> mapWeixinAcco = new ConcurrentHashMap<String, JSONObject>();
	
	/**
	 * Time of the last socket write or of the last successful login; SendThread queues a heartbeat
	 * once 10 s pass without either.
	 */
	private long lBeat=System.currentTimeMillis();
	private String strServerIp="";
	private int nServerPort=0;
	/**
	 * When both account and password are non-empty, RecvThread sends a login after connecting;
	 * otherwise it sends a registration built from the strReg fields.
	 */
	private String strAccount="";
	private String strPassword="";
	private String strDownUrl="";
	
	private String strRegAcco="";
	private String strRegPswd="";
	private String strRegNick="";
	private String strRegMobile="";
	private String strBossAcco="";
	
	/**
	 * Device id placed at the front of the inf text sent with each login.
	 */
	private String strAndroid="";
	
	/**
	 * Latest user object from a successful login or user-info reply; null until the first one
	 * arrives.
	 */
	private JSONObject jsnUser=null;
	/**
	 * Set from the wxn field of a login reply or from any CMD_GETWIXIINFO reply.
	 */
	private JSONObject jsnWixi=null;
	/**
	 * Sent unchanged as the usr field of every login.
	 */
	private JSONArray jsnUserAcco=null;
	
	/**
	 * Sent as uid on every command; it stays 0 until a login succeeds.
	 */
	private int nUserId=0;
	private int nWebPerm=0;
	private int nCshPerm=0;
	
	/**
	 * Set by userLogout, or by RecvThread when a connection fails before any login has succeeded;
	 * all three worker loops end once they see it.
	 */
	private volatile boolean bExit=false;
	/**
	 * True only while a socket is connected. Every request method queues nothing and returns 0
	 * while it is false.
	 */
	private volatile boolean bConn=false;
	/**
	 * It also tells onSendLogin whether a login is a silent re-login, and it is sent as arg2 of
	 * MSG_SOCKRESULT.
	 */
	private volatile boolean bAuto=false; //登录成功后断线自动重连
	/**
	 * Gates heartbeats; only a successful login reply sets it to true.
	 */
	private volatile boolean bLogin=false;
	private Socket client = null;
	
	/**
	 * Receives every result Message. userLogin sets it before the threads start, so replies always
	 * have a target.
	 */
	private Handler hndServer=null;
	private RecvThread thRecv=null;
	private SendThread thSend=null;
	private AnalyThread thAnaly=null;
	
	/**
	 * Returns the object held in the field, which is null before the first successful reply; later
	 * replies assign a new object rather than changing this one.
	 */
	public JSONObject getUser()
	{
		return this.jsnUser;
	}
   
	 public JSONObject getWixi()
	 {
	     return this.jsnWixi;
	 }
	
	/**
	 * Empty until a login reply carries a top-level url field.
	 */
	public String getDownUrl()
	{
		return this.strDownUrl;
	}
	
	/**
	 * Stays 0 until a successful login reply includes webperm; if a later reply omits it, the last
	 * value is kept.
	 */
	public int getWebPerm()
	{
		return this.nWebPerm;
	}
	
	public int getCshPerm()
	{
		return this.nCshPerm;
	}
	
	/**
	 * Builds a new array from the cached task objects on every call; the order follows the map's
	 * iteration and is not sorted by taskid.
	 */
	public JSONArray getTaskView()
	{
		JSONArray jsnVal = new JSONArray();
        for(Map.Entry<Integer, JSONObject> jsnEntry:mapTaskView.entrySet())
        {
        	jsnVal.put(jsnEntry.getValue());
        }
		return jsnVal;
	}
	
	/**
	 * Returns an empty object rather than null when the id is not cached; otherwise it returns the
	 * cached object itself.
	 */
	public JSONObject getTaskDetail(int nTaskId)
	{
		JSONObject jsnVal=new JSONObject();
		
		if(mapTaskView.containsKey(nTaskId))
		{
			jsnVal=mapTaskView.get(nTaskId);
		}
		return jsnVal;
	}
	
	
	
	
	public JSONArray getWeixinView()
    {
        JSONArray jsnVal = new JSONArray();
        for(Map.Entry<Integer, JSONObject> jsnEntry:mapWeixinView.entrySet())
        {
            jsnVal.put(jsnEntry.getValue());
        }
        return jsnVal;
    }
    
    public JSONObject getWeixinDetail(int nTaskId)
    {
        JSONObject jsnVal=new JSONObject();
        
        if(mapWeixinView.containsKey(nTaskId))
        {
            jsnVal=mapWeixinView.get(nTaskId);
        }
        return jsnVal;
    }
    
    /**
     * Holds one entry per distinct wixiacco, so the array never has two objects for the same
     * account.
     */
    public JSONArray getWeixinUser()
    {
        JSONArray jsnVal = new JSONArray();
        for(Map.Entry<String, JSONObject> jsnEntry:mapWeixinAcco.entrySet())
        {
            jsnVal.put(jsnEntry.getValue());
        }
        return jsnVal;
    }
	
	/**
	 * Hashes the UTF-8 bytes of the text and returns 32 uppercase hex digits, two for each of the
	 * 16 digest bytes.
	 */
	private String getMD5Str(String str) 
	{
	    MessageDigest messageDigest = null;

	    try 
	    {
	        messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.reset();
	        messageDigest.update(str.getBytes("UTF-8"));
	    }
	    catch (NoSuchAlgorithmException e) 
	    {
	        System.out.println("NoSuchAlgorithmException caught!");
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	        e.printStackTrace();
	    }

	    byte[] byteArray = messageDigest.digest();

	    StringBuffer md5StrBuff = new StringBuffer();

	    // Each byte is masked to 0..255 and padded to two digits. For example, 0x0A gives "a",
	    // which is padded to "0a", while 0xFF gives "ff" as is.
	    for (int i = 0; i < byteArray.length; i++) 
	    {
	        if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
	            md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
	        else
	            md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
	    }

	    // Upper-casing turns the example "0a" into "0A"; both login and password change send this
	    // form.
	    return md5StrBuff.toString().toUpperCase();
	}
	
	/**
	 * Routes one parsed reply, or one replayed timed-out request, to its handler by cmd. Any
	 * exception, including a missing cmd field, is printed and dropped so the analysis thread
	 * keeps running.
	 */
	private void AnalyCommand(JSONObject jsnCmd)
	{
		try
		{
			switch(jsnCmd.getInt("cmd"))
			{
			case CMD_USERBEAT:	onSendBeat(jsnCmd);break;
			case CMD_USERLOGIN:	onSendLogin(jsnCmd);break;
			case CMD_USERINFO:	onUpdateUserInfo(jsnCmd);break;
			case CMD_GETTASKLIST:	onGetTaskList(jsnCmd);break;
			case CMD_UPDATETASK:	onUpdateTask(jsnCmd);break;
			case CMD_DELETETASK:	onDeleteTask(jsnCmd);break;
			case CMD_SAVECOMM:	onSaveComm(jsnCmd);break;
			case CMD_EDITCOMM:	onEditComm(jsnCmd);break;
			case CMD_GETCOMM:	onGetComm(jsnCmd);break;
			case CMD_GETEXCHANGE:	onGetExchange(jsnCmd);break;
			case CMD_GETCOMMLIST:	onGetCommList(jsnCmd);break;
			case CMD_DELECOMM:	onDeleComm(jsnCmd);break;
			case CMD_GETUSERINFO:	onGetUserInfo(jsnCmd);break;
			case CMD_UPDATEPSWD:	onUpdatePswd(jsnCmd);break;
			case CMD_GETPENALTY:	onGetPenalty(jsnCmd);break;
			case CMD_BLACKTASK:	onBlackTask(jsnCmd);break;
			case CMD_BLACKCOMM:	onBlackComm(jsnCmd);break;
			case CMD_SUCCCOMM:	onSuccComm(jsnCmd);break;
			case CMD_GETEXCHTIME:	onGetExchTime(jsnCmd);break;
			case CMD_REPORTINFO:	onReportInfo(jsnCmd);break;
			case CMD_GETBACKLIST:	onGetBackList(jsnCmd);break;
			case CMD_GETBOSSINFO:	onGetBossInfo(jsnCmd);break;
			case CMD_GETBOSSUSER:	onGetBossUser(jsnCmd);break;
			case CMD_GETBOSSREBATE:	onGetBossRebate(jsnCmd);break;
			case CMD_GETBOSSEXCH:	onGetBossExch(jsnCmd);break;
			
			case CMD_USERREGISTER:	onUserRegister(jsnCmd);break;
			case CMD_QUERYLEVEL:	onQueryLevel(jsnCmd);break;
			case CMD_QUERYCASH:	onQueryCash(jsnCmd);break;
			
			case CMD_GETWIXIINFO:	onGetWixiInfo(jsnCmd);break;
			case CMD_GETWIXIUSER:	onGetWixiUser(jsnCmd);break;
			case CMD_ADDWIXIUSER:	onAddWixiUser(jsnCmd);break;			
			case CMD_DELWIXIUSER:	onDelWixinUser(jsnCmd);break;
			case CMD_GETWIXIEXCH:	onGetWixiExch(jsnCmd);break;
			case CMD_GETWIXILIST:	onGetWixiList(jsnCmd);break;
			
			case CMD_UPDATEWIXI:	onUpdateWixi(jsnCmd);break;
			case CMD_DELETEWIXI:	onDeleteWixi(jsnCmd);break;
			case CMD_SAVEVOTE:	onSaveVote(jsnCmd);break;
			case CMD_EDITVOTE:	onEditVote(jsnCmd);break;
			case CMD_DELEVOTE:	onDeleVote(jsnCmd);break;
			case CMD_SAVESCREEN:	onSaveScreen(jsnCmd);break;
			case CMD_EDITSCREEN:	onEditScreen(jsnCmd);break;
			case CMD_DELESCREEN:	onDeleScreen(jsnCmd);break;
			case CMD_GETVOTELIST:	onGetVoteList(jsnCmd);break;
			case CMD_GETVTBACKLIST:	onGetVtBackList(jsnCmd);break;
			case CMD_BLACKWIXI:	onBlackWixi(jsnCmd);break;
			case CMD_BLACKVOTE:	onBlackVote(jsnCmd);break;
			case CMD_SUCCVOTE:	onSuccVote(jsnCmd);break;
			case CMD_APPLYVOTE:	onApplyVote(jsnCmd);break;
			case CMD_USERPHONE:	onUserPhone(jsnCmd);break;
			case CMD_WEIXINCASH:	onWeixinCash(jsnCmd);break;
			// Unknown codes, including 26 to 32 and 36, end up here and are only logged.
			default:
				Log.e(TAG, "数据有误:"+jsnCmd.toString());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Heartbeat replies and heartbeat timeouts need no action; the analysis thread still removes
	 * the reply's seq from mapCmdInfo.
	 */
	private void onSendBeat(JSONObject jsnCmd)
	{
		
	}
	
	private void onSendLogin(JSONObject jsnCmd)
	{
		try
		{
			// Handlers act only on commands that carry rst, and both server replies and replayed
			// timeouts have it.
			if(jsnCmd.has("rst"))
			{
				// Read before the success branch sets bAuto, so the later check knows whether an
				// earlier login in this session had already succeeded.
				boolean bOldAuto = bAuto;
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				// url and wxn are read from the top level of the command, not from val, and are
				// stored whatever the result is.
				if(jsnCmd.has("url")) this.strDownUrl = jsnCmd.getString("url");
				if(jsnCmd.has("wxn")) this.jsnWixi = jsnCmd.getJSONObject("wxn");
				// rst 1 is the only value treated as success here.
				if(1==jsnCmd.getInt("rst"))
				{
					nUserId = jsnVal.getInt("userid");
					if(jsnVal.has("webperm")) nWebPerm = jsnVal.getInt("webperm");
					if(jsnVal.has("cshperm")) nCshPerm = jsnVal.getInt("cshperm");
					jsnUser = jsnVal;
				        // Resetting lBeat delays the first heartbeat until 10 s after login.
				        lBeat = System.currentTimeMillis();
				        bLogin=true;
				        // From this point a dropped connection is retried instead of ending the
				        // session.
				        bAuto=true;
				        
				        // On success the UI receives the user object twice: first as a
				        // CMD_GETUSERINFO message here, then as the CMD_USERLOGIN message below
				        // unless this is a silent re-login.
				        Message hndMsg = Message.obtain();
				        hndMsg.what = CMD_GETUSERINFO;
				        hndMsg.arg1 = jsnCmd.getInt("rst");
				        hndMsg.obj = jsnVal.toString();
				        hndServer.sendMessage(hndMsg);
				     
				     
						// These three requests are queued at once, so the task, weixin task and
						// account caches are refreshed after every successful login, including
						// each automatic re-login.
						getTaskList();
						getWixiList();
                        getWixiUser(true);
				}
				else
				{
						// Any other rst, including the timeout value, marks the session as not
						// logged in, which stops heartbeats.
						bLogin=false;
				}
				
				// 重连后的自动登录成功或超时不再通知
				if(bOldAuto)
				{
					if(1==jsnCmd.getInt("rst")||987654321==jsnCmd.getInt("rst"))
					{
						return;
					}
				}
				// On a timeout, val is the login request's own payload, so obj carries that
				// request text rather than server data.
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces the cached user only when rst is 1, but reports every result, so the UI also sees
	 * failures and timeouts.
	 */
	private void onUpdateUserInfo(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				if(1==jsnCmd.getInt("rst"))
				{
					jsnUser = jsnVal;
				}
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole task cache with the received list; an empty array leaves the cache empty.
	 */
	private void onGetTaskList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				// A timed-out request carries its own empty val object, which is not an array, so
				// timeouts return here and the cache is kept.
				if(987654321==jsnCmd.getInt("rst"))
				{
					return;
				}
				// Clearing before refilling drops tasks the server no longer lists; when two
				// entries share a taskid, the last one wins.
				this.mapTaskView.clear();
                JSONArray jsnVal = jsnCmd.getJSONArray("val");
				for(int i=0;i<jsnVal.length();i++)
				{
					JSONObject jsnTask = jsnVal.getJSONObject(i);
					
					this.mapTaskView.put(jsnTask.getInt("taskid"), jsnTask);
				}
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Applies one task update, either pushed by the server or returned for a request.
	 */
	private void onUpdateTask(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				if(987654321==jsnCmd.getInt("rst"))
				{
					return;
				}
				
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				// Looked up before the change so arg2 can tell whether the task is new: 1 for a
				// taskid not yet cached, 0 for one already cached.
				Boolean bHave = mapTaskView.containsKey(jsnVal.getInt("taskid"));
				
				// A size of 0 or less removes the task. For example, size 0 for a cached task
				// gives a removal reported with arg2 0.
				if(jsnVal.getInt("size")<=0)
				{
					mapTaskView.remove(jsnVal.getInt("taskid"));
				}
				else
				{
                	this.mapTaskView.put(jsnVal.getInt("taskid"), jsnVal);
				}
								
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
			    hndMsg.arg2 = (bHave?0:1);
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the task by taskid whatever rst says, then reports the result.
	 */
	private void onDeleteTask(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				if(987654321==jsnCmd.getInt("rst"))
				{
					return;
				}
				
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				this.mapTaskView.remove(jsnVal.getInt("taskid"));
								
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Like most handlers below, this one forwards val as text without changing any cached state;
	 * timeouts pass through with rst 987654321 and the request's own val.
	 */
	private void onSaveComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onEditComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * val must be an array here. A timed-out request carries an object holding taskid, so timeouts
	 * return early instead of failing in getJSONArray.
	 */
	private void onGetComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				if(987654321==jsnCmd.getInt("rst"))
				{
					return;
				}
				
				JSONArray jsnVal = jsnCmd.getJSONArray("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads val as a plain Object so that either an array or an object can be forwarded as text.
	 */
	private void onGetExchange(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetCommList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onDeleComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same rule as onUpdateUserInfo: the user is cached only on rst 1, and every result is
	 * reported.
	 */
	private void onGetUserInfo(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				if(1==jsnCmd.getInt("rst"))
				{
					jsnUser = jsnVal;
				}
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only forwards the result. The request sent MD5 forms of both passwords, and strPassword is
	 * not updated here.
	 */
	private void onUpdatePswd(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetPenalty(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onBlackTask(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onBlackComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onSuccComm(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				// Logs the success payload at error level before forwarding it.
				Log.e(TAG, jsnVal.toString());
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Exchange-time and report-info replies get no handling: the caller receives no Message for
	 * them, and only their mapCmdInfo entry is cleared.
	 */
	private void onGetExchTime(JSONObject jsnCmd)
	{
		
	}
	
	private void onReportInfo(JSONObject jsnCmd)
	{
		
	}
	
	private void onGetBackList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetBossInfo(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetBossUser(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetBossRebate(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetBossExch(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The registration outcome is only forwarded; no user id or login state is set from it.
	 */
	private void onUserRegister(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onQueryLevel(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onQueryCash(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores val as jsnWixi before forwarding it, whatever rst is.
	 */
	private void onGetWixiInfo(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				jsnWixi = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnWixi.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the account cache from the received array, keyed by each object's wixiacco.
	 */
	private void onGetWixiUser(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
                JSONArray jsnVal = jsnCmd.getJSONArray("val");
                this.mapWeixinAcco.clear();
                for(int i=0;i<jsnVal.length();i++)
                {
                    JSONObject jsnAcco = jsnVal.getJSONObject(i);
					this.mapWeixinAcco.put(jsnAcco.getString("wixiacco"), jsnAcco);
                }
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Caches the returned account under its wixiacco for any rst, replacing any entry with the
	 * same key.
	 */
	private void onAddWixiUser(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
					JSONObject jsnVal = jsnCmd.getJSONObject("val");
					this.mapWeixinAcco.put(jsnVal.getString("wixiacco"), jsnVal);
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the cached account only when rst is 1 and the key is present, so a refused delete
	 * leaves the entry in place.
	 */
	private void onDelWixinUser(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				if(1==jsnCmd.getInt("rst") && this.mapWeixinAcco.containsKey(jsnVal.getString("wixiacco")))
					this.mapWeixinAcco.remove(jsnVal.getString("wixiacco"));
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetWixiExch(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears and refills the weixin task cache keyed by taskid, then forwards the array.
	 */
	private void onGetWixiList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				this.mapWeixinView.clear();
                JSONArray jsnVal = jsnCmd.getJSONArray("val");
				for(int i=0;i<jsnVal.length();i++)
				{
					JSONObject jsnTask = jsnVal.getJSONObject(i);
					
					this.mapWeixinView.put(jsnTask.getInt("taskid"), jsnTask);
				}
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Follows the same rules as onUpdateTask for the weixin cache: a size of 0 or less removes the
	 * task, and arg2 is 1 only for a taskid not cached before.
	 */
	private void onUpdateWixi(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Boolean bHave = mapWeixinView.containsKey(jsnVal.getInt("taskid"));
				
				if(jsnVal.getInt("size")<=0)
				{
					mapWeixinView.remove(jsnVal.getInt("taskid"));
				}
				else
				{
                	this.mapWeixinView.put(jsnVal.getInt("taskid"), jsnVal);
				}
								
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
			    hndMsg.arg2 = (bHave?0:1);
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the weixin task by taskid regardless of rst.
	 */
	private void onDeleteWixi(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				this.mapWeixinView.remove(jsnVal.getInt("taskid"));
								
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The vote, screen, blacklist, phone and cash handlers from here on only forward the val text
	 * to the handler.
	 */
	private void onSaveVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onEditVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onDeleVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onSaveScreen(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onEditScreen(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onDeleScreen(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetVoteList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onGetVtBackList(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				Object jsnVal = jsnCmd.get("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onBlackWixi(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onBlackVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onSuccVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onApplyVote(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onUserPhone(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onWeixinCash(JSONObject jsnCmd)
	{
		try
		{
			if(jsnCmd.has("rst"))
			{
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj = jsnVal.toString();
				hndServer.sendMessage(hndMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Queues a command for SendThread and records it for the 30 s timeout check in one locked
	 * step.
	 */
	private void appendCommand(JSONObject jsnCmd)
	{
		try
		{
			SockCmdInfo cmdInfo=new SockCmdInfo();
			cmdInfo.jsnCmd=jsnCmd;
			cmdInfo.lTime=System.currentTimeMillis();
			
			synchronized (this.sendBuff)
			{
				// Keyed by seq: a reply echoing that seq clears the entry, and a reused seq would
				// replace the earlier entry.
				this.mapCmdInfo.put(jsnCmd.getInt("seq"), cmdInfo);		
				this.sendBuff.append(jsnCmd.toString());
				// CRLF ends each command, and AnalyThread splits incoming server text on the same
				// terminator.
				this.sendBuff.append("\r\n");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the connection settings and starts the worker threads. Returns 1 when accepted, and 0
	 * when the address is empty, the port is not positive or a socket is still open. The login
	 * itself is sent later by RecvThread once connected, and its outcome arrives through the
	 * handler.
	 */
	public int userLogin(Handler hnd, String strIp, int nPort, String strAcco, String strPswd, String strAndId, JSONArray jsnAcco)
	{
		int nResult=0;
		if(strIp.length()>0 && nPort>0 && (client==null || client.isClosed()))
		{
			hndServer=hnd;
			
			this.strServerIp = strIp;
			this.nServerPort = nPort;
			this.strAccount = strAcco;
			this.strPassword = strPswd;
			this.strAndroid = strAndId;
			this.jsnUserAcco = jsnAcco;
			this.bExit=false;
			// bAuto starts false, so a failed first connection ends the session instead of
			// retrying.
			this.bAuto=false;
			
			// New threads are created when none exist yet or when all three have ended. Under Java
			// precedence the && group binds first, so a null thRecv alone is enough.
			if(thRecv==null || !thRecv.isAlive() && !thSend.isAlive() && !thAnaly.isAlive())
			{
				thRecv=new RecvThread();
				thSend=new SendThread();
				thAnaly=new AnalyThread();
				
				thRecv.start();
				thSend.start();
				thAnaly.start();
			}
			nResult = 1;
		}
		return nResult;
	}
	
	/**
	 * Ends the session: the flags stop all loops, closing the socket ends a blocked read, and
	 * emptying the buffers keeps queued text from being sent later. The caller blocks for 3 s so
	 * the loops can see bExit before their threads are interrupted and released. Always returns 0.
	 */
	public int userLogout()
	{
		try
		{
			this.bExit=true;
			this.bAuto=false;
			this.bLogin=false;
			this.bConn=false;
			if(client!=null && !client.isClosed())
			{
				client.close();
			}
			this.sendBuff.setLength(0);
			this.recvBuff.setLength(0);
			
			Thread.sleep(3000);

			thRecv.interrupt();
			thSend.interrupt();
			thAnaly.interrupt();
			thRecv=null;
			thSend=null;
			thAnaly=null;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "退出线程出现例外!");
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Builds the common envelope that every request method below repeats: uid, cmd, ver, a fresh
	 * seq from SockSeq, flg 1, cmp 0, rst 0 and val. Returns 1 when the command is queued, and 0
	 * when not connected or when building throws.
	 */
	public int sendBeat()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnVal.put("beat", 1);
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_USERBEAT);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * RecvThread calls this right after each connect while both an account and a password are
	 * stored.
	 */
	public int sendLogin()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnVal.put("acco", this.strAccount);
				// Only the uppercase MD5 hex of the password is sent.
				jsnVal.put("pswd", getMD5Str(this.strPassword));
				
				// inf is one text of name: value pairs separated by semicolons, built from the
				// device id and android.os.Build fields.
				StringBuffer strBuff=new StringBuffer();
				strBuff.append("ANDROID_ID: "+this.strAndroid);
				strBuff.append(";Product: "+Build.PRODUCT);
				strBuff.append(";CPU_ABI: "+Build.CPU_ABI);
				strBuff.append(";nSDK_INT: "+Build.VERSION.SDK_INT);
				strBuff.append(";DEVICE: "+Build.DEVICE);
				strBuff.append(";DISPLAY: "+Build.DISPLAY);
				strBuff.append(";nUSER: "+Build.USER);
				
				jsnVal.put("sys", 2);
				jsnVal.put("inf", strBuff.toString());				
				// usr carries the array given to userLogin, which is an empty array on the
				// registration path.
				jsnVal.put("usr",this.jsnUserAcco);
				
				// uid is still 0 on a first login and holds the previous id on a re-login.
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_USERLOGIN);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * The caller's object is sent as val unchanged; a success reply replaces jsnUser.
	 */
	public int updateUserInfo(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_USERINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Also queued automatically after each successful login; the reply replaces mapTaskView.
	 */
	public int getTaskList()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETTASKLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int saveComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_SAVECOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int editComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_EDITCOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Sends only the taskid; the reply must carry an array in val.
	 */
	public int getComm(int nTaskId)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnVal.put("taskid", nTaskId);
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETCOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * The caller-built val is sent as given; onGetExchange forwards the reply object or array as
	 * text.
	 */
	public int getExchange(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETEXCHANGE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getCommList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETCOMMLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int deleComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_DELECOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * The reply replaces jsnUser on rst 1 and is posted with what set to CMD_GETUSERINFO, the same
	 * code onSendLogin uses for its extra success message.
	 */
	public int getUserInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETUSERINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Both passwords are sent as MD5 hex. strPassword is not changed here, so a later automatic
	 * re-login still sends the password given to userLogin.
	 */
	public int updatePswd(String strOldPswd,String strNewPswd)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnVal.put("oldpswd", getMD5Str(strOldPswd));
				jsnVal.put("newpswd", getMD5Str(strNewPswd));
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_UPDATEPSWD);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getPenalty(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETPENALTY);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}

	
	/**
	 * Its reply is not handled because onGetExchTime is empty, so the caller receives no Message
	 * for it.
	 */
	public int getExchTime(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETEXCHTIME);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * onReportInfo is empty, so this request produces no Message either on reply or on timeout.
	 */
	public int reportInfo(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_REPORTINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getBackList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETBACKLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Sends an empty val; onGetBossInfo forwards the result unchanged.
	 */
	public int getBossInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getBossUser()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getBossRebate(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSREBATE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getBossExch(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSEXCH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////
	
	public int register(Handler hnd, String strIp, int nPort, String strRegAcco, String strRegPswd, String strRegNick, String strRegMobile, String strBossAcco)
	{ 		
		// Registration reuses the login path: with an empty account and password, RecvThread sends
		// userRegister instead of sendLogin after connecting, and these stored fields fill that
		// request.
		this.strRegAcco = strRegAcco;
		this.strRegPswd = strRegPswd;
		this.strRegNick = strRegNick;
		this.strRegMobile = strRegMobile;
		this.strBossAcco = strBossAcco;
		// Returns userLogin's result, so 0 when a socket is still open or the address is invalid.
		return userLogin(hnd, strIp, nPort, "", "", "", new JSONArray());
	}
	
	/**
	 * Sends the stored registration fields with sys 2; this method puts regpswd in as stored,
	 * without hashing it.
	 */
	public int userRegister()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnVal.put("regacco", this.strRegAcco);
				jsnVal.put("regpswd", this.strRegPswd);
				jsnVal.put("regnick", this.strRegNick);
				jsnVal.put("regmobile", this.strRegMobile);
				jsnVal.put("bossacco", this.strBossAcco);
				
				jsnVal.put("sys", 2);
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_USERREGISTER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
		
	
	/**
	 * The caller's val is sent as given; the reply's val must be an object for onQueryLevel to
	 * forward it.
	 */
	public int queryLevel(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_QUERYLEVEL);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Sends an empty val; onQueryCash expects an object in the reply's val.
	 */
	public int queryCash()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_QUERYCASH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	

	/**
	 * The reply sets jsnWixi whatever rst says.
	 */
	public int getWixiInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * The parameter shadows the bAuto field and is used only as the auto flag of the request;
	 * onSendLogin passes true.
	 */
	public int getWixiUser(boolean bAuto)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				JSONObject jsnVal=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("auto", bAuto);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * The reply's val must hold wixiacco, because onAddWixiUser caches the account under that key.
	 */
	public int addWixiUser(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();

				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_ADDWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	
	/**
	 * The cached account is removed only when the reply has rst 1.
	 */
	public int delWixiUser(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();

				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_DELWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	public int getWixiExch(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd=new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIEXCH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				nResult=1;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return nResult;
	}
	
	
    /**
     * Queued after each successful login; the reply rebuilds mapWeixinView.
     */
    public int getWixiList()
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();
                JSONObject jsnVal=new JSONObject();
                
                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_GETWIXILIST);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int saveVote(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_SAVEVOTE);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    
    public int editVote(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_EDITVOTE);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int deleVote(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();
                
                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_DELEVOTE);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int saveScreen(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_SAVESCREEN);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    
    public int editScreen(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();
                
                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_EDITSCREEN);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    
    public int deleScreen(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();
                
                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_DELESCREEN);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int getVoteList(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_GETVOTELIST);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int getVtBackList(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_GETVTBACKLIST);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    public int applyVote(JSONObject jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_APPLYVOTE);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    /**
     * The only request whose val is an array.
     */
    public int userPhone(JSONArray jsnVal)
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();

                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_USERPHONE);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }
    
    /**
     * Sends an empty val; onWeixinCash forwards the reply.
     */
    public int weixinCash()
    {
        int nResult=0;
        if(bConn)
        {
            try
            {
                JSONObject jsnCmd=new JSONObject();
                JSONObject jsnVal=new JSONObject();
                
                jsnCmd.put("uid", this.nUserId);
                jsnCmd.put("cmd", CMD_WEIXINCASH);
                jsnCmd.put("ver", INT_AD_VERSON);
                jsnCmd.put("seq", SockSeq.getSeq());
                jsnCmd.put("flg", 1);
                jsnCmd.put("cmp", 0);
                jsnCmd.put("rst", 0);
                jsnCmd.put("val", jsnVal);
                
                appendCommand(jsnCmd);
                nResult=1;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return nResult;
    }

  
	
	/**
	 * Owns the connection. Each pass closes any old socket, connects, reports the result, logs in
	 * or registers, and reads until the socket closes or fails; it then either waits 5 s to
	 * reconnect or ends the session.
	 */
	private class RecvThread extends Thread
	{
		private long lTimeout=0;
		
		public void run()
		{
			while(!bExit)
			{
				try
				{
					// Cleared first so request methods stop queuing and SendThread stops writing
					// while the socket is replaced.
					bConn=false;
					
					if(client!=null && !client.isClosed())
					{
						client.close();
					}
					Log.e(TAG, "连接sock("+strServerIp+":"+nServerPort+")！");
					
					SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
					client=new Socket();
					// The connect attempt gives up after 2000 ms.
					client.connect(sockAddr, 2000);
					
					synchronized (recvBuff)
					{
						recvBuff.setLength(0); //断线前未收完的半行不与新连接的数据相接
					}
					// From here request methods accept commands, and SendThread opens a writer on
					// this socket.
					bConn=true;
				}
				catch(Exception ex)
				{
					bConn=false;
					
					Log.e(TAG, "连接sock出现例外！");
					ex.printStackTrace();
				}
				
				// Posted after every attempt: arg1 is 1 when connected and 0 when failed, and arg2
				// is 1 when this is an automatic reconnect after a login.
				Message hndMsg = Message.obtain();
		        hndMsg.what = BroadcastMsg.MSG_SOCKRESULT;
		        hndMsg.arg1 = (bConn?1:0);
		        hndMsg.arg2 = (bAuto?1:0);
		        hndServer.sendMessage(hndMsg);
		        
				if(bConn)
				{
					try
					{
						// The choice between login and registration depends only on whether both
						// stored credentials are non-empty.
						if(strAccount.length()>0 && strPassword.length()>0)
						{
							sendLogin();
						}
						else
						{
							userRegister();
						}
						
						Log.e(TAG, "登录，接收数据！");
						
						BufferedReader inReader=null;
						char[] szReadBuff=new char[1024];
						int nReadLen=0;
						
						// Server text is decoded as GBK, matching the GBK writer in SendThread.
						inReader  = new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK"));
						while(!bExit && !client.isClosed())
						{
							// Blocks until data arrives; closing the socket in userLogout makes
							// the read end with -1 or an exception.
							nReadLen = inReader.read(szReadBuff, 0, szReadBuff.length);
							
							Log.e(TAG, "Recv Len:"+nReadLen);
							
							switch(nReadLen)
							{
							case   -1: 
								Log.e(TAG, "接收出错,停止接收...");
								// Closing ends the inner loop, and the outer loop reconnects if
								// bExit is still false.
								client.close();
								break;
							case 0:
								Log.e(TAG, "没有数据,继续接收...");
								break;
							default:
								synchronized (recvBuff)
								{
									// Chunks are appended as they are read; one command may span
									// several chunks, and AnalyThread joins them by finding the
									// CRLF.
									recvBuff.append(szReadBuff, 0, nReadLen);
								}
							}
						}
					}
					catch(Exception ex)
					{
						bConn=false;
						Log.e(TAG, "sock接收出现例外！"+ex.getMessage());
						ex.printStackTrace();
					}
				}
				else
				{
					try
					{
						// After a successful login the thread waits 5 s in 500 ms steps, checking
						// bExit so logout is not held up, then tries again.
						if(bAuto)
						{
							lTimeout = System.currentTimeMillis();
							
							while(!bExit && lTimeout+5*1000>System.currentTimeMillis())
							{
								Thread.sleep(500);
							}
						}
						else
						{
							// If no login has succeeded yet, a failed connect ends the whole
							// session: all three loops stop, and userLogin must be called again.
							bExit=true;
							bAuto=false;
							bLogin=false;
							if(client!=null && !client.isClosed())
							{
								client.close();
							}
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG, "重连sock出现例外！"+ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Writes the queued text while connected and keeps the session alive with heartbeats, polling
	 * every 200 ms when idle.
	 */
	private class SendThread extends Thread
	{
		private boolean bSleep=false;
		
		public void run()
		{
			while(!bExit)
			{
				if(bConn)
				{
					try
					{
						// A new auto-flushing GBK writer is opened on each connection's output
						// stream.
						PrintWriter outWriter=new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "GBK"), true);
						
						while(!bExit && bConn && !client.isClosed())
						{
							bSleep = true;
							
							// The whole buffer is written and cleared under its lock, so commands
							// queued meanwhile wait for the next pass and none is lost between the
							// write and the clear.
							synchronized (sendBuff)
							{
								if(sendBuff.length()>0)
								{
									bSleep = false;
									// Any write counts as activity and pushes the next heartbeat
									// back by 10 s.
									lBeat = System.currentTimeMillis();
									
									outWriter.print(sendBuff.toString());
									outWriter.flush();
							
									Log.e(TAG, "Send Len:"+sendBuff.length());
									sendBuff.setLength(0);
								}
							}
							
							// Example: the last write was at 0 s with no traffic since. The first
							// pass after 10 s queues a heartbeat, the next pass writes it, and
							// that write resets lBeat again.
							if(bLogin && lBeat+10*1000<System.currentTimeMillis())
							{
								lBeat = System.currentTimeMillis();
								sendBeat();
							}
							
							// The sleep is skipped after a write so a backlog drains without
							// pause.
							if(bSleep) Thread.sleep(200);
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG, "sock发送出现例外！"+ex.getMessage());
						ex.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(200);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Turns received text into commands, one line per pass; when no line is ready it handles at
	 * most one timed-out request and then sleeps 200 ms.
	 */
	private class AnalyThread extends Thread
	{
		/**
		 * Holds the current line and is emptied after every parse attempt, whether the parse
		 * worked or not.
		 */
		StringBuilder tempBuff = new StringBuilder(5*1024);
		JSONObject jsnCmd = null;
		
		public void run()
		{
			while(!bExit)
			{
				try
				{					
					synchronized (recvBuff)
					{
						// A line starts only when the terminator follows at least one character;
						// the text before it moves to tempBuff and the CRLF is removed with it.
						// Example: "{a}\r\n{b" leaves "{b" in recvBuff for a later pass.
						int nIndex = recvBuff.indexOf("\r\n");
						if(nIndex>0)
						{
							tempBuff.append(recvBuff.substring(0, nIndex));
							recvBuff.replace(0, nIndex+2, "");
						}
					}
					
					if(tempBuff.length()>0)
					{
						try
						{
							Log.e(TAG, "Analy Len:"+tempBuff.length());
							
							jsnCmd=new JSONObject(tempBuff.toString());
							AnalyCommand(jsnCmd);
							
							synchronized (sendBuff)
							{
								// Removing the entry by the reply's seq keeps this request from
								// being replayed later as a timeout.
								mapCmdInfo.remove(jsnCmd.getInt("seq"));
							}
							jsnCmd=null;
						}
						catch(Exception ex)
						{
							// A line that is not valid JSON is logged and dropped; the request it
							// answered, if any, later times out.
							Log.e(TAG, "数据例外:"+tempBuff.toString());
							ex.printStackTrace();
						}
						tempBuff.setLength(0);
					}
					else
					{						
						try
						{
							synchronized (sendBuff)
							{
								// The scan runs under the sendBuff lock, which guards mapCmdInfo.
								for(Map.Entry<Integer, SockCmdInfo> cmdEntry:mapCmdInfo.entrySet())
								{
									// Example: a request queued at 0 s that gets no reply is
									// picked up on the first idle pass after 30 s.
									if(cmdEntry.getValue().lTime+30*1000<System.currentTimeMillis())
									{
										jsnCmd = cmdEntry.getValue().jsnCmd;
										// The loop breaks right after this removal, so the
										// iterator never moves on over the changed map.
										mapCmdInfo.remove(cmdEntry.getKey());
										// 每轮只处理一个超时命令
										break;
									}
								}
							}
							if(jsnCmd!=null)
							{
								Log.e(TAG, "Analy timeout Len:"+jsnCmd.toString().length());
								
								// rst 987654321 marks a replayed request, so handlers see the
								// request's own val instead of a server reply.
								jsnCmd.put("rst", 987654321);
								AnalyCommand(jsnCmd);
								jsnCmd=null;
							}
						}
						catch(Exception ex)
						{
							Log.e(TAG, "超时数据例外:"+tempBuff.toString());
							ex.printStackTrace();
						}
						Thread.sleep(200);
					}
				}
				catch(Exception ex)
				{
					Log.e(TAG, "分析出现例外！"+ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}
	
}
