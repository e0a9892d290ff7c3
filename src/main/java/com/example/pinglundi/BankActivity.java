/*
 * Shows two tabbed lists of records, each filled from JSON that MainService broadcasts back after
 * a date-range query. onCreate wires the tab buttons, the date fields and the list adapters, and
 * registers BankReceiver. onResume resets both ranges to today and starts the service with only
 * the class name. A right-button broadcast makes the receiver call queryList for the tab that
 * nSeleIndex marks. The service's reply (code 10 or 15) clears and refills that tab's backing
 * list, then notifies its adapter. dateEdit and showTips are static so RebateActivity can reuse
 * them.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//提现与处罚记录
public class BankActivity extends Activity {
	private static final String TAG = "BankActivity";
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced in between.
	 */
	private BankReceiver receiver = new BankReceiver();
	private Button btnExch = null, btnPena = null;//标签页切换
	/**
	 * Set only by the tab click handlers and read by the right-button branch of the receiver, so
	 * it decides which range fields and which throttle stamp a query uses.
	 */
	private int nSeleIndex = 1;//当前选择：1>>提现记录，2>>处罚记录
	//提现记录
	private LinearLayout mLayExch = null;
	private TextView txtExchTips = null;
	private EditText edtExchBegDate = null,edtExchEndDate = null;
	/**
	 * Backing list held by mExchAdapter; it is cleared and refilled in place and never reassigned,
	 * because the adapter keeps this reference.
	 */
	private List<Map<String,Object>> mExchData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter mExchAdapter = null;
	/**
	 * Stamp of the last sent query; starting 300000 ms (five minutes) in the past lets the very
	 * first query through at once.
	 */
	private long lExchTime = System.currentTimeMillis()-300000;//可以查询的时间
	//处罚记录
	private LinearLayout mLayPena = null;
	private TextView txtPenaTips = null;
	private EditText edtPenaBegDate = null,edtPenaEndDate = null;
	private List<Map<String,Object>> mPenaData = new ArrayList<Map<String,Object>>();
	private SimpleAdapter mPenaAdapter = null;
	/**
	 * Separate stamp so each tab has its own five-minute window.
	 */
	private long lPenaTime = System.currentTimeMillis()-300000;//可以查询的时间
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank);
		btnExch = (Button)findViewById(R.id.btnexch);
		btnPena = (Button)findViewById(R.id.btnpena);
		mLayExch = (LinearLayout)findViewById(R.id.layexch);
		mLayPena = (LinearLayout)findViewById(R.id.laypena);
		txtExchTips = (TextView)findViewById(R.id.exchwaittips);
		txtPenaTips = (TextView)findViewById(R.id.penawaittips);
		// Each date field gets a click listener that opens the date-time dialog and writes the
		// picked value back into the field.
		edtExchBegDate = dateEdit(this, R.id.exchbegdate);
		edtExchEndDate = dateEdit(this, R.id.exchenddate);
		edtPenaBegDate = dateEdit(this, R.id.penabegdate);
		edtPenaEndDate = dateEdit(this, R.id.penaenddate);
		// Initial colours match nSeleIndex 1, with the exchange tab black and the other tab grey.
		btnExch.setTextColor(Color.BLACK);
		btnExch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Swaps backgrounds, colours and visibility so only the selected tab's layout is
				// shown.
				nSeleIndex = 1;
				btnExch.setBackgroundResource(R.drawable.imgnoisesele);
				btnExch.setTextColor(Color.BLACK);
				btnPena.setBackgroundResource(R.drawable.imgnoisenorm);
				btnPena.setTextColor(Color.GRAY);
				mLayExch.setVisibility(View.VISIBLE);
				mLayPena.setVisibility(View.GONE);
			}
		});
		btnPena.setTextColor(Color.GRAY);
		btnPena.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				nSeleIndex = 2;
				btnExch.setBackgroundResource(R.drawable.imgnoisenorm);
				btnExch.setTextColor(Color.GRAY);
				btnPena.setBackgroundResource(R.drawable.imgnoisesele);
				btnPena.setTextColor(Color.BLACK);
				mLayExch.setVisibility(View.GONE);
				mLayPena.setVisibility(View.VISIBLE);
			}
		});
		// Keys of each row map are bound to row views by position, so exchindex fills
		// R.id.exchindex, exchdate fills R.id.exchdate and so on.
		mExchAdapter = new SimpleAdapter(this, mExchData, R.layout.list_exch,
				new String[] {"exchindex","exchdate","exchpoint"},
				new int[] {R.id.exchindex,R.id.exchdate,R.id.exchpoint});
		((ListView)findViewById(R.id.exchlistview)).setAdapter(mExchAdapter);
		// Same binding for the five penalty columns; the key order must stay aligned with the id
		// order.
		mPenaAdapter = new SimpleAdapter(this, mPenaData, R.layout.list_pena,
				new String[] {"penaindex","penadate","penapoint","penatype","penamemo"},
				new int[] {R.id.penaindex,R.id.penadate,R.id.penapoint,R.id.penatype,R.id.penamemo});
		((ListView)findViewById(R.id.penalistview)).setAdapter(mPenaAdapter);
		//服务广播监听
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_BANK);
	}
	/**日期框：点击弹出日期时间选择框（RebateActivity同用）*/
	static EditText dateEdit(final Activity activity, int nId){
		// Captured as final so the click listener can hand this field to the dialog, which writes
		// the result back into it.
		final EditText edtDate = (EditText)activity.findViewById(nId);
		edtDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertDateDialog(activity, edtDate);
			}
		});
		return edtDate;
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		//默认时间
		String strToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		edtExchBegDate.setText(strToday+" 00:00:00");
		edtExchEndDate.setText(strToday+" 23:59:59");
		edtPenaBegDate.setText(strToday+" 00:00:00");
		edtPenaEndDate.setText(strToday+" 23:59:59");
		// With no STARTQUERY the service only replays the cached user record, as code 13, to this
		// screen's broadcast name.
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.BankActivity");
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
		getMenuInflater().inflate(R.menu.bank, menu);
		return true;
	}
	/**Menu监控*/
	@Override
	public boolean onMenuOpened(int featureId,Menu menu){
		// The menu press is forwarded as a broadcast, and returning false stops the system menu
		// from being displayed.
		BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_MAINMENU);
		return false;
	}
	/**Key按键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed and forwarded as a broadcast, so the activity does not finish on its
		// own here.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			BroadcastMsg.sendSoft(this, BroadcastMsg.MSG_CODEBACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**日期时间选择框，确定后写回日期框*/
	private static void alertDateDialog(Activity activity, final EditText edtDate){
		// show() comes before setContentView on the window, because the dialog installs its own
		// layout on first show and would replace content set earlier.
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_datetime);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the pickers' text
		// inputs inside the dialog.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
		final TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
		// Defaults to now. If the field text does not parse as yyyy-MM-dd HH:mm:ss, the exception
		// is only printed and the pickers open at the current time.
		Calendar calDate = Calendar.getInstance();
		try {
			calDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(edtDate.getText().toString()));
		} catch (Exception e){
			e.printStackTrace();
		}
		// Calendar and DatePicker both use zero-based months, so no adjustment is needed here; the
		// +1 happens only when the result is formatted.
		datePicker.init(calDate.get(Calendar.YEAR),calDate.get(Calendar.MONTH),calDate.get(Calendar.DAY_OF_MONTH),null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		alertDialog.getWindow().findViewById(R.id.ok).setOnClickListener(new View.OnClickListener(){//确定
			@Override
			public void onClick(View v){
				// Seconds are always written as 00. For example, month index 2, hour 9 and minute
				// 5 become -03- and 09:05:00.
				edtDate.setText(String.format("%04d-%02d-%02d %02d:%02d:00",
						datePicker.getYear(),datePicker.getMonth()+1,datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(),timePicker.getCurrentMinute()));
				alertDialog.cancel();
			}
		});
		// Cancel closes the dialog and leaves the field unchanged.
		alertDialog.getWindow().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){//取消
			@Override
			public void onClick(View v){
				alertDialog.cancel();
			}
		});
	}
	/**发起查询：五分钟内只能查一次，返回新的可查询时间*/
	private long queryList(long lTime, String strQuery, EditText edtBegDate, EditText edtEndDate){
		// A query is sent only if more than 300000 ms have passed since the stored stamp. For
		// example, a query sent at 10:00:00 blocks further queries until just after 10:05:00.
		if (lTime+300000<System.currentTimeMillis()){
			// The stamp moves only when a query is actually sent, so refused presses do not extend
			// the wait.
			lTime = System.currentTimeMillis();
			Intent intService = new Intent(this,MainService.class);
			intService.putExtra("STARTCLASS", "com.example.pinglundi.BankActivity");
			// The service turns getExchange or getPenalty into a socket call, passing a JSON
			// object built from the begin and end extras.
			intService.putExtra("STARTQUERY", strQuery);
			intService.putExtra("begin", edtBegDate.getText().toString());
			intService.putExtra("end", edtEndDate.getText().toString());
			startService(intService);
		}else{
			Toast.makeText(this,R.string.query_tips,Toast.LENGTH_SHORT).show();
		}
		// Callers must store the returned value into their own field, since lTime is passed by
		// value.
		return lTime;
	}
	/**列表为空时提示超时或暂无记录（RebateActivity同用）*/
	static void showTips(TextView txtTips, List<Map<String,Object>> listData, int nResult){
		// An empty list shows a tip: a result of 987654321 selects the timeout text, and any other
		// result selects the no-records text.
		if (listData.isEmpty()){
			txtTips.setText((987654321==nResult) ? R.string.timeout_tips : R.string.nothing_tips);
			txtTips.setVisibility(View.VISIBLE);
		}else{
			txtTips.setVisibility(View.GONE);
		}
	}
	/**接收服务发出的广播*/
	private class BankReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			if (!intent.getAction().equals(BroadcastMsg.JW_ACTION_BANK)){
				return;
			}
			// Kept for showTips, which needs it to choose the empty-list text.
			int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			// Points are shown with exactly two decimals, so 12.5 becomes 12.50 and 3 becomes
			// 3.00.
			DecimalFormat dfPoint = new DecimalFormat("0.00");
			try {
				switch (intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT)){
				case 10://提现记录
					// If parsing below throws, the outer catch only prints the exception, so
					// showTips and notifyDataSetChanged are not reached for this message.
					mExchData.clear();
					// On the 987654321 result the payload is not parsed and the list stays empty,
					// so showTips shows the timeout text.
					if (987654321!=nResult){
						JSONArray jsnArr = new JSONArray(intent.getStringExtra("STRJSN"));
						for (int i=0;i<jsnArr.length();i++){
							JSONObject jsnVal = jsnArr.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							// Row numbers are 1-based array positions.
							map.put("exchindex", i+1);
							map.put("exchdate", jsnVal.getString("exchdate"));
							map.put("exchpoint", dfPoint.format(jsnVal.getDouble("exchpoint")));
							mExchData.add(map);
						}
					}
					showTips(txtExchTips, mExchData, nResult);
					mExchAdapter.notifyDataSetChanged();
					break;
				case 15://处罚记录
					mPenaData.clear();
					if (987654321!=nResult){
						JSONArray jsnArr = new JSONArray(intent.getStringExtra("STRJSN"));
						for (int i=0;i<jsnArr.length();i++){
							JSONObject jsnVal = jsnArr.getJSONObject(i);
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("penaindex", i+1);
							map.put("penadate", jsnVal.getString("penadate"));
							map.put("penapoint", dfPoint.format(jsnVal.getDouble("penapoint")));
							// penatype 1 and 2 get their own labels; any other value falls back to
							// the generic label.
							switch (jsnVal.getInt("penatype")){//处罚类型
							case 1:
								map.put("penatype", getString(R.string.typecomm_activity_bank));
								break;
							case 2:
								map.put("penatype", getString(R.string.typevote_activity_bank));
								break;
							default:
								map.put("penatype", getString(R.string.typeother_activity_bank));
								break;
							}
							map.put("penamemo", jsnVal.getString("penamemo"));
							mPenaData.add(map);
						}
					}
					showTips(txtPenaTips, mPenaData, nResult);
					mPenaAdapter.notifyDataSetChanged();
					break;
				// Queries whichever tab is visible, using that tab's range fields and its own
				// throttle stamp.
				case BroadcastMsg.MSG_BTNRIGHT://查询当前标签页
					if (1==nSeleIndex){
						lExchTime = queryList(lExchTime, "getExchange", edtExchBegDate, edtExchEndDate);
					}else{
						lPenaTime = queryList(lPenaTime, "getPenalty", edtPenaBegDate, edtPenaEndDate);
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
