/*
 * Drives the login screen: it validates the account and password, passes login and registration
 * requests to MainService as intent extras, and updates the screen from the results that come back
 * as broadcasts to LoginReceiver. onCreate wires the views, opens the local Database and pre-fills
 * saved credentials, then registers the receiver. onDestroy undoes those two steps. The layout
 * groups switch between the input form and a progress panel. After a successful login the form
 * hides until a load-progress broadcast reports 100.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.data.Database;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so broadcasts are handled
	 * only while the activity exists.
	 */
	private LoginReceiver receiver = new LoginReceiver();
	/**
	 * Opened in onCreate and closed in onDestroy; the receiver writes login records into it, so it
	 * must stay open for as long as the receiver is registered.
	 */
	private Database dbase = new Database();
	private SharedPreferences spConfig = null;
	
	/**
	 * These groups are always toggled as a set. The form state shows pswd, acco, btn, url and icon
	 * and hides prog. The post-login state hides the form and shows icon and prog.
	 */
	private LinearLayout mLayPswd = null;
	private LinearLayout mLayAcco = null;
	private LinearLayout mLayIcon = null;
	private LinearLayout mLayBtn = null;
	private LinearLayout mLayProg = null;
	private LinearLayout mLayUrl = null;

	private EditText edtAccount = null;		//用户账号
	private EditText edtPassword = null;	//用户密码
	
	private TextView lbLoadProg = null;		//检测版本进度
	private TextView lbOpenUrl = null;		//打开site网址
	private TextView lbRegister = null;		//注册
	private TextView lbHelp = null;			//手机全文检索
	private TextView lbVerson = null;		//版本号
	private TextView lbQQHelp = null;		//QQ技术咨询群1
	
	private ProgressBar barLogin = null;
	private Button btnLogin = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mLayPswd = (LinearLayout) findViewById(R.id.laypswd);
		mLayAcco = (LinearLayout) findViewById(R.id.layacco);
		mLayIcon = (LinearLayout) findViewById(R.id.layicon);
		mLayBtn = (LinearLayout) findViewById(R.id.laybtn);
		mLayProg = (LinearLayout) findViewById(R.id.layprog);
		mLayUrl = (LinearLayout) findViewById(R.id.layurl);
		
		edtAccount = (EditText) findViewById(R.id.txtaccount);
		edtPassword = (EditText) findViewById(R.id.txtpassword);
		
		lbLoadProg = (TextView) findViewById(R.id.lbprogess);
		lbOpenUrl = (TextView) findViewById(R.id.lbopenurl);
		lbRegister = (TextView) findViewById(R.id.lbregister);
		lbHelp = (TextView) findViewById(R.id.lbhelp);
		lbVerson = (TextView) findViewById(R.id.lbverson);
		lbQQHelp = (TextView) findViewById(R.id.lbqqhelp);
		
		barLogin = (ProgressBar) findViewById(R.id.barlogin);
		btnLogin = (Button) findViewById(R.id.btnlogin);
		
		// The preferences file is named after the package; it is only read here, as a fallback
		// source of the last account and password.
		spConfig = LoginActivity.this.getSharedPreferences(
				LoginActivity.this.getPackageName(), Context.MODE_PRIVATE);
		
		lbOpenUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		lbOpenUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Uri uri = Uri.parse("http://www.portal.example");  
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	            startActivity(it);
			}
		});
		
		lbRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		lbRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertRegisterDialog();
			}
		});
		
		lbHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		lbHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                Uri uri = Uri.parse("http://portal.example/sj/");  
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	            startActivity(it);
			}
		});
		
		// The label shows "V" plus the package versionName, so "1.2" becomes "V1.2". If the lookup
		// throws, the label keeps its layout text and setup continues.
		try {
			PackageManager pm = this.getPackageManager();
			String strVerson = pm.getPackageInfo(getPackageName(), 0).versionName;
			
			lbVerson.setText( "V" + strVerson );
			lbVerson.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} catch( Exception e ) {
			e.printStackTrace();
		}

		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "user longin system!");
				String strAccount = edtAccount.getText().toString();
				String strPassword = edtPassword.getText().toString();
				
				// The account is checked before the password, so at most one toast appears and
				// focus moves to the first empty field.
				if( strAccount.length() <=0 ) {
					Toast.makeText(LoginActivity.this, R.string.accounttips_activity_login, Toast.LENGTH_SHORT).show();
					edtAccount.setFocusable(true);
					edtAccount.setFocusableInTouchMode(true);
					edtAccount.requestFocus();
				} else if( strPassword.length() <=0 ) {
					Toast.makeText(LoginActivity.this, R.string.passwordtips_activity_login, Toast.LENGTH_SHORT).show();
					edtPassword.setFocusable(true);
					edtPassword.setFocusableInTouchMode(true);
					edtPassword.requestFocus();
				} else {
					// The button stays disabled until a result broadcast or the next onStart
					// re-enables it, so a second tap cannot start another request while one is
					// pending.
					hideSoftInput(edtAccount, true);
					hideSoftInput(edtPassword, true);
					mLayUrl.setVisibility( View.GONE );
					lbQQHelp.setVisibility( View.GONE );
					barLogin.setVisibility( View.VISIBLE );
					btnLogin.setEnabled( false );
					
					// STARTQUERY selects the operation in MainService, and STARTCLASS names this
					// activity as the requester. The credentials are trimmed here, but the field
					// contents are left unchanged.
					Intent intService = new Intent(LoginActivity.this, MainService.class);
					intService.putExtra("STARTQUERY", "userLogin");
					intService.putExtra("STARTCLASS", "com.example.pinglundi.LoginActivity");
					intService.putExtra("LOGIN_ACCOUNT", strAccount.trim());
					intService.putExtra("LOGIN_PASSWORD", strPassword.trim());
					LoginActivity.this.startService(intService);
				}}
		});
		
		// Any exception in this block skips the rest of it, leaving the fields blank and the
		// register link visible.
		try {
	    	if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
				String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				dbase.openDbase( strPath + "/pinglundi/dbase/" );
			} else {
				// Every "files" substring is removed from the internal files path, so
				// ".../<app>/files" becomes ".../<app>/" and the database goes in the app's own
				// data directory.
				String strPath = getFilesDir().getAbsolutePath().replace( "files", "" );
				dbase.openDbase( strPath );
			}
			
			// Once any login record exists, the register link is hidden for good on this screen.
			JSONArray jsnAcco = dbase.readUserLogin( "" );
			if( jsnAcco.length() > 0 ) {
				lbRegister.setVisibility( View.GONE );
			}
			
			// The preference values are only a fallback; they are used when readUserInfo lacks
			// either key.
			String strAccount = spConfig.getString("LOGIN_ACCOUNT", "");
			String strPassword = spConfig.getString("LOGIN_PASSWORD", "");
			
			// Stored user info wins only when it has both account and password, so a half-filled
			// record cannot mix with the preference values.
			JSONObject jsnUser = dbase.readUserInfo();
			if( jsnUser.has("account") && jsnUser.has("password") ) {
				strAccount = jsnUser.getString("account");
				strPassword = jsnUser.getString("password");
			}
			
			edtAccount.setText( strAccount );
			edtPassword.setText( strPassword );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_LOGIN);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// The button is re-enabled every time the screen becomes visible again, even if a request
		// disabled it earlier. Focus goes to the first empty field, or to the button when both are
		// filled.
		btnLogin.setEnabled( true );
	
		String strAccount = edtAccount.getText().toString();
		String strPassword = edtPassword.getText().toString();
			
		if( strAccount.length() <=0 ) {
			edtAccount.setFocusable(true);
			edtAccount.setFocusableInTouchMode(true);
			edtAccount.requestFocus();
		} else if( strPassword.length() <=0 ) {
			edtPassword.setFocusable(true);
			edtPassword.setFocusableInTouchMode(true);
			edtPassword.requestFocus();
		} else {
			btnLogin.setFocusable(true);
			btnLogin.requestFocus();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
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
		// The receiver is unregistered before the database closes, so a late broadcast cannot
		// write into a closed Database.
		unregisterReceiver(receiver);
		dbase.closeDbase();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	/**
	 * Opening the menu sends a main-menu message on the JW_ACTION_SOFT action with the default
	 * result, and this method returns false instead of deferring to the superclass.
	 */
	public boolean onMenuOpened( int featureId,  Menu menu) {
		Intent myIntent = new Intent();
		myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
		myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU );
		myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT );
		sendBroadcast( myIntent );
		return false;
	}
	
	/**
	 * When bHide is true, the keyboard attached to the view's window is hidden. Otherwise the
	 * keyboard is toggled, but only while an input method is active. Every call in this class
	 * passes true.
	 */
	private void hideSoftInput( View vw, boolean bHide ) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if( bHide ) {
        	imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        } else if( imm.isActive() ) {
        	imm.toggleSoftInput( InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS );
        }
	}
	
    private void alertRegisterDialog() {
    	// show() comes first because the dialog builds its default content when first shown, which
    	// would replace a layout set earlier.
    	final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.show();
    	alertDialog.getWindow().setContentView(R.layout.alert_register);
	    
    	// Clearing this flag lets the EditTexts in the custom layout bring up the soft keyboard
    	// inside the dialog.
    	alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    	Button btnAlerOk = (Button) alertDialog.getWindow().findViewById(R.id.ok);
    	Button btnAlerCancel = (Button) alertDialog.getWindow().findViewById(R.id.cancel);

    	btnAlerOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are looked up and read on each OK tap. A failed check returns early,
				// leaving the dialog open with its input intact.
				EditText txtRegAcco = (EditText) alertDialog.getWindow().findViewById(R.id.txtregacco);
				EditText txtRegPswd = (EditText) alertDialog.getWindow().findViewById(R.id.txtregpswd);
				EditText txtRegNick = (EditText) alertDialog.getWindow().findViewById(R.id.txtregnick);
				EditText txtRegMobile = (EditText) alertDialog.getWindow().findViewById(R.id.txtregmobile);
				EditText txtRegBoss = (EditText) alertDialog.getWindow().findViewById(R.id.txtregboss);
				String strRegAcco = txtRegAcco.getText().toString();
				String strRegPswd = txtRegPswd.getText().toString();
				String strRegNick = txtRegNick.getText().toString();
				String strRegMobile = txtRegMobile.getText().toString();
				String strRegBoss = txtRegBoss.getText().toString();
				
				//判断输入帐号和密码
				if( strRegAcco.length() < 6 ) {
					Toast.makeText(LoginActivity.this, R.string.regitips1_activity_login, Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Every character must lie in '0'..'9'; "12a456" is rejected at index 2.
					for( int i=0; i<strRegAcco.length(); i++ ) {
						if( !(strRegAcco.charAt(i) <= '9') || !(strRegAcco.charAt(i) >= '0') ) {
							Toast.makeText(LoginActivity.this, R.string.regitips2_activity_login, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// This rejects accounts whose first four digits are equal. "777712" fails,
					// while "777123" passes because charAt(3) is '1'.
					if( strRegAcco.charAt(0)==strRegAcco.charAt(1) && strRegAcco.charAt(0)==strRegAcco.charAt(2) && strRegAcco.charAt(0)==strRegAcco.charAt(3) ) {
						Toast.makeText(LoginActivity.this, R.string.regitips3_activity_login, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if( strRegPswd.length() <= 0 ) {
					Toast.makeText(LoginActivity.this, R.string.regitips4_activity_login, Toast.LENGTH_SHORT).show();
					return;
				}
				if( strRegNick.length() <= 0 ) {
					Toast.makeText(LoginActivity.this, R.string.regitips5_activity_login, Toast.LENGTH_SHORT).show();
					return;
				}
				// The mobile number needs at least six characters, but its content is not checked
				// further. Each field check has its own toast resource.
				if( strRegMobile.length() < 6 ) {
					Toast.makeText(LoginActivity.this, R.string.regitips7_activity_login, Toast.LENGTH_SHORT).show();
					return;
				}
				if( strRegBoss.length() <= 0 ) {
					Toast.makeText(LoginActivity.this, R.string.regitips6_activity_login, Toast.LENGTH_SHORT).show();
					return;
				}

				// The dialog closes as soon as the request is handed off. The outcome arrives
				// later as message 33 on the login action.
				Intent intService = new Intent(LoginActivity.this, MainService.class);
				intService.putExtra("STARTCLASS", "com.example.pinglundi.LoginActivity");
				intService.putExtra("STARTQUERY", "register");
				intService.putExtra("REGACCO", strRegAcco.trim());
				intService.putExtra("REGPSWD", strRegPswd.trim());
				intService.putExtra("REGNICK", strRegNick.trim());
				intService.putExtra("REGMOBILE", strRegMobile.trim());
				intService.putExtra("REGBOSS", strRegBoss.trim());
				LoginActivity.this.startService(intService);
				
				alertDialog.cancel();
			}
		});
		
    	btnAlerCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
    }
	
	//接收系统广播消息
	private class LoginReceiver extends BroadcastReceiver {
		/**
		 * Two actions are dispatched: JW_ACTION_SOFT for socket results, and JW_ACTION_LOGIN for
		 * login, registration and load-progress results, each selected by the JW_MSG_NAME extra.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT) ) {
				switch( intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT) ) {
				case BroadcastMsg.MSG_SOCKRESULT:
				{
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					
					// Only a failed result that was not an automatic attempt restores the form. A
					// missing AUTO extra counts as 0, meaning not automatic.
					if( 0==nResult && 0==intent.getIntExtra("AUTO", 0) ) {
						Toast.makeText(LoginActivity.this, R.string.sockerr_activity_login, Toast.LENGTH_SHORT).show();
						barLogin.setVisibility( View.GONE );
						btnLogin.setEnabled( true );
						mLayPswd.setVisibility( View.VISIBLE );
						mLayAcco.setVisibility( View.VISIBLE );
						mLayBtn.setVisibility( View.VISIBLE );
						mLayUrl.setVisibility( View.VISIBLE );
						lbQQHelp.setVisibility( View.VISIBLE );
						mLayIcon.setVisibility( View.VISIBLE );
						mLayProg.setVisibility( View.GONE );
					}
				}
					break;
				}
			} else if( intent.getAction().equals(BroadcastMsg.JW_ACTION_LOGIN) ) {
				switch( intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT) ) {
				// Login result: the link and help labels and the button are restored first, then
				// nResult picks the toast. For example, 3 shows login3, and an unlisted value such
				// as 7 or 8 falls to the login7 toast.
				case 2:
				{
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					mLayUrl.setVisibility( View.VISIBLE );
					lbQQHelp.setVisibility( View.VISIBLE );
					barLogin.setVisibility( View.GONE );
					btnLogin.setEnabled( true );
					switch( nResult ) {
					case 0:
						Toast.makeText(LoginActivity.this, R.string.login0_activity_login, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						try {
							JSONObject jsnVal = new JSONObject( strJsn );
							// On success the user id and account from the reply are recorded with
							// the current time in whole seconds, for example 1700000000123 ms
							// becomes 1700000000. A malformed reply skips the record but still
							// switches to the progress panel below.
							dbase.saveUserLogin(jsnVal.getInt("userid"), jsnVal.getString("account"), System.currentTimeMillis()/1000);
						} catch(Exception e) { 
							e.printStackTrace();
						}
						break;
					case 2:
						Toast.makeText(LoginActivity.this, R.string.login2_activity_login, Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(LoginActivity.this, R.string.login3_activity_login, Toast.LENGTH_SHORT).show();
						break;
					case 4:
					{
						Toast.makeText(LoginActivity.this, R.string.login4_activity_login, Toast.LENGTH_SHORT).show();
						// A result of 4 opens the browser at the URL sent with the result, falling
						// back to the default site when that URL is empty.
						String strUrl = intent.getStringExtra("STRURL");
						if( strUrl.length() <= 0 ) {
							strUrl = "http://www.portal.example/";
						}
		                Uri uri = Uri.parse( strUrl );
		                Intent it = new Intent( Intent.ACTION_VIEW, uri );
			            startActivity(it);
					}
						break;
					case 5:
						Toast.makeText(LoginActivity.this, R.string.login5_activity_login, Toast.LENGTH_SHORT).show();
						break;
					case 6:
						Toast.makeText(LoginActivity.this, R.string.login6_activity_login, Toast.LENGTH_SHORT).show();
						break;
					case 9:
						Toast.makeText(LoginActivity.this, R.string.login9_activity_login, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(LoginActivity.this, R.string.login7_activity_login, Toast.LENGTH_SHORT).show();
						break;
					}
					
					// Success replaces the form with the progress panel, which stays until a
					// load-progress broadcast of 100. Every other result puts the full form back.
					if( 1 == nResult ) {
						mLayPswd.setVisibility( View.GONE );
						mLayAcco.setVisibility( View.INVISIBLE );
						mLayBtn.setVisibility( View.GONE );
						mLayUrl.setVisibility( View.GONE );
						lbQQHelp.setVisibility( View.GONE );
						mLayIcon.setVisibility( View.VISIBLE );
						mLayProg.setVisibility( View.VISIBLE );
						
						String strAccount = edtAccount.getText().toString();
						String strPassword = edtPassword.getText().toString();
						// The saved credentials come from the text fields, trimmed. readUserInfo
						// returns them as the pre-filled values on the next launch.
						dbase.saveUserInfo(strAccount.trim(), strPassword.trim() );
					} else {
						mLayPswd.setVisibility( View.VISIBLE );
						mLayAcco.setVisibility( View.VISIBLE );
						mLayBtn.setVisibility( View.VISIBLE );
						mLayUrl.setVisibility( View.VISIBLE );
						lbQQHelp.setVisibility( View.VISIBLE );
						mLayIcon.setVisibility( View.VISIBLE );
						mLayProg.setVisibility( View.GONE );
					}
				}
					break;
				// Registration result: on 1 the new account fills the login field, a login record
				// is stored, and the register link is hidden. The password is not filled in.
				case 33:
				{
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					switch( nResult ) {
					case 1:
						try {
							JSONObject jsnRegister = new JSONObject( strJsn );
							edtAccount.setText(jsnRegister.getString("regacco"));
							dbase.saveUserLogin(jsnRegister.getInt("userid"), jsnRegister.getString("regacco"), System.currentTimeMillis()/1000);
							lbRegister.setVisibility( View.GONE );
						} catch(Exception e) { 
							e.printStackTrace();
						}
						
						Toast.makeText(LoginActivity.this, R.string.regiret1_activity_login, Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(LoginActivity.this, R.string.regiret2_activity_login, Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(LoginActivity.this, R.string.regiret3_activity_login, Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(LoginActivity.this, R.string.regiret0_activity_login, Toast.LENGTH_LONG).show();
						break;
					}
				}
					break;
				case BroadcastMsg.MSG_LOADPROGRESS:
				{
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					// The raw value is shown with a percent sign, so 42 becomes "42%". Only
					// exactly 100 restores the login form.
					lbLoadProg.setText( nResult + "%" );
					if( 100 == nResult ) {
						Log.e(TAG, nResult + ", 恢复登录界面" );
						mLayPswd.setVisibility( View.VISIBLE );
						mLayAcco.setVisibility( View.VISIBLE );
						mLayBtn.setVisibility( View.VISIBLE );
						mLayUrl.setVisibility( View.VISIBLE );
						lbQQHelp.setVisibility( View.VISIBLE );
						mLayIcon.setVisibility( View.VISIBLE );
						mLayProg.setVisibility( View.GONE );
					}
				}
					break;
				}
			}
		}
	}
}
