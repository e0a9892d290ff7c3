/*
 * Shows the selected task's web page in a WebView. Each onResume starts MainService with the query
 * load. The service's MSG_FLASHVALUE broadcast then carries the task JSON, and its url is loaded
 * only when it differs from the one kept in strUrl. The header's right button, relayed as
 * MSG_BTNRIGHT, reloads the current url.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

//任务网页
public class WebActivity extends Activity {
	private static final String TAG = "WebActivity";
	private WebReceiver receiver = new WebReceiver();
	private WebView webTask = null;
	/**
	 * Stays empty until a task JSON with a url arrives. The reload case checks its length.
	 */
	private String strUrl = "";//任务网址
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		webTask = (WebView)findViewById(R.id.taskweb);
		//在本页内打开链接，出错时提示
		webTask.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning false lets this WebView load clicked links itself instead of handing
				// them to another app.
				return false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				// Each load error shows one toast, and the page is not retried.
				Toast.makeText(WebActivity.this, R.string.erro_activity_web, Toast.LENGTH_SHORT).show();
			}
		});
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_WEB);
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.WebActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
	}
	@Override
	protected void onDestroy(){
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.web, menu);
		return true;
	}
	/**Menu监控*/
	@Override
	public boolean onMenuOpened(int featureId,Menu menu){
		BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_MAINMENU);
		return false;
	}
	/**Key按键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_CODEBACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**接收服务发出的广播*/
	private class WebReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_WEB)){
				return;
			}
			switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
			case BroadcastMsg.MSG_FLASHVALUE://选中的任务
				try {
					JSONObject jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
					// The comparison stops the same page from reloading every time the screen
					// resumes. A task JSON without a url leaves the page unchanged.
					if (jsnTask.has("url")&&!jsnTask.getString("url").equals(strUrl)){
						strUrl = jsnTask.getString("url");
						webTask.loadUrl(strUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BroadcastMsg.MSG_BTNRIGHT://重新打开
				// Before any url has arrived, the reload button does nothing.
				if (strUrl.length()>0){
					webTask.loadUrl(strUrl);
				}
				break;
			default:
				break;
			}
		}
	}
}
