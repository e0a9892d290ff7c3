/*
 * Screen for writing a comment on the selected task: it shows the task's title, price and
 * description, lists the comments already submitted, and submits a new one. onResume, and each
 * successful submit, call loadTask, which starts MainService with load. Replies arrive on
 * JW_ACTION_WRITE: MSG_FLASHVALUE carries the task and also sets nTaskId, message 9 carries the
 * submitted comments, and message 7 carries the submit result. The submit button sends nTaskId and
 * the trimmed text with saveComm.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//写评论：任务说明、已交评论和提交评论
public class WriteActivity extends Activity {
	private static final String TAG = "WriteActivity";
	private WriteReceiver receiver = new WriteReceiver();
	private TextView txtTitle = null,txtPrice = null,txtDescr = null;
	private EditText edtComm = null;
	private Button btnComm = null;
	/**
	 * Stays 0 until a MSG_FLASHVALUE with taskid arrives. A submit made before then sends taskid
	 * 0.
	 */
	private int nTaskId = 0;//当前任务
	/**
	 * The adapter holds this same list object, so message 9 clears and refills it in place and
	 * then calls notifyDataSetChanged. Replacing the list would leave the adapter on the old one.
	 */
	private List<Map<String,Object>> mWriteData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter mWriteAdapter = null;
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write);
		txtTitle = (TextView)findViewById(R.id.tasktitle);
		txtPrice = (TextView)findViewById(R.id.price);
		txtDescr = (TextView)findViewById(R.id.descr);
		edtComm = (EditText)findViewById(R.id.commedt);
		btnComm = (Button)findViewById(R.id.commbtn);
		//输入时把页面向上滚动，避免被软键盘挡住
		edtComm.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if (hasFocus){
					// The broadcast is built by hand rather than through BroadcastMsg.sendSoft so
					// it can carry VALUE, the editor's top in pixels within its parent, with RESL
					// set to -1.
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_SCROLL);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, -1);
					myIntent.putExtra("VALUE", v.getTop());
					sendBroadcast(myIntent);
				}
			}
		});
		//提交评论
		btnComm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				try {
					JSONObject jsnVal = new JSONObject();
					// The text is not checked here, even when empty. The result code in message 7
					// decides which toast appears.
					jsnVal.put("taskid", nTaskId);
					jsnVal.put("content", edtComm.getText().toString().trim());
					Intent intService = new Intent(WriteActivity.this,MainService.class);
					intService.putExtra("STARTCLASS", "com.example.pinglundi.WriteActivity");
					intService.putExtra("STARTQUERY", "saveComm");
					intService.putExtra("STRJSN", jsnVal.toString());
					startService(intService);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The three keys map in order to the three text views of each list_write row.
		mWriteAdapter = new SimpleAdapter(this, mWriteData, R.layout.list_write,
				new String[] {"commcont","commdate","commstatus"},
				new int[] {R.id.commcont,R.id.commdate,R.id.commstatus});
		((ListView)findViewById(R.id.writelistview)).setAdapter(mWriteAdapter);
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_WRITE);
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		// The service is asked again on every resume, so the task and comments follow whatever was
		// selected while this tab was hidden.
		loadTask();
	}
	/**取得选中的任务和已交评论*/
	private void loadTask(){
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.WriteActivity");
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
		getMenuInflater().inflate(R.menu.write, menu);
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
	private class WriteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_WRITE)){
				return;
			}
			int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			try {
				switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
				case BroadcastMsg.MSG_FLASHVALUE://选中的任务
					JSONObject jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
					// A message without taskid leaves the previous task and nTaskId in place.
					if (jsnTask.has("taskid")){
						nTaskId = jsnTask.getInt("taskid");
						txtTitle.setText(jsnTask.getString("title"));
						txtPrice.setText(getString(R.string.price_activity_write)+jsnTask.getString("price"));
						txtDescr.setText(getString(R.string.descr_activity_write)+jsnTask.getString("descr"));
					}
					break;
				case 9://已交评论
					// The list is cleared before the result is checked, so a result of 987654321
					// shows an empty list.
					mWriteData.clear();
					// Any other result is parsed as a JSON array of comments.
					if (987654321!=nResult){
						JSONArray jsnArr = new JSONArray(intent.getStringExtra("STRJSN"));
						for (int i=0;i<jsnArr.length();i++){
							JSONObject jsnVal = jsnArr.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("commcont", jsnVal.getString("content"));
							map.put("commdate", jsnVal.getString("newdate"));
							// The status is chosen from two flags. comit 1 with succe 1 shows the
							// success text, and comit 1 with succe 0 shows the waiting text. Every
							// other pair shows the fail text: for example comit 1 with succe 2, or
							// comit 0.
							if (1==jsnVal.getInt("comit")&&1==jsnVal.getInt("succe")){
								map.put("commstatus", getString(R.string.statussucc_activity_write));
							}else if (1==jsnVal.getInt("comit")&&0==jsnVal.getInt("succe")){
								map.put("commstatus", getString(R.string.statuswait_activity_write));
							}else{
								map.put("commstatus", getString(R.string.statusfail_activity_write));
							}
							mWriteData.add(map);
						}
					}
					mWriteAdapter.notifyDataSetChanged();
					break;
				case 7://提交结果
					switch (nResult){
					case 1:
						// On success the editor is cleared and the task is loaded again, so the
						// new comment appears in the list.
						edtComm.setText("");
						Toast.makeText(WriteActivity.this, R.string.tipsave_activity_write, Toast.LENGTH_SHORT).show();
						loadTask();
						break;
					case 0:
						Toast.makeText(WriteActivity.this, R.string.save0_activity_write, Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(WriteActivity.this, R.string.save2_activity_write, Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(WriteActivity.this, R.string.save3_activity_write, Toast.LENGTH_SHORT).show();
						break;
					case 4:
						Toast.makeText(WriteActivity.this, R.string.save4_activity_write, Toast.LENGTH_SHORT).show();
						break;
					case 987654321:
						Toast.makeText(WriteActivity.this, R.string.save987654321_activity_write, Toast.LENGTH_SHORT).show();
						break;
					// Result codes not listed above show the generic error toast.
					default:
						Toast.makeText(WriteActivity.this, R.string.saveerror_activity_write, Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
