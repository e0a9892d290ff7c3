/*
 * Shows the logged-in user's profile in five views and saves four editable fields through
 * MainService, which answers with broadcasts on JW_ACTION_USER. onCreate binds the views and
 * registers UserReceiver. Every onResume asks the service for the profile, and the receiver fills
 * the views from the JSON it returns. A save starts when the header's right button arrives as
 * MSG_BTNRIGHT: the receiver checks the four fields, packs them into JSON and starts the service
 * with updateUserInfo, whose result comes back as another broadcast. The menu and the Back key are
 * not handled here but are forwarded as soft broadcasts.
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
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

//用户信息
public class UserActivity extends Activity {
	private static final String TAG = "UserActivity";
	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy, so both
	 * calls must use this same instance.
	 */
	private UserReceiver receiver = new UserReceiver();
	private TextView txtAccount = null;
	private EditText edtNickname = null,edtMobile = null,edtBankAcco = null,edtBankUser = null;
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		txtAccount = (TextView)findViewById(R.id.account);
		edtNickname = (EditText)findViewById(R.id.nickname);
		edtMobile = (EditText)findViewById(R.id.mobile);
		edtBankAcco = (EditText)findViewById(R.id.bankacco);//提现帐号
		edtBankUser = (EditText)findViewById(R.id.bankuser);//提现帐号的户名
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_USER);
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		//启动服务，取得用户信息
		Intent intService = new Intent(this,MainService.class);
		// Only STARTCLASS is sent, with no STARTQUERY. The profile then comes back to UserReceiver
		// as message 13.
		intService.putExtra("STARTCLASS", "com.example.pinglundi.UserActivity");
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
		getMenuInflater().inflate(R.menu.user, menu);
		return true;
	}
	/**Menu监控*/
	@Override
	public boolean onMenuOpened(int featureId,Menu menu){
		BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_MAINMENU);
		// Returning false keeps the system options menu closed. The app's own main menu is asked
		// for by broadcast instead.
		return false;
	}
	/**Key按键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode==KeyEvent.KEYCODE_BACK){
			BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_CODEBACK);
			// Back is consumed here and reported as MSG_CODEBACK, so the key never finishes this
			// activity by itself.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**显示用户信息*/
	private void showUser(String strJsn) throws Exception {
		// getString throws if any of the five keys is missing. Views set before that key keep
		// their new text, and the exception ends up in the receiver's catch.
		JSONObject jsnUser = new JSONObject(strJsn);
		txtAccount.setText(jsnUser.getString("account"));
		edtNickname.setText(jsnUser.getString("nickname"));
		edtMobile.setText(jsnUser.getString("mobile"));
		edtBankAcco.setText(jsnUser.getString("bankacco"));
		edtBankUser.setText(jsnUser.getString("bankuser"));
	}
	/**保存前检查必填项*/
	private boolean checkInput(EditText edtInput, int nTips){
		// Whitespace-only input counts as empty. Because the caller chains the checks with &&,
		// only the first empty field gets a toast and the focus.
		if (edtInput.getText().toString().trim().length()<=0){
			Toast.makeText(this, nTips, Toast.LENGTH_SHORT).show();
			edtInput.requestFocus();
			return false;
		}
		return true;
	}
	/**接收服务发出的广播*/
	private class UserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_USER)){
				return;
			}
			// In both result branches below, only the value 1 is treated as success.
			int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			try {
				switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
				case 13://用户信息
					if (1==nResult){
						// If the fetch does not succeed, the views keep whatever they showed
						// before.
						showUser(intent.getStringExtra("STRJSN"));
					}
					break;
				case 3://保存结果
					if (1==nResult){
						// After a successful save the views are refilled from the JSON the service
						// returns, so they show the stored values rather than the typed ones.
						showUser(intent.getStringExtra("STRJSN"));
						Toast.makeText(UserActivity.this, R.string.savesucc_activity_user, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(UserActivity.this, R.string.savefail_activity_user, Toast.LENGTH_SHORT).show();
					}
					break;
				case BroadcastMsg.MSG_BTNRIGHT://保存
					if (checkInput(edtNickname, R.string.tipsnickname_activity_user)
							&&checkInput(edtMobile, R.string.tipsmobile_activity_user)
							&&checkInput(edtBankAcco, R.string.tipsbankacco_activity_user)
							&&checkInput(edtBankUser, R.string.tipsbankuser_activity_user)){
						// Each value is trimmed before it is sent. The account is shown but never
						// sent.
						JSONObject jsnVal = new JSONObject();
						jsnVal.put("nickname", edtNickname.getText().toString().trim());
						jsnVal.put("mobile", edtMobile.getText().toString().trim());
						jsnVal.put("bankacco", edtBankAcco.getText().toString().trim());
						jsnVal.put("bankuser", edtBankUser.getText().toString().trim());
						Intent intService = new Intent(UserActivity.this,MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.UserActivity");
						intService.putExtra("STARTQUERY", "updateUserInfo");
						intService.putExtra("STRJSN", jsnVal.toString());
						// The answer to this start arrives as message 3.
						startService(intService);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// JSON errors are only logged; the user sees no toast.
				e.printStackTrace();
			}
		}
	}
}
