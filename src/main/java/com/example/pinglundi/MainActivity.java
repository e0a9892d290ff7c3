/*
 * Hosts a tab shell that swaps embedded child activities in and out of one scroll container.
 * onCreate shows a rotating splash image unless the background service is already running, wires
 * the header buttons and the gesture detector, and registers a receiver; onResume then starts the
 * service. Broadcasts drive the state: a login result sets mIsLogin, a load progress of 100 opens
 * the home tab, and other messages open the menu, switch tabs, scroll or simulate the back key.
 * showTabActivity is the only place that changes mStrSeleTabName, and the header buttons, the back
 * key and the fling handler all branch on that value.
 */
package com.example.pinglundi;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 主活动管理器
public class MainActivity extends ActivityGroup implements View.OnTouchListener, GestureDetector.OnGestureListener {
	// 测试标识
	private static final String TAG = "MainActivity";

	// 广播接收器
	private MainReceiver receiver = new MainReceiver();

	// 滑动容器
	private ScrollView mContainer = null;

	// 触摸手势实例
	private GestureDetector mGestureDetector = null;

	// 菜单窗口
	private PopupWindow mMenuWindow = null;

	// 菜单列表适配器
	private MenuAdapter mMenuAdapter = null;

	// 存储接口
	private SharedPreferences spConfig = null;

	// 加载背景视图
	private LinearLayout mLayLoad = null;
	// 顶部标题视图
	private LinearLayout mLayHead = null;

	// 加载背景图标
	private ImageView mImgLoad = null;

	/**
	 * Header title text, set per tab by showTabActivity.
	 */
	private TextView mTxtTitle = null;

	// 左边按钮
	private Button mBtnLeft = null;
	// 右边按钮
	private Button mBtnRight = null;

	//当前选择的TAB名
	private String mStrSeleTabName = "";

	//当前菜单项选择
	private int nMenuSelect = 0;

	/**
	 * Set only by the login broadcast in MainReceiver. showMenu does nothing while it is false, so
	 * the left button, a right fling, the menu key and the menu message cannot open the popup
	 * before a successful login.
	 */
	private boolean mIsLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view below is looked up after this call, so the layout must contain all of their
		// ids.
		setContentView(R.layout.activity_main);

		Log.d(TAG, "onCreate");
		// 获取存储接口
		spConfig = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// 赋值加载背景视图
		mLayLoad = (LinearLayout)this.findViewById(R.id.loadlayout);
		// 赋值加载背景图标
		mImgLoad = (ImageView)this.findViewById(R.id.imgloading);
		// This drawable must be an AnimationDrawable, because it is cast back to one before start
		// and stop below.
		mImgLoad.setBackgroundResource(R.drawable.loaditem);
		//顶部标题视图
		mLayHead = (LinearLayout)this.findViewById(R.id.headlayout);

