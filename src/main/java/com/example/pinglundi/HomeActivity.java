/*
 * Shows the home screen: a welcome line, a welcome image and four description lines, the last of
 * them drawn in red and bold through Html.fromHtml. Tapping the welcome text asks, over the soft
 * channel, for a switch to the JW_ACTION_TASK view. The receiver shows a waiting animation when a
 * MSG_SOCKRESULT result fails and restores the still image when one succeeds. It also puts the
 * user's nickname into the welcome line when a user-info reply arrives on JW_ACTION_HOME. Like
 * ConfActivity, it restarts MainService on each resume and pairs register in onCreate with
 * unregister in onDestroy.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class HomeActivity extends Activity {
	//相关对应的属性值
    //////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "HomeActivity";
    //定义全局的系统Receiver变量
    private HomeReceiver receiver = new HomeReceiver();
    //欢迎部分的定义
    private ImageView imgTop = null;
    private TextView txtWelcome = null;
    private ImageView imgWelcome = null;
    private TextView lbDescribe = null;
    /**
     * True while the welitem animation is shown and false while the still welcome image is shown;
     * onCreate sets it to false to match the image it sets.
     */
    private boolean mIsWelcome = false;
    ///////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		imgTop = (ImageView)findViewById(R.id.imgtop);
		txtWelcome = (TextView)findViewById(R.id.txtwelcome);
		imgWelcome = (ImageView)findViewById(R.id.imgwelcome);
		lbDescribe = (TextView)findViewById(R.id.lbdescribe);
		//初始化其他的相关参数
		String describe1 = this.getResources().getString(R.string.describe1_activity_home);
		String describe2 = this.getResources().getString(R.string.describe2_activity_home);
		String describe3 = this.getResources().getString(R.string.describe3_activity_home);
		String describe4 = this.getResources().getString(R.string.describe4_activity_home);
		// The four strings are joined with <br>, and only the fourth is wrapped in the red font
		// and bold tags; any HTML inside the strings themselves is also interpreted by fromHtml.
		lbDescribe.setText(Html.fromHtml(describe1+"<br>"+describe2+"<br>"+describe3+"<br>"+"<font color=\"#FF0000\"><b>"+describe4+"</font></b>"));
		txtWelcome.setText(R.string.welcome_activity_home);
		imgWelcome.setBackgroundResource(R.drawable.welcome);
		mIsWelcome = false;
		//参数绑定事件
		txtWelcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(); 
		        myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
		        myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_SELEVIEW);
		        //传递代码数值到主程序
		        myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
		        // TABNAME names the view to select and STRJSN is sent empty, so whoever handles
		        // MSG_SELEVIEW gets no payload with this request.
		        myIntent.putExtra("TABNAME", BroadcastMsg.JW_ACTION_TASK);
		        myIntent.putExtra("STRJSN", "");
		        sendBroadcast(myIntent);
			}
		});
		//动态挂接软件消息BroadcastReceiver
        BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_HOME);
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
        Intent intService = new Intent(HomeActivity.this, MainService.class);
        intService.putExtra("STARTCLASS", "com.example.pinglundi.HomeActivity");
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
		unregisterReceiver(receiver);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}
	
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Intent myIntent = new Intent(); 
        myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
        myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU);
        //传递代码数值到主程序
        myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
        sendBroadcast(myIntent);
        return false;
    }
	//软件主消息的广播接收类
    //////////////////////////////////////////////////////////////////////////////////////////
    private class HomeReceiver extends BroadcastReceiver {
    	@Override 
        public void onReceive(Context context, Intent intent) { 
    		if(intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)){//处理软件框架消息
    			int nMsgName = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
    			switch(nMsgName){
    			case BroadcastMsg.MSG_SOCKRESULT://来自服务端的消息调用
    				int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
    				// Trace: for results 0, 0, 2, the first 0 starts the animation, the second 0
    				// is skipped, and the 2 stops the animation and restores the image; any
    				// nonzero result counts as success here.
    				if(nResult==0){//没有结果表示网络访问出现问题，此时播放等待动画
    					if(!mIsWelcome){//避免重复切换
    						mIsWelcome = true;
    						txtWelcome.setTextColor(Color.GRAY);
    						imgWelcome.setBackgroundResource(R.drawable.welitem);
    						// The cast relies on welitem being an animation drawable; the
    						// background is set first, so getBackground returns that animation
    						// when start is called.
    						AnimationDrawable aniWelcome = (AnimationDrawable)imgWelcome.getBackground();
    						aniWelcome.start();
    					}
    				}else{//网络访问成功，恢复欢迎图片
    					if(mIsWelcome){//避免重复切换
    						mIsWelcome = false;
    						// stop is called on the current background before it is swapped back,
    						// because welcome is a still image and only the animation needs
    						// stopping.
    						AnimationDrawable aniWelcome = (AnimationDrawable)imgWelcome.getBackground();
    						aniWelcome.stop();
    						txtWelcome.setTextColor(Color.BLACK);
    						imgWelcome.setBackgroundResource(R.drawable.welcome);
    					}
    				}
    				break;
    			}
    		}else if(intent.getAction().equals(BroadcastMsg.JW_ACTION_HOME)){//处理自定义的接口方法
    			int nMsgName = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
    			switch(nMsgName){
    			// Messages 3 and 13 share one handler, and both must carry result 1 and a JSON
    			// body in STRJSN.
    			case 3:
    			case 13://获取用户信息后触发
    				String strJsn = intent.getStringExtra("STRJSN");
    				int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
    				if(1==nResult){
    					try{
    						JSONObject jsnUser = new JSONObject(strJsn);
    						// The nickname is put before the welcome string, with a space between
    						// them. A body without nickname throws; the exception is printed and
    						// the text stays as it was. The text color set by the animation branch
    						// is not changed here.
    						txtWelcome.setText(jsnUser.getString("nickname")+" "+HomeActivity.this.getResources().getString(R.string.welcome_activity_home));
    					}catch(Exception e){
    						e.printStackTrace();
    					}
    				}
    				break;
    			}
    		}
    	}
	}
    //////////////////////////////////////////////////////////////////////////////////////////
}
