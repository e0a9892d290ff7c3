/*
 * Shows the settings screen: six check boxes each mirror one boolean in the package-named
 * SharedPreferences and write it back on every change, and a button wipes the WebView cookies. The
 * screen joins the broadcast scheme from BroadcastMsg: it turns the menu and back keys into soft
 * messages, and it listens on JW_ACTION_CONF for a user-info reply that can unlock the
 * TIPS_CHECKSINA box. Each resume restarts MainService with this class named as the starter. The
 * receiver registered in onCreate is removed in onDestroy.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import org.json.JSONObject;

public class ConfActivity extends Activity {
	//相关对应的属性值
    //////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "ConfActivity";
    //定义全局的系统Receiver变量
    private ConfReceiver receiver = new ConfReceiver();
    //全局变量用于存储配置相关参数
    private SharedPreferences spConfig = null;
    //界面上控件对应的对象常量值
    CheckBox checkMedia = null;
    CheckBox checkVibrate = null;//震动
    CheckBox checkStatus = null;//状态栏显示
    CheckBox checkAuto = null;//开机自动启动
    CheckBox checkDele = null;
    CheckBox checkSina = null;//微博相关功能
    Button btnClear = null;//清除Cookie
    /////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf);
		//读取配置存储
        spConfig = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        checkMedia = (CheckBox)findViewById(R.id.checkmedia);
        checkVibrate = (CheckBox)findViewById(R.id.checkvibrate);
        checkStatus = (CheckBox)findViewById(R.id.checkstatus);
        checkAuto = (CheckBox)findViewById(R.id.checkauto);
        checkDele = (CheckBox)findViewById(R.id.checkdele);
        checkSina = (CheckBox)findViewById(R.id.checksina);
        btnClear = (Button)findViewById(R.id.btnclear);
        //如果当前手机系统的版本号小于4.4，就将功能置灰
        //-------------------------------------------------------------------------------------------------
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
        	// The box is grayed out here but is still set from its stored value below, and
        	// ConfReceiver enables it whenever a qualifying user-info reply arrives.
        	checkSina.setEnabled(false);
        }
        //-------------------------------------------------------------------------------------------------
        //指定相关的事件监听器
        checkMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKMEDIA", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        checkVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKVIBRATE", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        checkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKSTATUS", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        checkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKAUTO", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        checkDele.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKDELE", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        checkSina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		        SharedPreferences.Editor editor = spConfig.edit();
		        editor.putBoolean("TIPS_CHECKSINA", isChecked);
	            //提交到存储文件
	            editor.commit();
			}
		});
        //将配置文件中的默认值应用于程序当中
        checkMedia.setChecked(spConfig.getBoolean("TIPS_CHECKMEDIA", true));
        checkVibrate.setChecked(spConfig.getBoolean("TIPS_CHECKVIBRATE", true));
        checkStatus.setChecked(spConfig.getBoolean("TIPS_CHECKSTATUS", true));
        checkAuto.setChecked(spConfig.getBoolean("TIPS_CHECKAUTO", true));
        checkDele.setChecked(spConfig.getBoolean("TIPS_CHECKDELE", true));
        checkSina.setChecked(spConfig.getBoolean("TIPS_CHECKSINA", false));
        btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// createInstance must run before the sync manager can be used; removeAllCookie
				// clears the cookie store, and sync pushes the cleared state to storage before the
				// toast confirms it.
				CookieSyncManager cookieSync = CookieSyncManager.createInstance(getBaseContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieSync.sync();
				cookieSync.startSync();
				Toast.makeText(ConfActivity.this, R.string.cleartips_activity_conf, Toast.LENGTH_SHORT).show();
			}
		});
        //动态挂接软件消息BroadcastReceiver
        BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_CONF);
        //////////////////////////////////////////////////////////////////////////////////////////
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
		//启动后台服务
        Intent intService = new Intent(ConfActivity.this, MainService.class);
        intService.putExtra("STARTCLASS", "com.example.pinglundi.ConfActivity");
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
		// Pairs with the register call in onCreate; the receiver is dropped before super.onDestroy
		// runs.
		unregisterReceiver(receiver);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conf, menu);
		return true;
	}
	
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false keeps the options menu from opening. The menu key instead broadcasts
        // MSG_MAINMENU on the soft channel, which is the same intent BroadcastMsg.sendSoft would
        // build.
        Intent myIntent = new Intent(); 
        myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
        myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU);
        //传递代码数值到主程序
        myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
        sendBroadcast(myIntent);
        return false;
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean boolResult = true;
		// The back key is consumed by returning true, so the default back handling does not finish
		// the activity and only the MSG_CODEBACK broadcast goes out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//表示返回键
			Intent myIntent = new Intent(); 
	        myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
	        myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
	        //传递代码数值到主程序
	        myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
	        sendBroadcast(myIntent);
		} else {
			boolResult = super.onKeyDown(keyCode, event);
		}
		return boolResult;
	}
	
	//软件主消息的广播接收类
    //////////////////////////////////////////////////////////////////////////////////////////
    private class ConfReceiver extends BroadcastReceiver {
    	@Override 
        public void onReceive(Context context, Intent intent) { 
    		if(intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)){//调用自定义服务并传递相关的内容
    			int nMsgName = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
    			switch(nMsgName){
    			}
    		}else if(intent.getAction().equals(BroadcastMsg.JW_ACTION_CONF)){//处理自定义的接口方法
    			// Only message 13 is handled; any other code, including MSG_DEFAULT when the code
    			// is missing, falls through the switch.
    			int nMsgName = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
    			switch(nMsgName){
    			case 13://用户信息返回
    				String strJsn = intent.getStringExtra("STRJSN");
    				int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
    				// Only a result of 1 is acted on; any other result leaves the box as it is.
    				if(1==nResult){
    					try{
        					JSONObject jsnUser = new JSONObject(strJsn);
        					if(jsnUser.has("useprice")){
        						// For example, a useprice of 4.5 leaves the box as it is, while 5
        						// or 12.0 enables it. A missing key changes nothing, and a body
        						// that fails to parse changes nothing either, because the
        						// exception is only printed.
        						if(jsnUser.getDouble("useprice")>=5){//消费满5启用该选项
        							checkSina.setEnabled(true);
        						}
        					}
    					}catch(Exception e){
    						e.printStackTrace();
    					}
    				}
    				break;
    			}
    		}
    	}
	}
	///////////////////////////////////////////////////////////////////////////////////////
}
