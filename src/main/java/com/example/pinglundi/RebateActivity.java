/*
 * Shows two rebate totals and a list of rebate details, both filled from MainService broadcasts.
 * The range fields come from BankActivity.dateEdit, and BankActivity.showTips picks the empty-list
 * tip. A right-button broadcast, allowed at most once per five minutes, sends two service
 * requests: getBossInfo for the totals and getBossRebate for the details in the chosen range.
 * Their replies arrive as codes 22 and 24.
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//老板分红
public class RebateActivity extends Activity {
	private static final String TAG = "RebateActivity";
	private RebateReceiver receiver = new RebateReceiver();
	private EditText edtAllRebate = null,edtUseRebate = null;//分红总额、可用分红
	private TextView txtDetailTips = null;
	private EditText edtDetailBegDate = null,edtDetailEndDate = null;
	private List<Map<String,Object>> mDetailData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter mDetailAdapter = null;
	/**
	 * Starts 300000 ms in the past so the first query goes through at once.
	 */
	private long lDetailTime = System.currentTimeMillis()-300000;//可以查询的时间
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebate);
		edtAllRebate = (EditText)findViewById(R.id.edtallrebate);
		edtUseRebate = (EditText)findViewById(R.id.edtuserebate);
		// A null key listener blocks typing, so the totals are display-only.
		edtAllRebate.setKeyListener(null);
		edtUseRebate.setKeyListener(null);
		txtDetailTips = (TextView)findViewById(R.id.detailwaittips);
		edtDetailBegDate = BankActivity.dateEdit(this, R.id.detailbegdate);
		edtDetailEndDate = BankActivity.dateEdit(this, R.id.detailenddate);
		mDetailAdapter = new SimpleAdapter(this, mDetailData, R.layout.list_detail,
				new String[] {"detailindex","detaildate","detailacco","detailpoint","detailmemo"},
				new int[] {R.id.detailindex,R.id.detaildate,R.id.detailacco,R.id.detailpoint,R.id.detailmemo});
		((ListView)findViewById(R.id.detaillistview)).setAdapter(mDetailAdapter);
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_REBATE);
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		String strToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Every resume resets the range to the whole current day.
		edtDetailBegDate.setText(strToday+" 00:00:00");
		edtDetailEndDate.setText(strToday+" 23:59:59");
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.RebateActivity");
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
		getMenuInflater().inflate(R.menu.rebate, menu);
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
	private class RebateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_REBATE)){
				return;
			}
			int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			DecimalFormat dfPoint = new DecimalFormat("0.00");
			try {
				switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
				case 22://分红汇总
					// Totals change only on result 1; other results keep the previous values.
					if (1==nResult){
						JSONObject jsnVal = new JSONObject(intent.getStringExtra("STRJSN"));
						edtAllRebate.setText(dfPoint.format(jsnVal.getDouble("allrebate")));
						edtUseRebate.setText(dfPoint.format(jsnVal.getDouble("userebate")));
					}
					break;
				case 24://分红明细
					// If parsing below throws, the outer catch only prints the exception, so the
					// tip and the adapter are not updated.
					mDetailData.clear();
					// On the 987654321 result nothing is parsed, so the empty list makes showTips
					// show the timeout text.
					if (987654321!=nResult){
						JSONArray jsnArr = new JSONArray(intent.getStringExtra("STRJSN"));
						for (int i=0;i<jsnArr.length();i++){
							JSONObject jsnVal = jsnArr.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("detailindex", i+1);
							map.put("detaildate", jsnVal.getString("detaildate"));
							map.put("detailacco", jsnVal.getString("detailacco"));
							// Two decimals, so 7.1 becomes 7.10.
							map.put("detailpoint", dfPoint.format(jsnVal.getDouble("detailpoint")));
							map.put("detailmemo", jsnVal.getString("detailmemo"));
							mDetailData.add(map);
						}
					}
					BankActivity.showTips(txtDetailTips, mDetailData, nResult);
					mDetailAdapter.notifyDataSetChanged();
					break;
				case BroadcastMsg.MSG_BTNRIGHT://查询汇总和明细
					// A press four minutes after the last sent query only shows the tip; after
					// more than five minutes both requests go out and the stamp moves.
					if (lDetailTime+300000<System.currentTimeMillis()){
						lDetailTime = System.currentTimeMillis();
						Intent intService = new Intent(RebateActivity.this,MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.RebateActivity");
						intService.putExtra("STARTQUERY", "getBossInfo");
						startService(intService);
						// The copy keeps the class and service target and replaces only the query,
						// adding the range that the totals request does not need.
						intService = new Intent(intService);
						intService.putExtra("STARTQUERY", "getBossRebate");
						intService.putExtra("begin", edtDetailBegDate.getText().toString());
						intService.putExtra("end", edtDetailEndDate.getText().toString());
						startService(intService);
					}else{
						Toast.makeText(RebateActivity.this,R.string.query_tips,Toast.LENGTH_SHORT).show();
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
