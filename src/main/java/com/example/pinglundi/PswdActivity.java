/*
 * Change-password screen. A right-button broadcast validates the three fields and, if they pass,
 * asks MainService to run updatePswd. The service's code 14 reply then clears the fields on
 * success or shows a failure toast. onResume starts the service with only the class name, and the
 * receiver registered in onCreate is removed in onDestroy.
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
import android.widget.EditText;
import android.widget.Toast;

//修改密码
public class PswdActivity extends Activity {
	private static final String TAG = "PswdActivity";
	private PswdReceiver receiver = new PswdReceiver();
	private EditText edtOldPswd = null,edtNewPswd = null,edtChkPswd = null;
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pswd);
		edtOldPswd = (EditText)findViewById(R.id.oldpswd);
		edtNewPswd = (EditText)findViewById(R.id.newpswd);
		edtChkPswd = (EditText)findViewById(R.id.chkpswd);//确认新密码
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_PSWD);
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.PswdActivity");
		startService(intService);
	}
	@Override
	protected void onDestroy(){
		// Pairs with the register call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.pswd, menu);
		return true;
	}
	/**Menu监控*/
	@Override
	public boolean onMenuOpened(int featureId,Menu menu){
		// Forwards the menu press as a broadcast; returning false stops the system menu from
		// showing.
		BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_MAINMENU);
		return false;
	}
	/**Key按键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed and forwarded as a broadcast instead of finishing the activity here.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_CODEBACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**接收服务发出的广播*/
	private class PswdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_PSWD)){
				return;
			}
			switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
			case 14://修改结果
				// Only result 1 counts as success. Any other value, including the default when the
				// extra is missing, shows the failure text and keeps the typed fields.
				if (1==intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT)){
					edtOldPswd.setText("");
					edtNewPswd.setText("");
					edtChkPswd.setText("");
					Toast.makeText(PswdActivity.this, R.string.succ_activity_pswd, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(PswdActivity.this, R.string.fail_activity_pswd, Toast.LENGTH_SHORT).show();
				}
				break;
			case BroadcastMsg.MSG_BTNRIGHT://提交修改
				String strOld = edtOldPswd.getText().toString();
				String strNew = edtNewPswd.getText().toString();
				// The checks run in order (old empty, new empty, confirmation mismatch) and only
				// the first failure is reported.
				if (strOld.length()<=0){
					Toast.makeText(PswdActivity.this, R.string.tipsold_activity_pswd, Toast.LENGTH_SHORT).show();
				}else if (strNew.length()<=0){
					Toast.makeText(PswdActivity.this, R.string.tipsnew_activity_pswd, Toast.LENGTH_SHORT).show();
				}else if (!strNew.equals(edtChkPswd.getText().toString())){
					Toast.makeText(PswdActivity.this, R.string.tipschk_activity_pswd, Toast.LENGTH_SHORT).show();
				}else{
					// The passwords travel as extras to the service, which passes them to the
					// socket call.
					Intent intService = new Intent(PswdActivity.this,MainService.class);
					intService.putExtra("STARTCLASS", "com.example.pinglundi.PswdActivity");
					intService.putExtra("STARTQUERY", "updatePswd");
					intService.putExtra("OLDPSWD", strOld);
					intService.putExtra("NEWPSWD", strNew);
					startService(intService);
				}
				break;
			default:
				break;
			}
		}
	}
}
