/*
 * Runs in the background as the hub between the screens and the connection thread. Screens start
 * it with STARTCLASS and an optional STARTQUERY, and doQuery turns these into SockThread or
 * FileUpThread calls. Replies come back as Messages to hndServer, which wraps each one with newMsg
 * and sendMsg into broadcasts for the screens that need it. hndServer also updates shared state
 * such as bLogin, the first-load set and the selected wixi task. Login, register and logout run
 * one at a time on exeSock, and loadQuery replays cached data to a screen that has just opened.
 */
package com.example.pinglundi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.example.data.Database;
import com.example.sock.FileUpThread;
import com.example.sock.SockThread;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// 后台服务: 持有长连接, 把服务端的消息转成各界面的广播
public class MainService extends Service {
	private static final String TAG = "MainService";
	/**
	 * A single connection object for the service's life. It is called from the main thread in
	 * doQuery and from exeSock in login and logout.
	 */
	private SockThread sockThread = new SockThread();
	private Database dbase = new Database();
	private SharedPreferences spConfig = null;
	// 连接的建立与断开依次执行(断开要等3秒)
	private ExecutorService exeSock = Executors.newSingleThreadExecutor();

	private String strAccount = "";			// 登录帐号
	private String strPassword = "";		// 登录密码
	/**
	 * Cleared at the start of every login and on logout; set only by a code 2 reply with result 1.
	 */
	private boolean bLogin = false;			// 是否已登录
	private boolean bLoaded = false;		// 首批数据是否已加载完
	private Set<Integer> setLoad = new HashSet<Integer>(); // 已返回的首批数据:13,4,42,38

	private int nLookTaskId = 0;			// 查看的评论任务
	private int nLookWixiId = 0;			// 查看的微信任务
	private boolean bWixiApply = false;		// 微信任务是否申请中
	private String strApplyAcco = "";		// 申请所用的微信号
	/**
	 * Set to 600 by a successful apply in message 56, or taken from a pause request. It is sent to
	 * SCREEN together with lPauseTime.
	 */
	private int nLastSec = 0;				// 暂停时剩余秒数
	private long lPauseTime = 0;			// 暂停时间