		//滚动容器
		mContainer = (ScrollView)this.findViewById(R.id.containerBody);
		// onCreate runs before onResume starts the service, so a running service here means an
		// earlier instance already started it. In that case the splash is skipped and the body is
		// shown at once.
		if(isServiceRunning("com.example.pinglundi.MainService")) {
			// 隐藏加载背景视图
			mLayLoad.setVisibility(View.GONE);
			mLayHead.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
		}
		else {
			// 读取背景图索引
			int nIndex = spConfig.getInt("MAIN_INDEX", 0);
			// 显示第几张背景图
			switch(nIndex) {
			// Picks the splash image from the stored index. Any value outside 0 to 3 falls back to
			// the first image.
			case 0:
				mLayLoad.setBackgroundResource(R.drawable.loading);
				break;
			case 1:
				mLayLoad.setBackgroundResource(R.drawable.loading1);
				break;
			case 2:
				mLayLoad.setBackgroundResource(R.drawable.loading2);
				break;
			case 3:
				mLayLoad.setBackgroundResource(R.drawable.loading3);
				break;
			default:
				mLayLoad.setBackgroundResource(R.drawable.loading);
				break;
			}
			// 背景图索引自增一
			nIndex++;
			// 判断范围0～3
			nIndex = (nIndex>=4)? 0 : nIndex;
			// 保存数据
			// 使用editor接口
			SharedPreferences.Editor editor = spConfig.edit();
			// The index advances modulo 4, so each launch shows the next image. For example, a
			// stored 3 shows loading3 and saves 0 for the next launch.
			editor.putInt("MAIN_INDEX", nIndex);
			// 提交数据
			editor.commit();
			// 开始播放动画
			AnimationDrawable aniLoad = (AnimationDrawable)mImgLoad.getBackground();
			// The animation runs only on the splash path, and the delayed task below stops it.
			aniLoad.start();
			// 3秒后隐藏加载背景视图
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// 隐藏加载背景视图
					mLayLoad.setVisibility(View.GONE);
					// After 3000 ms the splash and header are hidden and the body is shown. Only
					// showTabActivity makes the header visible again, and only for tabs other than
					// login.
					mLayHead.setVisibility(View.GONE);
					mContainer.setVisibility(View.VISIBLE);
					// 停止动画
					AnimationDrawable aniLoad = (AnimationDrawable)mImgLoad.getBackground();
					aniLoad.stop();
				}
			}, 3000);
		}
		//顶部标题
		mTxtTitle = (TextView)this.findViewById(R.id.txttitle);

		//左边按钮
		mBtnLeft = (Button)this.findViewById(R.id.btnheadleft);
		//获取焦点
		mBtnLeft.setFocusable(true);
		//获取触摸焦点
		mBtnLeft.requestFocus();
		//监听按钮
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				hideSoftInput(v, true);
				// The left button does nothing on the login tab or before any tab is set. On home,
				// or on an unlisted tab name, it opens the menu. On the other tabs it steps up one
				// level: write and screen go to task, web goes to write, and all the rest go to
				// home. This is the same mapping the back key uses in onKeyDown.
				if(!mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_LOGIN))
				{
					if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_HOME)) {
						// On home, showTabActivity gives this button the headleftmenu background.
						// On every other tab it gets headleftback.
						showMenu(v);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_TASK)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_COMM)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEIXIN)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_USER)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_BANK)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_CONF)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WRITE)) {
						showTabActivity(BroadcastMsg.JW_ACTION_TASK);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEB)) {
						showTabActivity(BroadcastMsg.JW_ACTION_WRITE);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_REBATE)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_PSWD)) {
						showTabActivity(BroadcastMsg.JW_ACTION_HOME);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_SCREEN)) {
						showTabActivity(BroadcastMsg.JW_ACTION_TASK);
					}
					else if(!mStrSeleTabName.equals("")) {
						showMenu(v);
					}
				}
			}
		});

		//右边按钮
		mBtnRight = (Button)this.findViewById(R.id.btnheadright);
		//获取焦点
		mBtnRight.setFocusable(true);
		//获取触摸焦点
		mBtnRight.requestFocus();
		//监听按钮
		mBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = null;
				// 隐藏软键盘
				hideSoftInput(v, true);
				// The right button is inert on login, home and task. For most tabs it broadcasts
				// MSG_BTNRIGHT with RES_DEFAULT on the tab's own action, so the child activity can
				// react. Write opens the web tab instead, and conf does nothing.
				if(!mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_LOGIN) &&
						!mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_HOME) &&
						!mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_TASK))
				{
					if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_COMM)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_COMM);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEIXIN)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_WEIXIN);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_USER)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_USER);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_BANK)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_BANK);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_CONF)) {
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WRITE)) {
						// From write, the right button moves forward to web. The left button or
						// the back key on web returns to write.
						showTabActivity(BroadcastMsg.JW_ACTION_WEB);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEB)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_WEB);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_REBATE)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_REBATE);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_PSWD)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_PSWD);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
					else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_SCREEN)) {
						//发送信息
						myIntent = new Intent();
						myIntent.setAction(BroadcastMsg.JW_ACTION_SCREEN);
						myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_BTNRIGHT);
						myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						sendBroadcast(myIntent);
					}
				}
			}
		});

		// 初始化触摸手势实例
		mGestureDetector = new GestureDetector(this);		
		//设置判断长按事件：默认为长按事件
		mGestureDetector.setIsLongpressEnabled(true);
		//设置监听触摸事件
		LinearLayout layOut = (LinearLayout)this.findViewById(R.id.mainlayout);
		//设置支持长按事件监听
		layOut.setLongClickable(true);
		//设置监听触摸事件
		layOut.setOnTouchListener(this);
		//注册广播接收器
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_LOGIN);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The service is started on every resume, not only the first. The extras name this class
		// as the starter and ask for a load.
		Intent intService = new Intent(MainActivity.this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.MainActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, pairing with the register call at
		// the end of onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {  
		Log.d(TAG, "Fling onTouch");
		// Touches on the main layout go to the same gesture detector that dispatchTouchEvent also
		// feeds, and the callbacks below decide the result.
		return mGestureDetector.onTouchEvent(event);
	}  

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "Fling onDown");
		// Returning false for the down event reports it as unconsumed, so dispatchTouchEvent lets
		// it reach the views as usual.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d(TAG, "Fling onFling");
		boolean bflingLeft = false;
		//判断是否向左滑动
		if((e1.getX()-e2.getX() > 50)&&(Math.abs(velocityX) > 0)) {		
			bflingLeft = true;			
		}
		//判断是否向右滑动
		else if ((e2.getX()-e1.getX()>50)&&(Math.abs(velocityX) > 0)) {
			bflingLeft = false;
		}
		else {
			return false;
		}
		// Only a right fling acts, and not on the web tab; it opens the menu under the left
		// button. Every path returns false, so the fling is never reported as consumed.
		if(!bflingLeft && !mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEB)) {
			showMenu(mBtnLeft);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "Fling onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d(TAG, "Fling onScroll");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "Fling onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "Fling onSingleTapUp");
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.d(TAG, "Fling dispatchTouchEvent");
		// Every touch in the window goes through the detector first and is withheld from the views
		// only if a callback reports it consumed. onDown, onScroll, onSingleTapUp and onFling all
		// return false here, so events normally go on to super.
		if(mGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	// 处理按下后退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bOnKeyDown = false;
		// Back on login or home uses the default handling. On the other known tabs it goes up one
		// level with the same mapping as the left button, and the key is consumed. An unknown
		// nonempty tab goes to home. With no tab set yet, the key is swallowed and nothing
		// happens.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e(TAG, mStrSeleTabName);
			if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_LOGIN)) {
				bOnKeyDown = super.onKeyDown(keyCode, event);
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_HOME)) {
				bOnKeyDown = super.onKeyDown(keyCode, event);
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_TASK)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_COMM)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEIXIN)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_USER)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_BANK)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_CONF)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WRITE)) {
				showTabActivity(BroadcastMsg.JW_ACTION_TASK);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WEB)) {
				showTabActivity(BroadcastMsg.JW_ACTION_WRITE);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_REBATE)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_PSWD)) {
				showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				bOnKeyDown = true;
			}
			else if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_SCREEN)) {
				showTabActivity(BroadcastMsg.JW_ACTION_TASK);
				bOnKeyDown = true;
			}
			else {
				if(!mStrSeleTabName.equals("")) {
					showTabActivity(BroadcastMsg.JW_ACTION_HOME);
				}
				bOnKeyDown = true;
			}
		}
		else {
			bOnKeyDown = super.onKeyDown(keyCode, event);
		}
		return bOnKeyDown;
	}

	// 创建菜单选项
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the options menu be shown, and that is the path that triggers
		// onMenuOpened below.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	// 打开菜单选项
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key shows the custom popup instead. Returning false keeps the system options
		// menu from opening.
		showMenu(mBtnLeft);
		return false;
	}

	// 选择菜单选项
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 隐藏软键盘
	 * @param cView
	 * @param bHide
	 */
	private void hideSoftInput(View cView,boolean bHide) {
		InputMethodManager imm = 
				(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// When bHide is true, the keyboard for the view's window is hidden. Otherwise the keyboard
		// is toggled, but only while the input method is active. Every caller in this class passes
		// true.
		if(bHide) {
			imm.hideSoftInputFromWindow(cView.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else if(imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 切换TAB显示
	 * @param strTabName
	 */
	private void showTabActivity(String strTabName) {
		// 判断当前若不是该TAB,则刷新显示
		if(!mStrSeleTabName.equals(strTabName)) {
			// Reopening the current tab does nothing, so repeated taps do not restart the child.
			// Each branch sets the menu highlight index, the header look and the title, then
			// starts the child activity with the tab name as its id and puts its decor view in the
			// container. strTabName must be non-null, because every branch calls equals on it. An
			// unlisted name matches no branch but is still stored as the current tab.
			if(strTabName.equals(BroadcastMsg.JW_ACTION_LOGIN)) {
				nMenuSelect = 0;
				// The login tab hides the header entirely and resets the menu highlight to the
				// home entry.
				mLayHead.setVisibility(View.GONE);
				Intent myIntent = new Intent(MainActivity.this,LoginActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The old content is removed first because a ScrollView can hold only one direct
				// child.
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_HOME)) {
				nMenuSelect = 0;
				// Home shows the header with the menu icon on the left and a right button with no
				// text.
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftmenu);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText("");
				mTxtTitle.setText(R.string.title_activity_home);
				Intent myIntent = new Intent(MainActivity.this,HomeActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_TASK)) {
				nMenuSelect = 1;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.righttask_activity_main);
				mTxtTitle.setText(R.string.title_activity_task);
				Intent myIntent = new Intent(MainActivity.this,TaskActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_COMM)) {
				nMenuSelect = 2;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightcomm_activity_main);
				mTxtTitle.setText(R.string.title_activity_comm);
				Intent myIntent = new Intent(MainActivity.this,CommActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_WEIXIN)) {
				nMenuSelect = 3;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightweixin_activity_main);
				mTxtTitle.setText(R.string.title_activity_weixin);
				Intent myIntent = new Intent(MainActivity.this,WeixinActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_USER)) {
				nMenuSelect = 4;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightuser_activity_main);
				mTxtTitle.setText(R.string.title_activity_user);
				Intent myIntent = new Intent(MainActivity.this,UserActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_BANK)) {
				nMenuSelect = 5;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightbank_activity_main);
				mTxtTitle.setText(R.string.title_activity_bank);
				Intent myIntent = new Intent(MainActivity.this,BankActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_CONF)) {
				nMenuSelect = 6;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.rightconf_activity_main);
				mTxtTitle.setText(R.string.title_activity_conf);
				Intent myIntent = new Intent(MainActivity.this,ConfActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_WRITE)) {
				// Write, web and screen all share highlight 1 with task, so the menu marks the
				// task entry while any of them is open. The other tabs use their own menu
				// positions 2 to 8.
				nMenuSelect = 1;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightwrite_activity_main);
				mTxtTitle.setText(R.string.title_activity_write);
				Intent myIntent = new Intent(MainActivity.this,WriteActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_WEB)) {
				nMenuSelect = 1;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightweb_activity_main);
				mTxtTitle.setText(R.string.title_activity_web);
				Intent myIntent = new Intent(MainActivity.this,WebActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_REBATE)) {
				nMenuSelect = 7;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightrebate_activity_main);
				mTxtTitle.setText(R.string.title_activity_rebate);
				Intent myIntent = new Intent(MainActivity.this,RebateActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_PSWD)) {
				nMenuSelect = 8;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightpswd_activity_main);
				mTxtTitle.setText(R.string.title_activity_pswd);
				Intent myIntent = new Intent(MainActivity.this,PswdActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			else if(strTabName.equals(BroadcastMsg.JW_ACTION_SCREEN)) {
				nMenuSelect = 1;
				mLayHead.setVisibility(View.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightscreen_activity_main);
				mTxtTitle.setText(R.string.title_activity_screen);
				Intent myIntent = new Intent(MainActivity.this,ScreenActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContainer.removeAllViews();
				mContainer.addView(getLocalActivityManager().startActivity(
						strTabName, myIntent).getDecorView());
			}
			// 设置当前显示TAB名
			mStrSeleTabName = strTabName;
		}
	}
	//检查服务是否运行
	private boolean isServiceRunning(String strClassName) {
		boolean isRunning = false;    
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);    
		List<ActivityManager.RunningServiceInfo> serviceList = 
				activityManager.getRunningServices(Integer.MAX_VALUE);
		// Walks every running service, with Integer.MAX_VALUE as the limit, and compares full
		// class names exactly. It returns false when nothing matches.
		for(ActivityManager.RunningServiceInfo runningInfo:serviceList){
			if(runningInfo.service.getClassName().equals(strClassName)){
				isRunning = true;
				break;
			}
		}        
		return isRunning;        
	}

	/**
	 * 显示菜单
	 * @param v
	 */
	private void showMenu(View v) {
		// The popup is built on the first call and reused afterwards. Later calls toggle it: a
		// showing popup is dismissed, otherwise the highlight is refreshed and the popup drops
		// down below v.
		if(mIsLogin) {
			if(mMenuWindow == null){
				// 从XML文件创建一个View
				View menuView = MainActivity.this.getLayoutInflater().
						inflate(R.layout.menu_main, null, false);
				// 生成一个PopupWindow的实例，width和height分别为以像素计的宽和高。
				mMenuWindow = new PopupWindow(menuView, 100, 224, true);
				// The 100 by 224 size given to the constructor is replaced at once by
				// wrap-content, so the menu layout decides the real size.
				mMenuWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mMenuWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				//设置弹出动画
				mMenuWindow.setAnimationStyle(R.style.AnimationFade);
				mMenuWindow.update();
				//true:允许响应触屏外事件(如在PopupWindow显示的情况下，点击它周围，其就会消失)
				mMenuWindow.setOutsideTouchable(true);
				//true:该popupwindow是否允许设置触屏
				mMenuWindow.setTouchable(true);
				//true:该popupWindow是否允许获取焦点
				mMenuWindow.setFocusable(true);
				//设置事件
				menuView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {		
						// A touch that reaches the popup's root view closes it and is consumed.
						// Row taps are handled by the list's item listener instead.
						if(mMenuWindow != null && mMenuWindow.isShowing()){					
							mMenuWindow.dismiss();
							return true;
						}
						return false;
					}
				});
				//设置事件
				menuView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {				
						if(mMenuWindow != null && mMenuWindow.isShowing()) {				
							mMenuWindow.dismiss();
						}
					}
				});
				// The adapter is created only here, together with the window. The else branch
				// relies on mMenuWindow and mMenuAdapter always being set as a pair.
				mMenuAdapter = new MenuAdapter(mMenuWindow.getContentView().getContext());      
				ListView listView = (ListView)menuView.findViewById(R.id.menulistview);
				listView.setAdapter(mMenuAdapter);
				listView.setItemsCanFocus(false);  
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						if(mMenuWindow != null && mMenuWindow.isShowing()) {				
							mMenuWindow.dismiss();
						}
						mMenuAdapter.setSelect(position);
						// Positions follow the order of addItem below: 0 is home and 8 is pswd.
						// Any other position, which in practice is the exit row at 9, stops the
						// service and finishes this activity.
						switch(position) {
						case 0:
							showTabActivity(BroadcastMsg.JW_ACTION_HOME);
							break;
						case 1:
							showTabActivity(BroadcastMsg.JW_ACTION_TASK);
							break;
						case 2:
							showTabActivity(BroadcastMsg.JW_ACTION_COMM);
							break;
						case 3:
							showTabActivity(BroadcastMsg.JW_ACTION_WEIXIN);
							break;
						case 4:
							showTabActivity(BroadcastMsg.JW_ACTION_USER);
							break;
						case 5:
							showTabActivity(BroadcastMsg.JW_ACTION_BANK);
							break;
						case 6:
							showTabActivity(BroadcastMsg.JW_ACTION_CONF);
							break;
						case 7:
							showTabActivity(BroadcastMsg.JW_ACTION_REBATE);
							break;
						case 8:
							showTabActivity(BroadcastMsg.JW_ACTION_PSWD);
							break;
						default:
							// 退出:停止服务并关闭界面
							Intent intService = new Intent(MainActivity.this, MainService.class);  
							stopService(intService);
							finish();
							break;
						}
					}        
				});
				// Rows are added after the adapter is attached but before the first show, so the
				// list has all ten rows when it first draws.
				mMenuAdapter.addItem(R.drawable.menuhome,
						getResources().getString(R.string.menuhome_activity_main));
				mMenuAdapter.addItem(R.drawable.menutask,
						getResources().getString(R.string.menutask_activity_main));
				mMenuAdapter.addItem(R.drawable.menucomm,
						getResources().getString(R.string.menucomm_activity_main));
				mMenuAdapter.addItem(R.drawable.menuweixin,
						getResources().getString(R.string.menuweixin_activity_main));
				mMenuAdapter.addItem(R.drawable.menuuser,
						getResources().getString(R.string.menuuser_activity_main));
				mMenuAdapter.addItem(R.drawable.menubank,
						getResources().getString(R.string.menubank_activity_main));
				mMenuAdapter.addItem(R.drawable.menuconf,
						getResources().getString(R.string.menuconf_activity_main));
				mMenuAdapter.addItem(R.drawable.menurebate,
						getResources().getString(R.string.menurebate_activity_main));
				mMenuAdapter.addItem(R.drawable.menupswd,
						getResources().getString(R.string.menupswd_activity_main));
				mMenuAdapter.addItem(R.drawable.menuexit,
						getResources().getString(R.string.menuexit_activity_main));
				// Highlights the row for the current tab. For example, nMenuSelect is 1 while
				// write is open, so the task row is marked.
				mMenuAdapter.setSelect(nMenuSelect);
				mMenuWindow.showAsDropDown(v, 0, 0);
			} else {
				// 显示窗口    
				if(mMenuWindow.isShowing()) {
					mMenuWindow.dismiss();
				}else {
					mMenuAdapter.setSelect(nMenuSelect);
					mMenuWindow.showAsDropDown(v, 0, 0);
				}
			}
		}
	}
	// 自定义广播接收器
	private class MainReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the soft and login actions are handled. Any other action is ignored.
			if(intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)) {
				switch(intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)) {
				case BroadcastMsg.MSG_MAINMENU:
					showMenu(mBtnLeft);
					break;
				case BroadcastMsg.MSG_SELEVIEW:
					// The tab to open comes from the TABNAME extra and goes through the same no-op
					// check as every other tab switch.
					showTabActivity(intent.getStringExtra("TABNAME"));
					break;
				case BroadcastMsg.MSG_CODEBACK:
					// 模拟按下后退键
					long lNow = SystemClock.uptimeMillis();
					// Back is simulated by calling onKeyDown directly with a synthetic down event.
					// It therefore follows the same tab-stepping rules as the hardware key,
					// without passing through dispatch.
					onKeyDown(KeyEvent.KEYCODE_BACK, 
							new KeyEvent(lNow, lNow, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
					break;
				case BroadcastMsg.MSG_SCROLL:
					// Scroll requests act only on the write tab and only when the result extra is
					// negative. The container then scrolls vertically by the VALUE extra, or by 0
					// if that extra is absent.
					if(mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_WRITE)) {
						if(intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT) < 0) {
							mContainer.scrollBy(0, intent.getIntExtra("VALUE", 0));
						}
					}
					break;
				default:
					break;
				}
			}
			else if(intent.getAction().equals(BroadcastMsg.JW_ACTION_LOGIN)) {
				switch(intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)) {
				// Message code 2 carries the login outcome in the result extra. A value of 1 marks
				// the user as logged in. Any other value clears the flag and opens the login tab.
				case 2:
					int nLogin = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if(1 == nLogin){
						//登录成功
						mIsLogin = true;
					}
					else {
						//重新登录
						mIsLogin = false;
						showTabActivity(BroadcastMsg.JW_ACTION_LOGIN);
					}
					break;
				case BroadcastMsg.MSG_LOADPROGRESS:
					int nInfot = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					// A progress of exactly 100 opens home, but only when no tab is open yet or
					// the login tab is showing, so a later load does not move the user off another
					// tab.
					if(100 == nInfot){
						if(mStrSeleTabName.length() <= 0 || mStrSeleTabName.equals(BroadcastMsg.JW_ACTION_LOGIN)) {
							showTabActivity(BroadcastMsg.JW_ACTION_HOME);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
	/**菜单列表适配器**/
	private class MenuAdapter extends BaseAdapter {
		/**当前选择的列项**/
		private int nSelePosition = 0;
		// 信息绑定视图
		private LayoutInflater mInflater = null;
		/**列表数据**/
		private List<Map<String,Object>> mListData = new ArrayList<Map<String,Object>>();
		
		/**
		 * The inflater comes from the context of the popup content that showMenu passes in.
		 */
		public MenuAdapter(Context context){
			// 初始化实例
			mInflater = LayoutInflater.from(context);       
		}
		/**
		 * Each row is a map with the keys itemicon (a drawable id) and itemname. getView reads
		 * these same keys back, so the two must stay in step.
		 */
		public void addItem(int nIcon,String strName){    
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("itemicon",nIcon);
			map.put("itemname",strName);
			mListData.add(map);
		}    
		/**
		 * This only stores the index. The background changes the next time getView draws the rows,
		 * for example when the popup is shown again.
		 */
		public void setSelect(int nSelePosition) {
			this.nSelePosition = nSelePosition;
		}
		@Override        
		public int getCount() {
			return mListData.size();
		}
		@Override        
		public Object getItem(int position) {
			return mListData.get(position);
		}
		@Override        
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}
		@Override        
		public View getView(int position, View convertView, ViewGroup parent) {  
			int nIconId = 0;           
			// 获取试图项的标签
			MenuListTag listTag = null;
			View view = null;
			// 做非零值检查
			if(position >= 0 && mListData.size() > 0){
				// A recycled row reuses the tag that holds its child views, so findViewById is not
				// repeated. A new row is inflated and tagged first.
				if (convertView == null) {                    
					// 初始化标签内容
					listTag = new MenuListTag();
					// 填充列项视图
					convertView = mInflater.inflate(R.layout.list_menu, null);                     
					// 创建视图标签
					listTag.menulay = (LinearLayout)convertView.findViewById(R.id.menulay);
					listTag.itemicon = (ImageView)convertView.findViewById(R.id.itemicon);
					listTag.itemname = (TextView)convertView.findViewById(R.id.itemname);                    
					//将标签保存到视图项中
					convertView.setTag(listTag);
				}
				else {
					//根据需要从视图项中获取标签
				    listTag = (MenuListTag)convertView.getTag();
				}
				// The icon was stored as an int and comes back boxed, hence the Integer cast. The
				// selected row then gets the menuhead background, and the other rows get menuback.
				nIconId = (Integer)mListData.get(position).get("itemicon");
				// 选择
				listTag.menulay.setBackgroundResource(
						(nSelePosition == position)?R.drawable.menuhead:R.drawable.menuback);
				// 设置可视对象
				listTag.itemicon.setBackgroundResource(nIconId);
				listTag.itemname.setText(mListData.get(position).get("itemname").toString());
				view = convertView;
			}
			return view;
		}         
		// 列项视图标签
		private final class MenuListTag {
			/**
			 * Holds one row's views and is stored as that row's tag.
			 */
			public LinearLayout menulay;
			public ImageView itemicon;
			public TextView itemname;
		}        
	}
}
