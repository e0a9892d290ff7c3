/*
 * Runs a single task screen. The user applies for the current task with a chosen account, then has
 * a countdown in which to pick up to five gallery images. Each image is converted into a stamped
 * copy, the copies are uploaded one by one, and the result is submitted. All server work goes out
 * as startService intents to MainService tagged with STARTCLASS and STARTQUERY, and replies come
 * back as broadcasts handled by ScreenReceiver, which updates the shared fields jsnUser, jsnTask,
 * nSeleWixiId and bWixiApply. A Timer ticks once a second and posts to hdTask, so the countdown is
 * drawn on the main thread, and reaching zero withdraws the application.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.data.Database;
import com.example.util.QRCode;
import com.example.view.ViewCircle;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
	private static final String TAG = "ScreenActivity"; 						// 调试标记
	private static final String DD_ACCO_FILE = "dd_wx_acco.jpg"; 				// 公众号文件名
	private static final String DD_ADDR_FILE = "dd_wx_addr.jpg"; 				// 地址二维码
	/**
	 * Only instance of the receiver; it is registered at the end of onCreate and unregistered in
	 * onDestroy, so it must not be replaced between those calls.
	 */
	private ScreenReceiver receiver = new ScreenReceiver(); 					// 创建接收器
	private SharedPreferences spConfig = null; 									// 设置对象
	/**
	 * Filled from the message 13 broadcast; its userid, useprice, bankacco and bankuser keys are
	 * read elsewhere, and while it is still empty getInt("userid") throws, which the surrounding
	 * try blocks swallow.
	 */
	private JSONObject jsnUser = new JSONObject(); 								// 提现用户
	/**
	 * Replaced only when MSG_FLASHVALUE brings a different taskid or message 43 brings the same
	 * one; until then getInt("taskid") throws, so messages 43, 44 and the vote save in 45 are
	 * skipped by their catch blocks.
	 */
	private JSONObject jsnTask = new JSONObject(); 								// 当前任务
	/**
	 * Keyed by the converted file's name; each value starts as the JSON from appendMessage with
	 * prog 0 and is replaced by the service's end-of-upload JSON, which is how pending uploads are
	 * told apart from finished ones.
	 */
	private Map<String, JSONObject> mapFile = new HashMap<String, JSONObject>(); // 文件MAP, 文件名为key
	/**
	 * Backing list of adapter, so adapter.add and adapter.remove change it; index 0 is always the
	 * single-space placeholder, which is why a size of 1 means no real accounts.
	 */
	private List<String> lsAcco = new ArrayList<String>(); 						// 微信号
	private ArrayAdapter<String> adapter = null; 								// 适配器
	private Spinner spinAcco = null; 											// 微信号
	private ViewCircle secView = null; 											// 秒表
	private EditText edtPrice = null; 											// 单价
	private EditText edtAcco = null; 											// 帐号
	private EditText edtAddr = null; 											// 地址
	private EditText edtSend = null; 											// 赠送
	private EditText edtDescr = null; 											// 活动
	private TextView txtTips = null; 											// 提示
	private EditText edtImgPath1 = null; 										// 文件路径1
	private EditText edtImgPath2 = null; 										// 文件路径2
	private EditText edtImgPath3 = null; 										// 文件路径3
	private EditText edtImgPath4 = null; 										// 文件路径4
	private EditText edtImgPath5 = null; 										// 文件路径5
	private Button btnImage1 = null; 											// 选择图片1
	private Button btnImage2 = null; 											// 选择图片2
	private Button btnImage3 = null; 											// 选择图片3
	private Button btnImage4 = null; 											// 选择图片4
	private Button btnImage5 = null; 											// 选择图片5
	private Button btnCancel = null; 											// 取消申请
	private Button btnCommit = null; 											// 提交任务
	private TextView txtProg = null; 											// 进度
	/**
	 * These hold the converted copies written by QRCode.convertImage, while the edtImgPath fields
	 * show the original gallery paths; both must be set for a slot to upload, and an empty copy
	 * path with non-empty text makes commit reject the slot.
	 */
	private String strImagePath1 = ""; 											// 图片路径1
	private String strImagePath2 = ""; 											// 图片路径2
	private String strImagePath3 = ""; 											// 图片路径3
	private String strImagePath4 = ""; 											// 图片路径4
	private String strImagePath5 = ""; 											// 图片路径5
	/**
	 * Last-modified time of the original image, formatted yyyy-MM-dd HH:mm:ss, passed to
	 * convertImage and later sent as filetime with each upload.
	 */
	private String strImageTime1 = ""; 											// 图片日期1
	private String strImageTime2 = ""; 											// 图片日期2
	private String strImageTime3 = ""; 											// 图片日期3
	private String strImageTime4 = ""; 											// 图片日期4
	private String strImageTime5 = ""; 											// 图片日期5
	/**
	 * Trimmed spinner text; the placeholder trims to an empty string, which the apply check treats
	 * as no selection.
	 */
	private String strSeleAcco = ""; 											// 用户选择
	/**
	 * Set from the "able" key of message 37; a value of 0 blocks applying in the MSG_BTNRIGHT
	 * handler.
	 */
	private int nWixiAble = 0; 													// 是否可提现
	/**
	 * Computed in MSG_FLASHVALUE from the task price and the user's useprice, shown divided by
	 * 100, and sent unchanged as price in saveVote.
	 */
	private Double dUserWixi = 0.0; 											// 用户提现钱数
	/**
	 * Task id from the service's WIXIID extra; it becomes part of every converted file name as
	 * wx_<id>_, and the commit and upload-end checks compare against that prefix.
	 */
	private int nSeleWixiId = 0; 												// 选择任务ID
	/**
	 * Counts uploads started in the current commit and is shown in brackets in the progress text;
	 * because mapFile is a HashMap it counts sending order, not the slot number.
	 */
	private int nFileIndex = 0; 												// 当前文件序号
	/**
	 * Whether the service reports an active application; onPause only sends pause when it is true,
	 * and the countdown restore in MSG_FLASHVALUE depends on it.
	 */
	private boolean bWixiApply = false; 										// 微信任务申请
	/**
	 * Remaining seconds; decremented on the Timer thread before each posted message and read by
	 * onPause to report the time left.
	 */
	private int nSecond = 600; 													// 倒数秒
	/**
	 * Non-null only while a countdown runs; every stop path cancels it and sets it to null, and
	 * both start paths create one only when it is null, so at most one timer ticks.
	 */
	private Timer tmTimer = null; 												// 到计时器
	private TimerTask tmTask = null; 											// 到计时任务
	private Database dbase = new Database(); 									// 数据库

	// hdTask - 任务操作
	private Handler hdTask = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 定时任务
			switch (msg.what) {

			// 定时器
			case BroadcastMsg.MSG_TIMEREND: {

				try {

					// 倒计时处理
					if (msg.arg1 <= 0) {

						// 取消线程
						if (tmTimer != null) {
							tmTimer.cancel();
							tmTimer = null;
						}

						// 设置按钮
						secView.setValue("0 " + 
								getResources().getString(R.string.secunit_activity_screen));
						secView.setVisibility(View.INVISIBLE);
						spinAcco.setEnabled(true);
						disenableButton();

						// 取消任务
						Intent intService = new Intent(ScreenActivity.this, MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
						intService.putExtra("STARTQUERY", "applyVote");
						intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
						intService.putExtra("WIXIACCO", strSeleAcco);
						intService.putExtra("APPLY", 0);
						startService(intService);
					}

					// 设置时间
					else {
						secView.setValue(Integer.toString(msg.arg1) + " " + 
								getResources().getString(R.string.secunit_activity_screen));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
			}
		}
	};

	// downAccoRunnable - 下载图片
	private Runnable downAccoRunnable = new Runnable() {
		@Override
		public void run() {

			// Runs the download on its own Thread, started from message 56, instead of the main
			// thread; the image is written to DD_ACCO_FILE in the QRCode.getDDWeixinCodePath
			// directory and then registered with the gallery through flashGalleryImage.
			try {
				String strAcco = jsnTask.getString("acco");

				if (strAcco.length() > 0) {
					String strDown = QRCode.getDDWeixinCodePath(ScreenActivity.this) 
							+ "/" + DD_ACCO_FILE;
					String strDesc = getResources().getString(R.string.wxaccodesc_activity_screen);

					// 直接图片、扫描图片
					if (strAcco.indexOf("http://") >= 0 || strAcco.indexOf("www.") >= 0 || strAcco.length() > 64) {

						if (QRCode.downImage(strAcco, strDown)) {
							QRCode.flashGalleryImage(ScreenActivity.this, 
									strDown, DD_ACCO_FILE, strDesc);
						}
					}

					// 帐号图片
					else {

						if (QRCode.downImage("http://open.weixin.qq.com/qr/code/?username=" + strAcco, strDown)) {
							QRCode.flashGalleryImage(ScreenActivity.this, 
									strDown, DD_ACCO_FILE, strDesc);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);

		// 获取对象
		spConfig = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		spinAcco = (Spinner) findViewById(R.id.seleacco);
		secView = (ViewCircle) findViewById(R.id.secview);
		edtPrice = (EditText) findViewById(R.id.price);
		edtAcco = (EditText) findViewById(R.id.acco);
		edtAddr = (EditText) findViewById(R.id.address);
		edtSend = (EditText) findViewById(R.id.send);
		edtDescr = (EditText) findViewById(R.id.descr);
		txtTips = (TextView) findViewById(R.id.waittips);
		edtImgPath1 = (EditText) findViewById(R.id.imagepath1);
		edtImgPath2 = (EditText) findViewById(R.id.imagepath2);
		edtImgPath3 = (EditText) findViewById(R.id.imagepath3);
		edtImgPath4 = (EditText) findViewById(R.id.imagepath4);
		edtImgPath5 = (EditText) findViewById(R.id.imagepath5);
		btnImage1 = (Button) findViewById(R.id.btnimage1);
		btnImage2 = (Button) findViewById(R.id.btnimage2);
		btnImage3 = (Button) findViewById(R.id.btnimage3);
		btnImage4 = (Button) findViewById(R.id.btnimage4);
		btnImage5 = (Button) findViewById(R.id.btnimage5);
		btnCancel = (Button) findViewById(R.id.btncancel);
		btnCommit = (Button) findViewById(R.id.btncommit);
		txtProg = (TextView) findViewById(R.id.progtips);

		// 设置输入
		edtPrice.setKeyListener(null);
		edtAcco.setKeyListener(null);
		edtAddr.setKeyListener(null);
		edtSend.setKeyListener(null);
		edtDescr.setKeyListener(null);
		edtImgPath1.setKeyListener(null);
		edtImgPath2.setKeyListener(null);
		edtImgPath3.setKeyListener(null);
		edtImgPath4.setKeyListener(null);
		edtImgPath5.setKeyListener(null);

		// 设置秒表
		secView.setVisibility(View.INVISIBLE);

		// 设置等待
		txtTips.setVisibility(View.GONE);
		txtProg.setVisibility(View.GONE);

		// 设置微信号适配器
		lsAcco.add(" ");
		adapter = new ArrayAdapter<String>(ScreenActivity.this, android.R.layout.simple_spinner_item, lsAcco);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinAcco.setAdapter(adapter);
		spinAcco.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 returns the placeholder " ", so trimming gives "" and the account
				// checks in commit and MSG_BTNRIGHT see no selection.
				strSeleAcco = adapter.getItem(position).trim();

				// 点击显示
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}
		});

		// edtAcco - 复制帐号
		edtAcco.setFocusable(true);
		edtAcco.requestFocus();
		edtAcco.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Copies the shown account to the clipboard only when the field has text; the
				// address and send fields below use the same pattern.
				if (edtAcco.getText().toString().length() > 0) {
					ClipboardManager copy = (ClipboardManager) 
							getSystemService(Context.CLIPBOARD_SERVICE);
					copy.setText(edtAcco.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copyacco_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

		// edtAddr - 复制地址
		edtAddr.setFocusable(true);
		edtAddr.requestFocus();
		edtAddr.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (edtAddr.getText().toString().length() > 0) {
					ClipboardManager copy = (ClipboardManager) 
							getSystemService(Context.CLIPBOARD_SERVICE);
					copy.setText(edtAddr.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copyaddr_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

		// edtSend - 复制赠送
		edtSend.setFocusable(true);
		edtSend.requestFocus();
		edtSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (edtSend.getText().toString().length() > 0) {
					ClipboardManager copy = (ClipboardManager) 
							getSystemService(Context.CLIPBOARD_SERVICE);
					copy.setText(edtSend.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copysend_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

		// 选择图片
		btnImage1.setFocusable(true);
		btnImage1.requestFocus();
		btnImage1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each button passes its slot number, which selectImage uses as the request code
				// so onActivityResult knows which slot to fill.
				selectImage(1);
			}
		});
		btnImage2.setFocusable(true);
		btnImage2.requestFocus();
		btnImage2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImage(2);
			}
		});
		btnImage3.setFocusable(true);
		btnImage3.requestFocus();
		btnImage3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImage(3);
			}
		});
		btnImage4.setFocusable(true);
		btnImage4.requestFocus();
		btnImage4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImage(4);
			}
		});
		btnImage5.setFocusable(true);
		btnImage5.requestFocus();
		btnImage5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectImage(5);
			}
		});

		// btnCancel - 取消申请
		btnCancel.setFocusable(true);
		btnCancel.requestFocus();
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Stops the countdown and resets the views before sending the withdrawal, so the
				// screen goes idle even if jsnTask has no taskid and the request is never built.
				try {

					// 取消线程
					if (tmTimer != null) {
						tmTimer.cancel();
						tmTimer = null;
					}

					// 设置按钮
					secView.setValue("0 " + 
							getResources().getString(R.string.secunit_activity_screen));
					secView.setVisibility(View.INVISIBLE);
					spinAcco.setEnabled(true);
					disenableButton();

					// 取消任务
					Intent intService = new Intent(ScreenActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
					intService.putExtra("STARTQUERY", "applyVote");
					intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
					intService.putExtra("WIXIACCO", strSeleAcco);
					intService.putExtra("APPLY", 0);
					startService(intService);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 提交
		btnCommit.setFocusable(true);
		btnCommit.requestFocus();
		btnCommit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				try {

					// 检测第一个文件
					if (edtImgPath1.getText().toString().length() > 0 && strImagePath1.length() > 0) {

						// 检测帐号
						if (strSeleAcco.length() <= 3) {
							Toast.makeText(ScreenActivity.this, R.string.accosele_activity_screen, Toast.LENGTH_SHORT).show();
						}

						// 上传文件
						else {
							// Resets the per-commit state so that a retry after an upload error
							// counts and collects from scratch.
							nFileIndex = 0;
							mapFile.clear();
							txtProg.setText("");
							int nUserId = jsnUser.getInt("userid");

							// 文件1
							if (edtImgPath1.getText().toString().length() > 0) {

								// The converted path must contain wx_<current task id> after its
								// directory part; with task 17, ".../wx_17_5_abc_1.jpg" passes and
								// ".../wx_16_5_abc_1.jpg" is refused, which catches an image
								// converted while another task was current.
								if (strImagePath1.indexOf("wx_" + nSeleWixiId) <= 0) {
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
								}

								appendMessage(strImagePath1, strImageTime1, nUserId, 1);
							}

							// 文件2
							if (edtImgPath2.getText().toString().length() > 0) {

								if (strImagePath2.indexOf("wx_" + nSeleWixiId) <= 0) {
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
								}

								appendMessage(strImagePath2, strImageTime2, nUserId, 2);
							}

							// 文件3
							if (edtImgPath3.getText().toString().length() > 0) {

								if (strImagePath3.indexOf("wx_" + nSeleWixiId) <= 0) {
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
								}

								appendMessage(strImagePath3, strImageTime3, nUserId, 3);
							}

							// 文件4
							if (edtImgPath4.getText().toString().length() > 0) {

								if (strImagePath4.indexOf("wx_" + nSeleWixiId) <= 0) {
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
								}

								appendMessage(strImagePath4, strImageTime4, nUserId, 4);
							}

							// 文件5
							if (edtImgPath5.getText().toString().length() > 0) {

								if (strImagePath5.indexOf("wx_" + nSeleWixiId) <= 0) {
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
								}

								appendMessage(strImagePath5, strImageTime5, nUserId, 5);
							}

							// 上传第一个文件
							for (Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String, JSONObject> 	jsnEntry = it.next();
								Intent 							intService;
								nFileIndex ++;

								intService = new Intent(ScreenActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
								intService.putExtra("STARTQUERY", "upFile");
								intService.putExtra("STRJSN", jsnEntry.getValue().toString());
								startService(intService);

								break;
							}

							// 设置做任务状态
							txtProg.setVisibility(View.VISIBLE);
							spinAcco.setEnabled(false);
							disenableButton();
						}
					}

					// 文件1选择
					else {
						Toast.makeText(ScreenActivity.this, R.string.filesele_activity_screen, Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 打开数据库
		try {

			// With external storage mounted the database lives in a folder under its root;
			// otherwise the app's files directory is used with every "files" substring removed, so
			// /data/data/<pkg>/files becomes /data/data/<pkg>/.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dbase.openDbase(Environment.getExternalStorageDirectory().getAbsolutePath() 
						+ "/pinglundi/dbase/");
			}

			else {
				dbase.openDbase(getFilesDir().getAbsolutePath().replace("files", ""));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 创建广播接收器
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_SCREEN);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is the slot number from 1 to 5 given by selectImage; any other code matches
		// no case and changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		Cursor cursor = null;

		try {
			// A cancelled pick or missing data leaves every slot unchanged.
			if (resultCode == RESULT_OK && data != null) {
				Uri uriImage = data.getData();
				String[] arrColumn = {MediaStore.Images.Media.DATA};
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column; a null cursor or an empty result throws, which lands in the catch below
				// and shows the filecarsh toast.
				cursor = getContentResolver().query(uriImage, arrColumn, null, null, null); 

				cursor.moveToFirst();
				int nIndex = cursor.getColumnIndex(arrColumn[0]);
				if (nIndex >= 0) {
					String strPath = cursor.getString(nIndex); 				// 获取名字路径
					File fImage = new File(strPath);

					// 判断文件
					if (fImage.isFile() && fImage.exists() && fImage.length() > 0) {

						Calendar 			cal = Calendar.getInstance();
						SimpleDateFormat 	dtFormat;

						// The stamp time comes from the original file's last-modified time, not
						// from the moment of picking.
						cal.setTimeInMillis(fImage.lastModified());
						dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						switch (requestCode) {

						// 文件1
						case 1: {
							int nUserId = jsnUser.getInt("userid");

							strImageTime1 = dtFormat.format(cal.getTime());
							// The copy's name combines task id, user id, selected account and
							// slot, so task 17, user 5, account "abc" and slot 1 give
							// wx_17_5_abc_1.jpg under QRCode.getBaseFilesPath; the commit and
							// upload-end checks depend on the wx_<task id> prefix.
							strImagePath1 = QRCode.getBaseFilesPath(this) 
									+ "/wx_" + nSeleWixiId 
									+ "_" + nUserId 
									+ "_" + strSeleAcco 
									+ "_" + "1" + ".jpg";

							// On success the original path is shown and slot 2 plus commit are
							// unlocked; on failure the copy path is cleared so that commit cannot
							// upload a stale file.
							if (QRCode.convertImage(strPath, strSeleAcco, 320, strImagePath1, strImageTime1)) {
								edtImgPath1.setText(strPath);

								// 设置下一步
								btnImage2.setEnabled(true);
								btnImage2.setBackgroundResource(R.drawable.btnnorm24);
								btnCommit.setEnabled(true);
								btnCommit.setBackgroundResource(R.drawable.btnlogin);
							}

							else {
								strImagePath1 = "";
								Toast.makeText(this, R.string.converror_activity_screen, Toast.LENGTH_SHORT).show();
							}

							break;
						}

						// 文件2
						case 2: {
							// Only the previous slot's path is compared, so picking that slot's
							// image again is refused while a match with an earlier slot is not
							// checked.
							if (strPath.equals(edtImgPath1.getText().toString())) {
								Toast.makeText(this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
								break;
							}

							int nUserId = jsnUser.getInt("userid");
							strImageTime2 = dtFormat.format(cal.getTime());
							strImagePath2 = QRCode.getBaseFilesPath(this) 
									+ "/wx_" + nSeleWixiId 
									+ "_" + nUserId 
									+ "_" + strSeleAcco 
									+ "_" + "2" + ".jpg";

							// Slots unlock in sequence: success here enables slot 3, so slot n can
							// only be picked after slot n-1 converted.
							if (QRCode.convertImage(strPath, strSeleAcco, 320, strImagePath2, strImageTime2)) {
								edtImgPath2.setText(strPath);
								btnImage3.setEnabled(true);
								btnImage3.setBackgroundResource(R.drawable.btnnorm24);
							}

							else {
								strImagePath2 = "";
								Toast.makeText(this, R.string.converror_activity_screen, Toast.LENGTH_SHORT).show();
							}

							break;
						}

						// 文件3
						case 3: {
							if (strPath.equals(edtImgPath2.getText().toString())) {
								Toast.makeText(this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
								break;
							}

							int nUserId = jsnUser.getInt("userid");
							strImageTime3 = dtFormat.format(cal.getTime());
							strImagePath3 = QRCode.getBaseFilesPath(this) 
									+ "/wx_" + nSeleWixiId 
									+ "_" + nUserId 
									+ "_" + strSeleAcco 
									+ "_" + "3" + ".jpg";

							if (QRCode.convertImage(strPath, strSeleAcco, 320, strImagePath3, strImageTime3)) {
								edtImgPath3.setText(strPath);
								btnImage4.setEnabled(true);
								btnImage4.setBackgroundResource(R.drawable.btnnorm24);
							}

							else {
								strImagePath3 = "";
								Toast.makeText(this, R.string.converror_activity_screen, Toast.LENGTH_SHORT).show();
							}

							break;
						}

						// 文件4
						case 4: {
							if (strPath.equals(edtImgPath3.getText().toString())) {
								Toast.makeText(this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
								break;
							}

							int nUserId = jsnUser.getInt("userid");
							strImageTime4 = dtFormat.format(cal.getTime());
							strImagePath4 = QRCode.getBaseFilesPath(this) 
									+ "/wx_" + nSeleWixiId 
									+ "_" + nUserId 
									+ "_" + strSeleAcco 
									+ "_" + "4" + ".jpg";

							if (QRCode.convertImage(strPath, strSeleAcco, 320, strImagePath4, strImageTime4)) {
								edtImgPath4.setText(strPath);
								btnImage5.setEnabled(true);
								btnImage5.setBackgroundResource(R.drawable.btnnorm24);
							}

							else {
								strImagePath4 = "";
								Toast.makeText(this, R.string.converror_activity_screen, Toast.LENGTH_SHORT).show();
							}

							break;
						}

						// 文件5
						case 5: {
							if (strPath.equals(edtImgPath4.getText().toString())) {
								Toast.makeText(this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
								break;
							}

							int nUserId = jsnUser.getInt("userid");
							strImageTime5 = dtFormat.format(cal.getTime());
							strImagePath5 = QRCode.getBaseFilesPath(this) 
									+ "/wx_" + nSeleWixiId 
									+ "_" + nUserId 
									+ "_" + strSeleAcco 
									+ "_" + "5" + ".jpg";

							// Last slot, so success unlocks nothing further.
							if (QRCode.convertImage(strPath, strSeleAcco, 320, strImagePath5, strImageTime5)) {
								edtImgPath5.setText(strPath);
							}

							else {
								strImagePath5 = "";
								Toast.makeText(this, R.string.converror_activity_screen, Toast.LENGTH_SHORT).show();
							}

							break;
						}
						}
					}

					// 错误文件
					else {
						Toast.makeText(this, R.string.fileerror_activity_screen, Toast.LENGTH_SHORT).show();
					}
				}
				
				// 找空文件
				else {
					Toast.makeText(this, R.string.finderror_activity_screen, Toast.LENGTH_SHORT).show();
				}
				
				// Closed on the normal path; the catch closes it when an exception comes first.
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			Toast.makeText(this, R.string.filecarsh_activity_screen, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 调试信息
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 调试信息
		Log.d(TAG, "onResume");

		// 加载
		Intent intService = new Intent(ScreenActivity.this, MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 调试信息
		Log.d(TAG, "onPause");

		// 暂停任务
		if (bWixiApply) {
			// Reports nSecond to the service only while an application is active; MSG_FLASHVALUE
			// later reads LASTSEC and PAUSETIME to resume the countdown.
			Intent intService = new Intent(ScreenActivity.this, MainService.class);
			intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
			intService.putExtra("STARTQUERY", "pause");
			intService.putExtra("LASTSEC", nSecond);
			startService(intService);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// 调试信息
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {

		// 注销接收器
		unregisterReceiver(receiver);

		// 停止倒计时, 重开的界面按暂停时的剩余秒数接着计时
		if (tmTimer != null) {
			tmTimer.cancel();
			tmTimer = null;
		}
		// Drops tick messages already queued, so the handler does not touch views after the
		// activity is destroyed.
		hdTask.removeMessages(BroadcastMsg.MSG_TIMEREND);

		// 数据库关闭
		dbase.closeDbase();

		super.onDestroy();

		// 调试信息
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// 按钮广播
		Intent myIntent = new Intent();
		myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
		myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU);
		myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
		sendBroadcast(myIntent);

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean		bResult;

		// 处理退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 按钮广播
			Intent myIntent = new Intent();
			myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
			myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
			myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			sendBroadcast(myIntent);

			bResult = true;
		}

		else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	/**
	 * Handles service replies on the main thread; each case reads the result from JW_MSG_RESL and
	 * its payload JSON from STRJSN, and most cases skip the payload when the result is 987654321.
	 */
	private class ScreenReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {

			// 接收按钮广播
			if (intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)) {
			}

			// 接收服务广播
			else if (intent.getAction().equals(BroadcastMsg.JW_ACTION_SCREEN)) {

				// 接收任务
				switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)) {

				// 用户信息
				case 13: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					// Any other result replaces the user, and a parse failure keeps the previous
					// jsnUser.
					if (987654321 != nResult) {

						try {

							// 获取用户
							jsnUser = new JSONObject(strJsn);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 提现状态
				case 37: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (987654321 != nResult) {

						try {
							JSONObject jsnWixi = new JSONObject(strJsn);
							// A missing "able" key throws and leaves the previous value.
							nWixiAble = jsnWixi.getInt("able");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 微信号列表
				case 38: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (987654321 != nResult) {

						try {
							JSONArray jsnVal = new JSONArray(strJsn);
							for (int i = 0; i < jsnVal.length(); i++) {
								JSONObject jsn = jsnVal.getJSONObject(i);

								// 微信有效
								if (1 == jsn.getInt("verify")) {
									String strWixiAcco = jsn.getString("wixiacco");
									boolean bHave = false;

									// 查找微信号
									for (int j = 0; j < adapter.getCount(); j++) {

										if (strWixiAcco.equals(adapter.getItem(j))) {
											bHave = true;
											break;
										}
									}

									if (!bHave) {
										adapter.add(strWixiAcco);
									}
								}
							}

							// Two items means the placeholder plus exactly one account, which is
							// then selected automatically; with more accounts the user must
							// choose.
							if (adapter.getCount() == 2) {
								spinAcco.setSelection(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				case 39: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (987654321 != nResult) {

						try {
							new JSONObject(strJsn);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 删除微信号
				case 40: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					// Only result 1 removes the account; removal matches by string equality, so a
					// name that is not listed changes nothing.
					if (1 == nResult) {

						try {
							JSONObject jsnVal = new JSONObject(strJsn);
							adapter.remove(jsnVal.getString("wixiacco"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 任务更新
				case 43: {
					// These extras overwrite the shared task state even when the payload is
					// skipped below.
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (987654321 != nResult) {

						try {

							// 保存任务
							JSONObject jsnVal = new JSONObject(strJsn);

							// 判断ID
							if (jsnVal.getInt("taskid") == jsnTask.getInt("taskid")) {

								// 添加任务
								jsnTask = jsnVal;

								// 判断数量
								int nTsSize = jsnVal.getInt("size");
								int nApply = jsnVal.getInt("apply");
								// Keeps the task open while it has capacity or while this user
								// holds an application for it: size 10 with apply 10 closes it,
								// unless bWixiApply is set and nSeleWixiId equals that task id.
								if (nTsSize > 0 
										&& (nTsSize > nApply || 
												(bWixiApply && nSeleWixiId == jsnVal.getInt("taskid")))) {
									txtTips.setVisibility(View.GONE);
								}

								// 没有对应任务
								else {

									// 取消线程
									if (tmTimer != null) {
										tmTimer.cancel();
										tmTimer = null;
									}

									disenableButton();
									spinAcco.setEnabled(true);
									txtTips.setVisibility(View.VISIBLE);
									secView.setVisibility(View.INVISIBLE);

									// 取消申请
									if (bWixiApply) {

										Intent intService = new Intent(ScreenActivity.this, MainService.class);
										intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
										intService.putExtra("STARTQUERY", "applyVote");
										intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
										intService.putExtra("WIXIACCO", strSeleAcco);
										intService.putExtra("APPLY", 0);
										startService(intService);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 任务失效
				case 44: {
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (987654321 != nResult) {

						try {
							JSONObject jsnVal = new JSONObject(strJsn);

							// 判断ID
							if (jsnVal.getInt("taskid") == jsnTask.getInt("taskid")) {

								// 取消线程
								if (tmTimer != null) {
									tmTimer.cancel();
									tmTimer = null;
								}

								disenableButton();
								spinAcco.setEnabled(true);
								txtTips.setVisibility(View.VISIBLE);
								secView.setVisibility(View.INVISIBLE);

								// 取消申请
								if (bWixiApply) {

									Intent intService = new Intent(ScreenActivity.this, MainService.class);
									intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
									intService.putExtra("STARTQUERY", "applyVote");
									intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
									intService.putExtra("WIXIACCO", strSeleAcco);
									intService.putExtra("APPLY", 0);
									startService(intService);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 提交任务
				case 45: {
					// Any commit result ends the countdown and restores the account choice and
					// commit button, so the user can retry after a failure.
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);

					// 取消线程
					if (tmTimer != null) {
						tmTimer.cancel();
						tmTimer = null;
					}

					txtProg.setVisibility(View.GONE);
					secView.setVisibility(View.INVISIBLE);
					spinAcco.setEnabled(true);
					btnCommit.setEnabled(true);
					btnCommit.setBackgroundResource(R.drawable.btnlogin);
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					switch (nResult) {
					case 0: {
						Toast.makeText(ScreenActivity.this, R.string.commit0_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					// 提交任务成功
					case 1: {
						// The preference defaults to true; the originals shown in the path fields
						// are removed from the gallery, and the converted copies are not touched
						// here.
						if (spConfig.getBoolean("TIPS_CHECKDELE", true)) {
							String strPath;

							strPath = edtImgPath1.getText().toString();
							if (strPath.length() > 0) {
								QRCode.deleteGalleryImage(ScreenActivity.this, strPath);
							}
							strPath = edtImgPath2.getText().toString();
							if (strPath.length() > 0) {
								QRCode.deleteGalleryImage(ScreenActivity.this, strPath);
							}
							strPath = edtImgPath3.getText().toString();
							if (strPath.length() > 0) {
								QRCode.deleteGalleryImage(ScreenActivity.this, strPath);
							}
							strPath = edtImgPath4.getText().toString();
							if (strPath.length() > 0) {
								QRCode.deleteGalleryImage(ScreenActivity.this, strPath);
							}
							strPath = edtImgPath5.getText().toString();
							if (strPath.length() > 0) {
								QRCode.deleteGalleryImage(ScreenActivity.this, strPath);
							}

						}

						// Clearing both sets of fields means the next commit needs slot 1 picked
						// again.
						edtImgPath1.setText("");
						edtImgPath2.setText("");
						edtImgPath3.setText("");
						edtImgPath4.setText("");
						edtImgPath5.setText("");
						strImagePath1 = "";
						strImagePath2 = "";
						strImagePath3 = "";
						strImagePath4 = "";
						strImagePath5 = "";
						disenableButton();

						Toast.makeText(ScreenActivity.this, R.string.commit1_activity_screen, Toast.LENGTH_SHORT).show();

						try {
							JSONObject jsnVote = new JSONObject(strJsn);
							// Stored locally only when the reply refers to the task currently
							// shown.
							if (jsnVote.getInt("taskid") == jsnTask.getInt("taskid")) {
								dbase.saveWeixinVote(jsnVote);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}

					case 2: {
						Toast.makeText(ScreenActivity.this, R.string.commit2_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					case 3: {
						Toast.makeText(ScreenActivity.this, R.string.commit3_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					case 4: {
						Toast.makeText(ScreenActivity.this, R.string.commit4_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					case 5: {
						Toast.makeText(ScreenActivity.this, R.string.commit5_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					case 6: {
						Toast.makeText(ScreenActivity.this, R.string.commit6_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					// 超时
					case 987654321: {
						Toast.makeText(ScreenActivity.this, R.string.committimeout_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}

					// 其他错误
					default: {
						Toast.makeText(ScreenActivity.this, R.string.commitother_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}
					}

					break;
				}

				// 任务申请
				case 56: {
					// Overwritten before the APPLY check, so a withdrawal reply also updates the
					// shared state and resets the buttons.
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					spinAcco.setEnabled(true);
					disenableButton();

					// 申请
					if (1 == intent.getIntExtra("APPLY", 0)) {

						switch (intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT)) {
						case 1:
						case 2: {
							btnCancel.setEnabled(true);
							btnCancel.setBackgroundResource(R.drawable.btnorang);

							try {
								Toast.makeText(ScreenActivity.this, R.string.newtips_activity_screen, Toast.LENGTH_SHORT).show();
								spinAcco.setEnabled(false);
								String strAccoDesc = getResources().getString(R.string.wxaccodesc_activity_screen);
								String strAddrDesc = getResources().getString(R.string.wxaddrdesc_activity_screen);
								// Address and link are encoded as QR images into the shared
								// directory and registered with the gallery; with no link but an
								// account, downAccoRunnable fetches the image on a background
								// thread instead.
								if (jsnTask.has("addr")) {
									String strAddr = jsnTask.getString("addr");
									if (strAddr.length() > 0) {
										String strPath = QRCode.getDDWeixinCodePath(ScreenActivity.this) 
												+ "/" + DD_ADDR_FILE;
										if (QRCode.encodeImage(strAddr, strPath)) {
											QRCode.flashGalleryImage(ScreenActivity.this, strPath, DD_ADDR_FILE, strAddrDesc);
										}
									}
								}
								if (jsnTask.has("url")) {
									String strUrl = jsnTask.getString("url");
									if (strUrl.length() > 0) {
										String strPath = QRCode.getDDWeixinCodePath(ScreenActivity.this) 
												+ "/" + DD_ACCO_FILE;
										if (QRCode.encodeImage(strUrl, strPath)) {
											QRCode.flashGalleryImage(ScreenActivity.this, strPath, DD_ACCO_FILE, strAccoDesc);
										}
									} else if (jsnTask.has("acco") 
											&& jsnTask.getString("acco").length() > 0) {
										new Thread(downAccoRunnable).start(); 			// 下载微信号图片
									}
								}
								Toast.makeText(ScreenActivity.this, R.string.codetips_activity_screen, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Slot 1 is unlocked even if the image generation above failed,
							// because those exceptions are caught inside.
							btnImage1.setEnabled(true);
							btnImage1.setBackgroundResource(R.drawable.btnnorm24);
							// A new application always restarts from 600; with delay 0 and a
							// period of 1000 ms the first tick posts 599 at once, and each tick
							// pre-decrements nSecond on the Timer thread.
							nSecond = 600;

							// A running timer is kept rather than replaced, so two never tick at
							// once.
							if (null == tmTimer) {
								tmTimer = new Timer();
								tmTask = new TimerTask() {
									public void run() {

										Message message = new Message();
										message.what = BroadcastMsg.MSG_TIMEREND;
										message.arg1 = --nSecond;
										hdTask.sendMessage(message);
									}
								};
								tmTimer.schedule(tmTask, 0, 1000);
								secView.setValue(Integer.toString(nSecond) + " " 
										+ getResources().getString(R.string.secunit_activity_screen));
								secView.setVisibility(View.VISIBLE);
							}

							break;
						}

						case 3: {
							Toast.makeText(ScreenActivity.this, R.string.applytips3_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						}

						case 4: {
							Toast.makeText(ScreenActivity.this, R.string.applytips4_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						}

						case 5: {
							Toast.makeText(ScreenActivity.this, R.string.applytips5_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						}

						default: {
							Toast.makeText(ScreenActivity.this, R.string.applytipsother_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						}
						}
					}

					break;
				}

				// 申请任务
				case BroadcastMsg.MSG_BTNRIGHT: {

					// Checks run in order: payout account, selected account, payout permission,
					// existing application; only when all pass are the old code images deleted and
					// applyVote sent with APPLY 1.
					try {

						// 检测提现帐号
						if (jsnUser.optString("bankacco").length() > 0 
								&& jsnUser.optString("bankuser").length() > 0) {

							// 没有选择微信号
							if (strSeleAcco.length() <= 0) {

								// 没有微信号, 跳转添加
								if (lsAcco.size() <= 1) {
									Toast.makeText(ScreenActivity.this, R.string.addtips_activity_screen, Toast.LENGTH_SHORT).show();

									Intent myIntent = new Intent();
									myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
									myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_SELEVIEW);
									myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
									myIntent.putExtra("TABNAME", BroadcastMsg.JW_ACTION_WEIXIN);
									sendBroadcast(myIntent);
								}

								else {
									Toast.makeText(ScreenActivity.this, R.string.seletips_activity_screen, Toast.LENGTH_SHORT).show();
								}
							}

							// 不可提现
							else if (nWixiAble == 0) {
								Toast.makeText(ScreenActivity.this, R.string.abletips_activity_screen, Toast.LENGTH_SHORT).show();
							}

							// 已经申请
							else if (bWixiApply) {
								// An application already exists, so only the cancel button is
								// unlocked.
								btnCancel.setEnabled(true);
								btnCancel.setBackgroundResource(R.drawable.btnorang);
								Toast.makeText(ScreenActivity.this, R.string.applytips_activity_screen, Toast.LENGTH_SHORT).show();
							}

							// 删除旧二维码并申请
							else {
								String strBasePath = QRCode.getDDWeixinCodePath(ScreenActivity.this);

								// Deletion failures are only logged; the application is sent
								// anyway.
								if (!QRCode.deleteGalleryImage(ScreenActivity.this, strBasePath + "/" + DD_ACCO_FILE)) {
									Log.e(TAG, "dele error:" + strBasePath + "/" + DD_ACCO_FILE);
								}
								if (!QRCode.deleteGalleryImage(ScreenActivity.this, strBasePath + "/" + DD_ADDR_FILE)) {
									Log.e(TAG, "dele error:" + strBasePath + "/" + DD_ADDR_FILE);
								}

								Intent intService = new Intent(ScreenActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
								intService.putExtra("STARTQUERY", "applyVote");
								intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
								intService.putExtra("WIXIACCO", strSeleAcco);
								intService.putExtra("APPLY", 1);
								startService(intService);
							}
						}

						// 没有提现帐号, 跳转用户
						else {
							Toast.makeText(ScreenActivity.this, R.string.tipsave_activity_screen, Toast.LENGTH_SHORT).show();

							Intent myIntent = new Intent();
							myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
							myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_SELEVIEW);
							myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
							myIntent.putExtra("TABNAME", BroadcastMsg.JW_ACTION_USER);
							sendBroadcast(myIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}

				// 上传文件开始
				case BroadcastMsg.MSG_FILEUPBEG: {
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					// 成功
					if (1 == nResult) {
						StringBuilder strTips = new StringBuilder();

						strTips.append(getResources().getString(R.string.filename_activity_screen));
						strTips.append("[");
						strTips.append(nFileIndex);
						strTips.append("]");
						strTips.append(getResources().getString(R.string.fileupbeg_activity_weixin));
						txtProg.setText(strTips.toString());
					}

					break;
				}

				// 上传文件进度
				case BroadcastMsg.MSG_FILEUPVAL: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					// 成功
					if (1 == nResult) {

						try {
							JSONObject jsnVal = new JSONObject(strJsn);

							StringBuilder strTips = new StringBuilder();

							strTips.append(getResources().getString(R.string.filename_activity_screen));
							strTips.append("[");
							strTips.append(nFileIndex);
							strTips.append("]");
							strTips.append(getResources().getString(R.string.fileupval_activity_weixin));
							strTips.append(jsnVal.getInt("prog"));
							strTips.append("%");
							txtProg.setText(strTips.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}

				// 上传文件结束
				case BroadcastMsg.MSG_FILEUPEND: {
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					// 成功
					if (1 == nResult) {

						try {
							StringBuilder strTips = new StringBuilder();
							strTips.append(getResources().getString(R.string.filename_activity_screen));
							strTips.append("[");
							strTips.append(nFileIndex);
							strTips.append("]");
							strTips.append(getResources().getString(R.string.fileupend_activity_weixin));
							txtProg.setText(strTips.toString());
							JSONObject jsnVal = new JSONObject(strJsn);

							// 设置状态
							if (mapFile.containsKey(jsnVal.getString("filename"))) {
								mapFile.put(jsnVal.getString("filename"), jsnVal);
							}

							// 遍历列表
							boolean bAllUp = true;
							for (Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String, JSONObject> 	jsnEntry = it.next();
								Intent 							intService;

								// 没有上传
								if (jsnEntry.getValue().getInt("prog") == 0) {
									nFileIndex ++;

									intService = new Intent(ScreenActivity.this, MainService.class);
									intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
									intService.putExtra("STARTQUERY", "upFile");
									intService.putExtra("STRJSN", jsnEntry.getValue().toString());
									startService(intService);
									bAllUp = false;
									break;
								}
							}

							// 全部上传成功
							if (bAllUp) {
								JSONArray jsnName = new JSONArray();
								JSONArray jsnTime = new JSONArray();
								boolean bCheckOk = true;

								// 生成文件名
								for (Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();) {
									Map.Entry<String, JSONObject> 	jsnEntry = it.next();

									// Every file name must start with wx_<task id>; a single
									// mismatch stops the submission and shows the file error
									// toast.
									if (jsnEntry.getKey().indexOf("wx_" + nSeleWixiId) == 0) {
										jsnName.put(jsnEntry.getKey());
										jsnTime.put(jsnEntry.getValue().getString("filetime"));
									}

									else {
										bCheckOk = false;
									}
								}

								// 发送保存
								if (bCheckOk) {
									JSONObject jsnTmp = new JSONObject();
									Intent intService;

									// taskid comes from nSeleWixiId, not jsnTask, and names and
									// times are filled in the same HashMap order, so their
									// positions pair up.
									jsnTmp.put("taskid", nSeleWixiId);
									jsnTmp.put("wixiacco", strSeleAcco);
									jsnTmp.put("price", dUserWixi);
									jsnTmp.put("names", jsnName);
									jsnTmp.put("times", jsnTime);

									intService = new Intent(ScreenActivity.this, MainService.class);
									intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");
									intService.putExtra("STARTQUERY", "saveVote");
									intService.putExtra("STRJSN", jsnTmp.toString());
									startService(intService);
								}

								else {

									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// 错误
					else {
						// An upload failure unlocks account choice, cancel and commit but not the
						// image slots; a new commit rebuilds mapFile and sends from the first file
						// again.
						StringBuilder strTips = new StringBuilder();
						strTips.append(getResources().getString(R.string.filename_activity_screen));
						strTips.append("[");
						strTips.append(nFileIndex);
						strTips.append("]");
						strTips.append(getResources().getString(R.string.fileuprst_activity_weixin));
						strTips.append("(");
						strTips.append(nResult);
						strTips.append(")");
						txtProg.setText(strTips.toString());
						spinAcco.setEnabled(true);
						btnCancel.setEnabled(true);
						btnCancel.setBackgroundResource(R.drawable.btnorang);
						btnCommit.setEnabled(true);
						btnCommit.setBackgroundResource(R.drawable.btnlogin);

						// 上传错误提示
						Toast.makeText(ScreenActivity.this, R.string.fileuperror_activity_screen, Toast.LENGTH_SHORT).show();
					}

					break;
				}

				// 任务信息
				case BroadcastMsg.MSG_FLASHVALUE: {
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

					if (1 == nResult) {

						try {
							DecimalFormat dlTemp = new DecimalFormat("0.00");
							JSONObject jsnVal = new JSONObject(strJsn);
							// A payload without taskid means no task is available, so the
							// countdown stops and the waiting tip is shown; the break leaves this
							// case directly.
							if (!jsnVal.has("taskid")) {

								// 取消线程
								if (tmTimer != null) {
									tmTimer.cancel();
									tmTimer = null;
								}

								disenableButton();
								spinAcco.setEnabled(true);
								txtTips.setVisibility(View.VISIBLE);
								secView.setVisibility(View.INVISIBLE);
								break;
							}

							// 刷新布局
							if (!jsnTask.has("taskid") 
									|| jsnVal.getInt("taskid") != jsnTask.getInt("taskid")) {
								jsnTask = jsnVal;

								double dTaskPrice = jsnTask.getDouble("price");
								double dUserPrice = jsnUser.getDouble("useprice");

								// 按任务类型和用户单价计算提现
								switch (jsnTask.getInt("tasktype")) {
								case 1:
									if (dUserPrice < 5.00) {
										dUserWixi = Math.floor(dTaskPrice * 0.5);
									}

									else if (dUserPrice < 7.00) {
										dUserWixi = Math.floor(dTaskPrice * 0.6);
									}

									else {
										dUserWixi = Math.floor(dTaskPrice * 0.7);
									}
									break;

								default:
									if (dUserPrice < 5.00) {
										dUserWixi = Math.floor(dTaskPrice * 0.3);
									}

									else if (dUserPrice < 7.00) {
										dUserWixi = Math.floor(dTaskPrice * 0.4);
									}

									else {
										dUserWixi = Math.floor(dTaskPrice * 0.5);
									}
									break;
								}

								// 显示信息
								edtPrice.setText(dlTemp.format(dUserWixi / 100.0) + 
										getResources().getString(R.string.unit_money));
								edtPrice.setTextColor(getResources().getColor(R.color.red));
								edtAcco.setText(jsnTask.getString("acco"));
								edtAddr.setText(jsnTask.getString("addr"));
								edtSend.setText(jsnTask.getString("send"));
								edtDescr.setText(jsnTask.getString("descr"));
								disenableButton();
								txtTips.setVisibility(View.GONE);
							}

							// 设置任务
							if (bWixiApply) {
								btnCancel.setEnabled(true);
								btnCancel.setBackgroundResource(R.drawable.btnorang);
								int nLastSec = intent.getIntExtra("LASTSEC", 0);
								long lPauseTime = intent.getLongExtra("PAUSETIME", 0);

								// 设置选择
								strSeleAcco = intent.getStringExtra("SELEACCO");
								for (int i = 0; i < adapter.getCount(); i++) {
									if (strSeleAcco.equals(adapter.getItem(i).toString())) {
										spinAcco.setSelection(i, true);
										spinAcco.setEnabled(false);
										break;
									}
								}

								// 设置倒计时
								nSecond = nLastSec + (int)((lPauseTime - System.currentTimeMillis()) / 1000);
								if (nSecond > 0) {
									btnImage1.setEnabled(true);
									btnImage1.setBackgroundResource(R.drawable.btnnorm24);
									if (null == tmTimer) {
										tmTimer = new Timer();
										tmTask = new TimerTask() {
											public void run() {

												Message message = new Message();
												message.what = BroadcastMsg.MSG_TIMEREND;
												message.arg1 = --nSecond;
												hdTask.sendMessage(message);
											}
										};
										tmTimer.schedule(tmTask, 0, 1000);
										secView.setValue(Integer.toString(nSecond) + " " 
												+ getResources().getString(R.string.secunit_activity_screen));
										secView.setVisibility(View.VISIBLE);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;
				}
				}
			}
		}
	}

	// 选择图片 - 打开系统相册
	private void selectImage(final int nIndex) {
		// Opens the gallery picker; nIndex becomes the request code and returns as requestCode in
		// onActivityResult.
		Intent intent = new Intent();
		intent.setType("image/*"); 			// 开启Pictures画面Type设定为image
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 		// 选择图片
		startActivityForResult(intent, nIndex); 							// 打开相册
	}
	
	// 添加上传文件
	private void appendMessage(String strImagePath, String strImageTime, int nUserId, int nIndex) {

		// Adds an upload entry only if the converted file exists, so a missing copy is left out of
		// the map; each entry starts with prog 0 so the MSG_FILEUPEND chain treats it as pending.
		try {
			File fImage = new File(strImagePath);

			// 检测文件
			if (fImage.isFile() && fImage.exists()) {
				JSONObject jsnMessage = new JSONObject();

				jsnMessage.put("type", 2);
				jsnMessage.put("prog", 0);
				jsnMessage.put("rlst", 0);
				jsnMessage.put("taskid", nSeleWixiId);
				jsnMessage.put("filename", fImage.getName());
				jsnMessage.put("filepath", strImagePath);
				jsnMessage.put("filetime", strImageTime);

				// Keyed by file name, so an entry with the same name replaces the earlier one.
				mapFile.put(fImage.getName(), jsnMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 设置按钮
	private void disenableButton() {
		// Locks every slot button plus cancel and commit; callers then unlock only what the
		// current step allows.
		btnImage1.setEnabled(false);
		btnImage1.setBackgroundResource(R.drawable.btnnormdisable24);
		btnImage2.setEnabled(false);
		btnImage2.setBackgroundResource(R.drawable.btnnormdisable24);
		btnImage3.setEnabled(false);
		btnImage3.setBackgroundResource(R.drawable.btnnormdisable24);
		btnImage4.setEnabled(false);
		btnImage4.setBackgroundResource(R.drawable.btnnormdisable24);
		btnImage5.setEnabled(false);
		btnImage5.setBackgroundResource(R.drawable.btnnormdisable24);
		btnCancel.setEnabled(false);
		btnCancel.setBackgroundResource(R.drawable.btnlogindisable);
		btnCommit.setEnabled(false);
		btnCommit.setBackgroundResource(R.drawable.btnlogindisable);
	}
}