	// 接收长连接和上传线程的消息
	private Handler hndServer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null payload becomes an empty STRJSN string.
			String strJsn = (msg.obj == null) ? "" : msg.obj.toString();
			// Every case starts from the same intent, carrying msg.what as the name and arg1 as
			// the result.
			Intent myIntent = newMsg(msg.what, msg.arg1, strJsn);
			try {
				switch (msg.what) {
				case BroadcastMsg.MSG_SOCKRESULT:
					myIntent.putExtra("AUTO", msg.arg2);
					sendMsg(myIntent, "SOFT");
					// When arg1 and arg2 are both zero, logout runs so that the next request
					// starts a fresh login.
					if (0 == msg.arg1 && 0 == msg.arg2) {
						logout();
					}
					break;
				case 2:
					myIntent.putExtra("STRURL", sockThread.getDownUrl());
					sendMsg(myIntent, "LOGIN");
					// On success the credentials from doQuery are saved, and sendLoad(0) reports
					// 0% progress without adding to setLoad.
					if (1 == msg.arg1) {
						bLogin = true;
						SharedPreferences.Editor editor = spConfig.edit();
						editor.putString("LOGIN_ACCOUNT", strAccount);
						editor.putString("LOGIN_PASSWORD", strPassword);
						editor.commit();
						sendLoad(0);
					} else {
						logout();
					}
					break;
				case 33:
					sendMsg(myIntent, "LOGIN");
					logout();
					break;
				// Codes 13, 4, 42 and 38 each add themselves to setLoad; progress reaches 100 only
				// when all four have arrived.
				case 13:
					sendMsg(myIntent, "HOME", "CONF", "TASK", "SCREEN", "USER");
					sendLoad(13);
					break;
				case 3:
					sendMsg(myIntent, "HOME", "USER");
					break;
				case 4:
					sendMsg(myIntent, "TASK");
					sendLoad(4);
					break;
				case 5:
				case 6:
					sendMsg(myIntent, "TASK");
					// Only code 5 with arg2 1 raises the new-task alert; code 6 is forwarded
					// silently.
					if (5 == msg.what && 1 == msg.arg2) {
						tipsNewTask(5);
					}
					break;
				case 43:
				case 44:
				case 45:
				case 56:
					if (43 == msg.what && 1 == msg.arg2) {
						tipsNewTask(43);
					}
					if (56 == msg.what) {
						// apply is read with optInt, so a missing key counts as 0 and clears
						// bWixiApply.
						JSONObject jsnVal = new JSONObject(strJsn);
						myIntent.putExtra("APPLY", jsnVal.optInt("apply"));
						// apply 1 with result 1 or 2 pins the account and task and restarts the
						// 600-second countdown from now.
						if (1 == jsnVal.optInt("apply") && (1 == msg.arg1 || 2 == msg.arg1)) {
							bWixiApply = true;
							strApplyAcco = jsnVal.getString("wixiacco");
							nLookWixiId = jsnVal.getInt("taskid");
							nLastSec = 600;
							lPauseTime = System.currentTimeMillis();
						} else if (0 == jsnVal.optInt("apply")) {
							bWixiApply = false;
						}
					} else if (45 == msg.what && 1 == msg.arg1) {
						bWixiApply = false;
					}
					// putWixi runs after the state changes above, so the broadcast carries the
					// updated selection and apply flag.
					sendMsg(putWixi(myIntent), "TASK", "SCREEN");
					break;
				case 42:
					sendMsg(putWixi(myIntent), "TASK");
					sendLoad(42);
					break;
				case 38:
					sendMsg(myIntent, "WEIXIN", "TASK", "SCREEN");
					sendLoad(38);
					break;
				case 37:
				case 39:
				case 40:
					sendMsg(myIntent, "WEIXIN", "SCREEN");
					break;
				case 41:
				case 47:
				case 51:
				case 52:
				case 58:
					sendMsg(myIntent, "WEIXIN");
					break;
				case 11:
				case 12:
				case 21:
					sendMsg(myIntent, "COMM");
					break;
				case 9:
				case 7:
					sendMsg(myIntent, "WRITE");
					break;
				case 14:
					sendMsg(myIntent, "PSWD");
					break;
				case 10:
				case 15:
					sendMsg(myIntent, "BANK");
					break;
				case 22:
				case 24:
					sendMsg(myIntent, "REBATE");
					break;
				case 16:
				case 53: {
					// Codes 16 and 53 are stored in the local database and never broadcast.
					JSONObject jsnBlack = new JSONObject(strJsn);
					if (16 == msg.what) {
						dbase.saveBlackTask(jsnBlack.getInt("userid"), jsnBlack.getInt("taskid"),
								jsnBlack.getInt("tsusid"), jsnBlack.getInt("bkdate"));
					} else {
						dbase.saveBlackWeixin(jsnBlack.getInt("userid"), jsnBlack.getInt("taskid"),
								jsnBlack.getInt("tsusid"), jsnBlack.getInt("bkdate"));
					}
					break;
				}
				case BroadcastMsg.MSG_FILEUPBEG:
				case BroadcastMsg.MSG_FILEUPVAL:
				case BroadcastMsg.MSG_FILEUPEND:
					// arg2 1 routes upload progress to WEIXIN; any other value routes it to
					// SCREEN.
					sendMsg(myIntent, (1 == msg.arg2) ? "WEIXIN" : "SCREEN");
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// Preferences keyed by package name hold the server address, the ports, the alert switches
		// and the saved credentials.
		spConfig = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// 打开数据库, 并建好数据库和图片用到的目录
		try {
			// With external storage mounted, the folders are made under pinglundi/ and the
			// database opens in dbase/. Otherwise the database opens in the app data directory,
			// found by removing "files" from the getFilesDir path.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/";
				new File(strPath + "dbase").mkdirs();
				new File(strPath + "files").mkdirs();
				new File(strPath + "DDWeixin").mkdirs();
				dbase.openDbase(strPath + "dbase/");
			} else {
				dbase.openDbase(getFilesDir().getAbsolutePath().replace("files", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY a restart can deliver a null intent, which is skipped here.
		if (intent != null) {
			try {
				doQuery(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// logout is queued before shutdown, and shutdown lets already submitted tasks finish, so
		// the disconnect still runs.
		logout();
		exeSock.shutdown();
		dbase.closeDbase();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	// 处理界面的请求
	private void doQuery(Intent intent) throws Exception {
		// For example, STARTCLASS com.example.pinglundi.BankActivity yields the broadcast name
		// BANK; a null class yields an empty name.
		String strClass = intent.getStringExtra("STARTCLASS");
		String strQuery = intent.getStringExtra("STARTQUERY");
		// 界面对应的广播名: TaskActivity -> TASK, MainActivity -> LOGIN
		String strName = (strClass == null) ? "" :
			strClass.substring(strClass.lastIndexOf('.') + 1).replace("Activity", "").toUpperCase();
		if (strName.equals("MAIN")) {
			strName = "LOGIN";
		}
		JSONObject jsnUser = sockThread.getUser();
		// With no query the screen is only resuming: it gets the cached user record as code 13,
		// result 1, when a record exists.
		if (strQuery == null) {
			if (jsnUser != null) {
				sendMsg(newMsg(13, 1, jsnUser), strName);
			}
			return;
		}
		// Scratch object shared by the cases that build their own payload.
		JSONObject jsnVal = new JSONObject();
		switch (strQuery) {
		case "userLogin":
			// Kept so a successful code 2 reply can save these credentials to preferences.
			strAccount = intent.getStringExtra("LOGIN_ACCOUNT");
			strPassword = intent.getStringExtra("LOGIN_PASSWORD");
			login(strAccount, strPassword, null);
			break;
		case "register":
			// Registration reuses login with empty credentials; the array order is account,
			// password, nick, mobile, boss.
			login("", "", new String[] {intent.getStringExtra("REGACCO"), intent.getStringExtra("REGPSWD"),
					intent.getStringExtra("REGNICK"), intent.getStringExtra("REGMOBILE"), intent.getStringExtra("REGBOSS")});
			break;
		case "load":
			loadQuery(strName);
			break;
		case "looktask":
			nLookTaskId = intent.getIntExtra("TASKID", 0);
			sockThread.getComm(nLookTaskId);
			break;
		case "lookwixi":
			// While an apply is pending, the viewed wixi task stays pinned and requests to view
			// another task are ignored.
			if (!bWixiApply) {
				nLookWixiId = intent.getIntExtra("TASKID", 0);
			}
			break;
		case "applyVote":
			jsnVal.put("taskid", intent.getIntExtra("WIXIID", 0));
			jsnVal.put("wixiacco", intent.getStringExtra("WIXIACCO"));
			jsnVal.put("apply", intent.getIntExtra("APPLY", 0));
			sockThread.applyVote(jsnVal);
			break;
		case "pause":
			nLastSec = intent.getIntExtra("LASTSEC", 0);
			lPauseTime = System.currentTimeMillis();
			break;
		case "upFile": {
			JSONObject jsnFile;
			// A complete STRJSN is sent unchanged. Otherwise a type 1 record is built from the
			// file path, with progress, result and task id all set to 0.
			if (intent.hasExtra("STRJSN")) {
				jsnFile = new JSONObject(intent.getStringExtra("STRJSN"));
			} else {
				String strPath = intent.getStringExtra("filepath");
				jsnFile = new JSONObject();
				jsnFile.put("type", 1);
				jsnFile.put("prog", 0);
				jsnFile.put("rlst", 0);
				jsnFile.put("taskid", 0);
				jsnFile.put("filename", new File(strPath).getName());
				jsnFile.put("filepath", strPath);
				jsnFile.put("wixiacco", intent.getStringExtra("wixiacco"));
				jsnFile.put("wixinick", intent.getStringExtra("wixinick"));
			}
			// The port falls back to the resource value when unset; without a cached user the
			// upload carries user id 0.
			new FileUpThread(getServerIp(), spConfig.getInt("FILE_PORT", Integer.parseInt(getString(R.string.fuport_app))),
					(jsnUser == null) ? 0 : jsnUser.getInt("userid"), hndServer, jsnFile).start();
			break;
		}
		case "saveVote":
			sockThread.saveVote(new JSONObject(intent.getStringExtra("STRJSN")));
			break;
		case "saveComm":
			sockThread.saveComm(new JSONObject(intent.getStringExtra("STRJSN")));
			break;
		case "updateUserInfo":
			sockThread.updateUserInfo(new JSONObject(intent.getStringExtra("STRJSN")));
			break;
		case "updatePswd":
			sockThread.updatePswd(intent.getStringExtra("OLDPSWD"), intent.getStringExtra("NEWPSWD"));
			break;
		case "getCommList":
			sockThread.getCommList(dateRange(intent));
			break;
		case "getBackList":
			sockThread.getBackList(dateRange(intent));
			break;
		case "getVoteList":
			sockThread.getVoteList(dateRange(intent));
			break;
		case "getVtBackList":
			sockThread.getVtBackList(dateRange(intent));
			break;
		case "getWixiExch":
			sockThread.getWixiExch(dateRange(intent));
			break;
		case "getExchange":
			sockThread.getExchange(dateRange(intent));
			break;
		case "getPenalty":
			sockThread.getPenalty(dateRange(intent));
			break;
		case "getBossRebate":
			sockThread.getBossRebate(dateRange(intent));
			break;
		case "getBossInfo":
			sockThread.getBossInfo();
			break;
		case "deleComm":
			jsnVal.put("taskid", intent.getIntExtra("taskid", 0));
			jsnVal.put("commid", intent.getIntExtra("commid", 0));
			sockThread.deleComm(jsnVal);
			break;
		case "deleVote":
			jsnVal.put("taskid", intent.getIntExtra("taskid", 0));
			jsnVal.put("voteid", intent.getIntExtra("voteid", 0));
			sockThread.deleVote(jsnVal);
			break;
		case "addWixiUser":
			jsnVal.put("wixiacco", intent.getStringExtra("wixiacco"));
			jsnVal.put("wixinick", intent.getStringExtra("wixinick"));
			sockThread.addWixiUser(jsnVal);
			break;
		case "delWixiUser":
			jsnVal.put("wixiacco", intent.getStringExtra("wixiacco"));
			sockThread.delWixiUser(jsnVal);
			break;
		case "getWixiUser":
			sockThread.getWixiUser(false);
			break;
		case "getWixiInfo":
			sockThread.getWixiInfo();
			break;
		case "weixinCash":
			sockThread.weixinCash();
			break;
		default:
			Log.e(TAG, "unknown query: " + strQuery);
			break;
		}
	}

	// 把已有的数据发给刚打开的界面
	private void loadQuery(String strName) throws Exception {
		JSONObject jsnUser = sockThread.getUser();
		if (strName.equals("LOGIN")) {
			// The login screen always gets code 2, with result 1 only when logged in and a user
			// record is cached. When logged in it also gets a 100% progress message.
			sendMsg(newMsg(2, (bLogin && jsnUser != null) ? 1 : 0, jsnUser), strName);
			if (bLogin) {
				sendMsg(newMsg(BroadcastMsg.MSG_LOADPROGRESS, 100, ""), strName);
			}
			return;
		}
		// Other screens get nothing before login.
		if (!bLogin) {
			return;
		}
		if (strName.equals("TASK")) {
			sendMsg(newMsg(13, 1, jsnUser), strName);
			sendMsg(newMsg(38, 1, sockThread.getWeixinUser()), strName);
			sendMsg(newMsg(4, 1, sockThread.getTaskView()), strName);
			sendMsg(putWixi(newMsg(42, 1, sockThread.getWeixinView())), strName);
		} else if (strName.equals("WEIXIN")) {
			sendMsg(newMsg(38, 1, sockThread.getWeixinUser()), strName);
			sendMsg(newMsg(37, 1, sockThread.getWixi()), strName);
		} else if (strName.equals("SCREEN")) {
			sendMsg(newMsg(13, 1, jsnUser), strName);
			sendMsg(newMsg(37, 1, sockThread.getWixi()), strName);
			sendMsg(newMsg(38, 1, sockThread.getWeixinUser()), strName);
			// SCREEN also gets the selected wixi task details, the applying account and the
			// countdown values from the last pause or apply.
			Intent intWixi = putWixi(newMsg(BroadcastMsg.MSG_FLASHVALUE, 1, sockThread.getWeixinDetail(nLookWixiId)));
			intWixi.putExtra("SELEACCO", strApplyAcco);
			intWixi.putExtra("LASTSEC", nLastSec);
			intWixi.putExtra("PAUSETIME", lPauseTime);
			sendMsg(intWixi, strName);
		} else if (strName.equals("WRITE") || strName.equals("WEB")) {
			sendMsg(newMsg(BroadcastMsg.MSG_FLASHVALUE, 1, sockThread.getTaskDetail(nLookTaskId)), strName);
			// WRITE also asks the server for fresh comments on the viewed task; WEB gets only the
			// cached details.
			if (strName.equals("WRITE")) {
				sockThread.getComm(nLookTaskId);
			}
		}
	}

	// 登录或注册: 在连接线程中排队执行
	private void login(final String strAcco, final String strPswd, final String[] arrReg) {
		// Resetting before queuing keeps progress from an earlier session from counting toward
		// this one.
		bLogin = false;
		bLoaded = false;
		setLoad.clear();
		final String strIp = getServerIp();
		final int nPort = spConfig.getInt("SERVER_PORT", Integer.parseInt(getString(R.string.import_app)));
		// The device id and the stored login record for this account go with the login request.
		final String strAndroid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		exeSock.execute(new Runnable() {
			@Override
			public void run() {
				// A null arrReg means login; otherwise register with the five fields.
				if (arrReg == null) {
					sockThread.userLogin(hndServer, strIp, nPort, strAcco, strPswd, strAndroid,
							dbase.readUserLogin(strAcco));
				} else {
					sockThread.register(hndServer, strIp, nPort, arrReg[0], arrReg[1], arrReg[2], arrReg[3], arrReg[4]);
				}
			}
		});
	}

	// 断开连接, 以便下次重新登录
	private void logout() {
		// bLogin clears at once, while the disconnect itself runs later on exeSock, after any
		// login already queued.
		bLogin = false;
		// execute on a shut-down executor throws RejectedExecutionException, so no task is queued
		// once onDestroy has shut it down.
		if (!exeSock.isShutdown()) {
			exeSock.execute(new Runnable() {
				@Override
				public void run() {
					sockThread.userLogout();
				}
			});
		}
	}

	private String getServerIp() {
		return spConfig.getString("SERVER_IP", getString(R.string.imip_app));
	}

	// 查询的起止时间
	private JSONObject dateRange(Intent intent) throws Exception {
		JSONObject jsnVal = new JSONObject();
		jsnVal.put("begin", intent.getStringExtra("begin"));
		jsnVal.put("end", intent.getStringExtra("end"));
		return jsnVal;
	}

	// 登录后首批数据的加载进度
	private void sendLoad(int nMsg) {
		// 0 only triggers a report; positive codes are added, and the set ignores duplicates.
		if (nMsg > 0) {
			setLoad.add(nMsg);
		}
		if (bLogin && !bLoaded) {
			// Integer percentage of the four first-batch codes. With 13 and 4 received, 2*100/4 =
			// 50; all four give 100 and set bLoaded, which stops reports until the next login.
			int nProg = setLoad.size() * 100 / 4;
			bLoaded = (100 == nProg);
			sendMsg(newMsg(BroadcastMsg.MSG_LOADPROGRESS, nProg, ""), "LOGIN");
		}
	}

	// 新任务提示: 声音、震动、状态栏, 按设置
	private void tipsNewTask(int nMsg) {
		try {
			// The player releases itself on completion. A failure here is caught, so vibration and
			// the notification still run.
			if (spConfig.getBoolean("TIPS_CHECKMEDIA", true)) {
				MediaPlayer mpTips = MediaPlayer.create(this, R.raw.msg);
				mpTips.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mpTips.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each alert switch defaults to on when its preference has never been set.
		if (spConfig.getBoolean("TIPS_CHECKVIBRATE", true)) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
		}
		if (spConfig.getBoolean("TIPS_CHECKSTATUS", true)) {
			NotificationManager nmTips = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder nbTips = new Notification.Builder(this);
			// From Android O a notification needs a channel; it uses the service tag as id, and
			// creating an existing channel again is harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nmTips.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT));
				nbTips.setChannelId(TAG);
			}
			nbTips.setSmallIcon(R.drawable.icon);
			nbTips.setContentTitle(getString(R.string.tasktitle_service_main));
			// Code 5 gets the task text; any other code, here 43, gets the wixi text.
			nbTips.setContentText(getString((5 == nMsg) ? R.string.tasktips_service_main : R.string.wixitips_service_main));
			nbTips.setAutoCancel(true);
			nbTips.setContentIntent(PendingIntent.getActivity(this, 0,
					new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
			// The message code is the notification id, so a new alert of the same kind replaces
			// the previous one.
			nmTips.notify(nMsg, nbTips.build());
		}
	}

	// 选中的微信任务及其申请状态
	private Intent putWixi(Intent myIntent) {
		myIntent.putExtra("WIXIID", nLookWixiId);
		myIntent.putExtra("WIXIAPPLY", bWixiApply);
		return myIntent;
	}

	/**
	 * Builds the base broadcast payload of name, result and JSON text, turning a null object into
	 * an empty string.
	 */
	private Intent newMsg(int nMsg, int nRes, Object objJsn) {
		Intent myIntent = new Intent();
		myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, nMsg);
		myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, nRes);
		myIntent.putExtra("STRJSN", (objJsn == null) ? "" : objJsn.toString());
		return myIntent;
	}

	// 按广播名(HOME、TASK等)逐个发出
	private void sendMsg(Intent myIntent, String... arrName) {
		for (String strName : arrName) {
			// Each name gets its own copy, so BANK becomes action
			// android.intent.action.BANK_BROADCAST, and the caller's intent is left unchanged for
			// the next name.
			sendBroadcast(new Intent(myIntent).setAction("android.intent.action." + strName + "_BROADCAST"));
		}
	}
}
