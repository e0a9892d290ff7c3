/*
 * Shows two switchable tabs, each with a begin and end date-time range and a list filled from
 * results that a background service broadcasts back. onCreate wires the views, tab buttons, date
 * boxes, list adapters and a receiver. onResume resets both ranges to today and starts
 * MainService. When the receiver gets MSG_BTNRIGHT it sends a query for the visible tab, at most
 * once per five minutes per tab, and messages 11, 12 and 21 carry JSON that refills or trims
 * CommAdapter or BackAdapter. Back key and menu presses are not handled locally but rebroadcast
 * under JW_ACTION_SOFT.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//顶掉评论
public class CommActivity extends Activity {
	private static final String TAG = "CommActivity";
	/**
	 * Created with the activity, so the registration in onCreate and the unregistration in
	 * onDestroy both use this same instance.
	 */
	private CommReceiver receiver = new CommReceiver();
	private Button btnComm = null, btnBack = null;//标签页切换
	/**
	 * Set by the tab buttons and read when MSG_BTNRIGHT arrives to choose between getCommList and
	 * getBackList. It starts at 1 to match the first tab, which onCreate styles as selected.
	 */
	private int nSeleIndex = 1;//当前选择：1>>顶差评，2>>差评反馈
	/**
	 * Written by alertDateDialog and read again inside its OK handler, so the picked value goes to
	 * the box that opened the dialog.
	 */
	private int nSeleDate  = 0;//当前编辑的日期框：1~4
	//顶差评
	private LinearLayout mLayComm = null;
	/**
	 * Shown with timeout or empty text when a result leaves the list empty, and hidden once rows
	 * arrive.
	 */
	private TextView txtCommTips = null;
	private CommAdapter mCommAdapter = null;
	private ListView mCommList = null;
	private EditText edtCommBegDate = null,edtCommEndDate = null;
	/**
	 * Rate-limit stamp for the first tab: a query is sent only when more than 300000 ms (five
	 * minutes) have passed since it. Starting five minutes in the past lets the first request
	 * through: created at t and checked at t+1 ms gives t-300000+300000 < t+1.
	 */
	private long lCommTime = System.currentTimeMillis()-300000;//可以查询的时间
	//差评反馈
	private LinearLayout mLayBack = null;
	private TextView txtBackTips = null;
	private BackAdapter mBackAdapter = null;
	private ListView mBackList = null;
	private EditText edtBackBegDate = null,edtBackEndDate = null;
	/**
	 * Same five-minute stamp for the second tab, kept separately so each tab's limit runs
	 * independently.
	 */
	private long lBackTime = System.currentTimeMillis()-300000;//可以查询的时间
	/**控件初始化*/
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm);
		//标签页切换
		btnComm = (Button)findViewById(R.id.btncomm);
		btnBack = (Button)findViewById(R.id.btnback);
		mLayComm = (LinearLayout)findViewById(R.id.laycomm);
		mLayBack = (LinearLayout)findViewById(R.id.layback);
		//顶差评-->头
		txtCommTips = (TextView)findViewById(R.id.commwaittips);
		txtBackTips = (TextView)findViewById(R.id.backwaittips);
		edtCommBegDate = (EditText)findViewById(R.id.commbegdate);
		edtCommEndDate = (EditText)findViewById(R.id.commenddate);
		edtCommBegDate.setFocusable(true);
		edtCommBegDate.requestFocus();
		// All four date boxes open the same dialog with a code from 1 to 4. The code picks which
		// box seeds the pickers and which box receives the result.
		edtCommBegDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertDateDialog(1);
			}
		});
		edtCommEndDate.setFocusable(true);
		edtCommEndDate.requestFocus();
		edtCommEndDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertDateDialog(2);
			}
		});
		//差评反馈-->头
		edtBackBegDate = (EditText)findViewById(R.id.backbegdate);
		edtBackEndDate = (EditText)findViewById(R.id.backenddate);
		edtBackBegDate.setFocusable(true);
		edtBackBegDate.requestFocus();
		edtBackBegDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertDateDialog(3);
			}
		});
		edtBackEndDate.setFocusable(true);
		edtBackEndDate.requestFocus();
		edtBackEndDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				alertDateDialog(4);
			}
		});
		// Initial colours mark the first tab as selected and the second as not, matching
		// nSeleIndex starting at 1.
		btnComm.setTextColor(Color.BLACK);
		//顶差评
		btnComm.setFocusable(true);
		btnComm.requestFocus();
		// Switching tabs swaps backgrounds, text colours and which layout is visible. It sends no
		// query, so each list keeps whatever its last result gave.
		btnComm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				nSeleIndex = 1;
				btnComm.setBackgroundResource(R.drawable.imgnoisesele);
				btnComm.setTextColor(Color.BLACK);
				btnBack.setBackgroundResource(R.drawable.imgnoisenorm);
				btnBack.setTextColor(Color.GRAY);
				mLayComm.setVisibility(View.VISIBLE);
				mLayBack.setVisibility(View.GONE);
			}
		});
		//差评反馈
		btnBack.setTextColor(Color.GRAY);
		btnBack.setFocusable(true);
		btnBack.requestFocus();
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				nSeleIndex = 2;
				btnComm.setBackgroundResource(R.drawable.imgnoisenorm);
				btnComm.setTextColor(Color.GRAY);
				btnBack.setBackgroundResource(R.drawable.imgnoisesele);
				btnBack.setTextColor(Color.BLACK);
				mLayComm.setVisibility(View.GONE);
				mLayBack.setVisibility(View.VISIBLE);
			}	
		});
		//ListView初始化
		mCommAdapter = new CommAdapter(this);
		mCommList = (ListView)findViewById(R.id.commlistview);
		mCommList.setAdapter(mCommAdapter);
		mCommList.setItemsCanFocus(false);//不能获得焦点
		mCommList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);//多选模式
		mCommList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){

			}
		});
		mCommList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
				return false;
			}
		});
		// While the list holds focus, Back reaches this listener, so it sends the same
		// MSG_CODEBACK broadcast as onKeyDown. Only ACTION_DOWN is consumed; the matching key-up
		// returns false.
		mCommList.setOnKeyListener(new ListView.OnKeyListener(){
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event){
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					//向MainActivity发出广播
					sendBroadcast(myIntent);
					return true;
				}else
					return false;
			}
		});
		//ListView初始化
		mBackAdapter = new BackAdapter(this);
		mBackList = (ListView)findViewById(R.id.backlistview);
		mBackList.setAdapter(mBackAdapter);
		mBackList.setItemsCanFocus(false);
		mBackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mBackList.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			}
		});
		mBackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
				return false;
			}
		});
		// Same Back handling as the first list, for when the second list holds focus.
		mBackList.setOnKeyListener(new ListView.OnKeyListener(){
			@Override
			public boolean onKey(View v,int keyCode,KeyEvent event){
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					//向MainActivity发出广播
					sendBroadcast(myIntent);
					return true;
				}else
					return false;
			}
		});
		//服务广播监听
		IntentFilter filter=new IntentFilter();
		filter.addAction(BroadcastMsg.JW_ACTION_SOFT);
		filter.addAction(BroadcastMsg.JW_ACTION_COMM);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){//13.0及以上版本，仅接收本应用广播
			// From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from within
			// the app. Older versions use the two-argument form, which has no such flag.
			registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		}else
			registerReceiver(receiver,filter);
	}
	/**listview重新计算高度*/
	public void setListViewHeightBasedOnChildren(ListView listView){
		//获取ListView对应的Adapter
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){//小于4.2版本
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter!=null){
				int totalHeight = 50;
				for (int i=0;i<listAdapter.getCount();i++){
					// A null convertView makes the adapter inflate a fresh row each time.
					// measure(0,0) asks for the row's natural size with unspecified constraints.
					View listItem = listAdapter.getView(i, null, listView);
					listItem.measure(0,0);
					totalHeight += listItem.getMeasuredHeight();
				}
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				// With zero rows the divider term becomes divider*(-1), so the height is 50 minus
				// one divider.
				params.height = totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1));
				listView.setLayoutParams(params);
			}
		}
	}
	
	/**周期性调用*/
	@Override
	protected void onStart(){
		super.onStart();
		Log.d(TAG, "onStart");
	}
	@Override
	protected void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
		//默认时间
		Date dtNow = new Date();
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
		//顶差评
		edtCommBegDate.setText(dfDate.format(dtNow).toString()+" 00:00:00");
		edtCommEndDate.setText(dfDate.format(dtNow).toString()+" 23:59:59");
		//差评反馈
		edtBackBegDate.setText(dfDate.format(dtNow).toString()+" 00:00:00");
		edtBackEndDate.setText(dfDate.format(dtNow).toString()+" 23:59:59");
		//启动服务
		Intent intService = new Intent(this,MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.CommActivity");
		startService(intService);
	}
	@Override
	protected void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
	}
	@Override
	protected void onStop(){
		super.onStop();
		Log.d(TAG, "onStop");
	}
	@Override
	protected void onDestroy(){
		// Unregistering here pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.comm, menu);
		return true;
	}
	/**Menu监控*/
	@Override
	public boolean onMenuOpened(int featureId,Menu menu){
		// Opening the menu is forwarded as an MSG_MAINMENU broadcast instead of being handled in
		// this activity.
		Intent myIntent = new Intent();
		myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
		myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU);
		myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
		//向MainActivity发出广播
		sendBroadcast(myIntent);
		return false;//不调用系统菜单
	}
	/**Key按键*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean bRet = false;
		// Back is consumed and forwarded as MSG_CODEBACK rather than finishing the activity. Other
		// keys keep the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			Intent myIntent = new Intent();
			myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
			myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
			myIntent.putExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
			//向MainActivity发出广播
			sendBroadcast(myIntent);
			bRet = true;
		}else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}
	/**日期时间选择框现实*/
	private void alertDateDialog(int nType){
		// Stored in the field because the OK handler below runs later and needs to know which box
		// to fill.
		nSeleDate = nType;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown first and its window content is then replaced with alert_datetime.
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the input method work with the pickers.
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_datetime);
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
		TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
		Calendar calDate = Calendar.getInstance();
		// Seeds the pickers from the box's current text in yyyy-MM-dd HH:mm:ss. If the text fails
		// to parse, including a code outside 1 to 4 that leaves the string empty, the current time
		// is used instead.
		try {
			String strDateTime = "";
			switch (nSeleDate){
			case 1://开始时间
				strDateTime = edtCommBegDate.getText().toString();
				break;
			case 2://结束时间
				strDateTime = edtCommEndDate.getText().toString();
				break;
			case 3://开始时间
				strDateTime = edtBackBegDate.getText().toString();
				break;
			case 4://结束时间
				strDateTime = edtBackEndDate.getText().toString();
				break;
			default:
				break;
			}
			SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			calDate.setTime(dfDate.parse(strDateTime));
		} catch (Exception e){
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
		// The null listener means picker changes are read only when OK is pressed. Seconds are
		// dropped, so a seeded 23:59:59 shows as 23:59.
		datePicker.init(calDate.get(Calendar.YEAR),calDate.get(Calendar.MONTH),calDate.get(Calendar.DAY_OF_MONTH),null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
		Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);//取消
		btnAlerOk.setOnClickListener(new View.OnClickListener(){//确定
			@Override
			public void onClick(View v){
				// Each case rebuilds the text as yyyy-MM-dd HH:mm:00. DatePicker months are
				// 0-based, hence the +1: month index 2 becomes 03, and hour 9 with minute 7
				// becomes 09:07:00.
				switch (nSeleDate){//编辑框 指定内容
				case 1:{//开始时间
					DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					String strBegDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",
							datePicker.getYear(),datePicker.getMonth()+1,datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),timePicker.getCurrentMinute());
					edtCommBegDate.setText(strBegDateTime);
					break;
				}
				case 2:{//结束时间
					DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					String strEndDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",
							datePicker.getYear(),datePicker.getMonth()+1,datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),timePicker.getCurrentMinute());
					edtCommEndDate.setText(strEndDateTime);
					break;
				}
				case 3:{//开始时间
					DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					String strBegDateTime2 = String.format("%04d-%02d-%02d %02d:%02d:00",
							datePicker.getYear(),datePicker.getMonth()+1,datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),timePicker.getCurrentMinute());
					edtBackBegDate.setText(strBegDateTime2);
					break;
				}
				case 4:{//结束时间
					DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					String strEndDateTime2 = String.format("%04d-%02d-%02d %02d:%02d:00",
							datePicker.getYear(),datePicker.getMonth()+1,datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),timePicker.getCurrentMinute());
					edtBackEndDate.setText(strEndDateTime2);
					break;
				}
				default:
					break;
				}
				// The dialog closes after any code, including one outside 1 to 4, where nothing is
				// written.
				alertDialog.cancel();
			}
		});
		btnAlerCancel.setOnClickListener(new View.OnClickListener(){//取消
			@Override
			public void onClick(View v){
				alertDialog.cancel();
			}
		});
	}
	
	/**接收服务发出的广播*/
	private class CommReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent){
			// The message code comes from JW_MSG_NAME and defaults to MSG_DEFAULT when the extra
			// is absent.
			if (intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)){
				int nMSG = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
				switch (nMSG){
				default:
					break;
				}
			}else if(intent.getAction().equals(BroadcastMsg.JW_ACTION_COMM)){
				int nMSG = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
				switch (nMSG){
				case 11://服务返回顶差评信息
					// Clearing first makes a new response replace the old rows rather than add to
					// them.
					mCommAdapter.deleItemAll();
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					// When the result code is 987654321 the JSON is not parsed and the list stays
					// empty, which selects timeout_tips below.
					if (987654321!=nResult){//请求不超时
						try {
							// A parse error or a missing field in any element stops the loop. Rows
							// added before it stay, so a partial list can be shown.
							JSONArray jsnArr = new JSONArray(strJsn);
							for (int i=0;i<jsnArr.length();i++){
								JSONObject jsnVal = jsnArr.getJSONObject(i);
								int nCommId = jsnVal.getInt("commid");
								int nTaskId = jsnVal.getInt("taskid");
								int nComit = jsnVal.getInt("comit");//是否顶差评
								int nSucce = jsnVal.getInt("succe");//顶差评结果
								// getInt throws when again is missing or not numeric, so such an
								// element ends the loop like any other missing field.
								jsnVal.getInt("again");//是否重新顶差评，仅校验字段存在
								String strStatus;
								// The status comes from comit and succe: 1/1 gives the success
								// text, 1/0 the waiting text, and any other pair, such as comit 0,
								// the failure text. getView later compares these texts to choose
								// each row's mark.
								if ((1==nComit)&&(1==nSucce)){
									strStatus = getResources().getString(R.string.typesucc_activity_comm);//成功
								}else if ((1==nComit)&&(0==nSucce)){
									strStatus = getResources().getString(R.string.typewait_activity_comm);//待顶
								}else{
									strStatus = getResources().getString(R.string.typefail_activity_comm);//失败
								}
								mCommAdapter.addItem(nTaskId, nCommId, jsnVal.getString("content"), jsnVal.getString("newdate"), strStatus);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//提示信息
					if (mCommAdapter.isEmpty()){
						if (987654321==nResult){
							txtCommTips.setText(getResources().getString(R.string.timeout_tips));//查询超时
							txtCommTips.setVisibility(View.VISIBLE);
						}else{
							txtCommTips.setText(getResources().getString(R.string.nothing_tips));//暂无差评
							txtCommTips.setVisibility(View.VISIBLE);
						}
					}else{
						txtCommTips.setText(getResources().getString(R.string.wait_tips));//查询成功后
						txtCommTips.setVisibility(View.GONE);
					}
					// notifyDataSetChanged follows the data changes so the list redraws; the
					// height step then measures the new rows on old API levels.
					mCommAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mCommList);
					break;
				case 12://服务返回删除顶差评结果
					// Reply to deleComm: removes the row matching the response's taskid and
					// commid. Other rows are not cleared and the tips text is left unchanged.
					String strJsn2 = intent.getStringExtra("STRJSN");
					int nResult2 = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321!=nResult2){//请求不超时
						try {
							JSONObject jsnVal = new JSONObject(strJsn2);
							mCommAdapter.deleItem(jsnVal.getInt("taskid"), jsnVal.getInt("commid"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					mCommAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mCommList);
					break;
				case 21://服务返回差评反馈信息
					// Reply to getBackList, handled like message 11 except that the numeric type
					// is mapped to a fixed reason label. Codes outside 1 to 5 get the generic
					// label.
					mBackAdapter.deleItemAll();
					String strJsn3 = intent.getStringExtra("STRJSN");
					int nResult3 = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321!=nResult3){//请求不超时
						try {
							JSONArray jsnArr = new JSONArray(strJsn3);
							for (int i=0;i<jsnArr.length();i++){
								JSONObject jsnVal = jsnArr.getJSONObject(i);
								String strType;
								switch (jsnVal.getInt("type")){//差评原因类型
								case 1://内容通用
									strType = "灌水通用评论、与主题不相符";
									break;
								case 2://词语错误
									strType = "品牌词搞错、不通顺、错字等";
									break;
								case 3://带有负面
									strType = "带有负面性质评论，越过底线";
									break;
								case 4://内容不自然
									strType = "评论内容不自然，看起来太假";
									break;
								case 5://违反说明要求
									strType = "没有按说明中的要求进行评论";
									break;
								default://其它原因
									strType = "其它原因";
									break;
								}
								mBackAdapter.addItem(jsnVal.getString("content"), jsnVal.getString("newdate"), strType);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					//提示信息
					if (mBackAdapter.isEmpty()){
						if (987654321==nResult3){
							txtBackTips.setText(getResources().getString(R.string.timeout_tips));//查询超时
							txtBackTips.setVisibility(View.VISIBLE);
						}else{
							txtBackTips.setText(getResources().getString(R.string.nothing_tips));//暂无差评
							txtBackTips.setVisibility(View.VISIBLE);
						}
					}else{
						txtBackTips.setText(getResources().getString(R.string.wait_tips));//查询成功后
						txtBackTips.setVisibility(View.GONE);
					}
					mBackAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mBackList);
					break;
				case BroadcastMsg.MSG_BTNRIGHT://发起查询请求
					//判断组件显示
					if (1==nSeleIndex){//顶差评
						if (lCommTime+300000<System.currentTimeMillis()){//时间限制
							// The stamp is updated when the request is sent, not when the reply
							// arrives, so a timed-out request still blocks the next one for five
							// minutes.
							lCommTime = System.currentTimeMillis();
							Intent intService = new Intent(CommActivity.this,MainService.class);
							intService.putExtra("STARTCLASS", "com.example.pinglundi.CommActivity");
							intService.putExtra("STARTQUERY", "getCommList");//发起<<标签>>
							intService.putExtra("begin", edtCommBegDate.getText().toString());
							intService.putExtra("end", edtCommEndDate.getText().toString());
							startService(intService);
						}else{
							Toast.makeText(CommActivity.this,R.string.query_tips,Toast.LENGTH_SHORT).show();
						}
					}else{//差评反馈
						if (lBackTime+300000<System.currentTimeMillis()){//时间限制
							lBackTime = System.currentTimeMillis();
							Intent intService = new Intent(CommActivity.this,MainService.class);
							intService.putExtra("STARTCLASS", "com.example.pinglundi.CommActivity");
							intService.putExtra("STARTQUERY", "getBackList");//发起<<标签>>
							intService.putExtra("begin", edtBackBegDate.getText().toString());
							intService.putExtra("end", edtBackEndDate.getText().toString());
							startService(intService);
						}else{
							Toast.makeText(CommActivity.this,R.string.query_tips,Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
	/**继承BaseAdapter，重写其方法*/
	private class CommAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		/**
		 * Rows are maps keyed taskid, commid, cont, date and status. The ids are stored boxed and
		 * read back through toString and parseInt.
		 */
		private List<Map<String,Object>> mListData = new ArrayList<Map<String,Object>>();
		public CommAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);//初始化
		}
		/**添加数据*/
		public void addItem(int nTaskId,int nCommId,String strCont,String strDate,String strStatus){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("taskid", nTaskId);
			map.put("commid", nCommId);
			map.put("cont",strCont);
			map.put("date",strDate);
			map.put("status",strStatus);
			mListData.add(map);
		}
		/**删除某项数据*/
		public void deleItem(int nTaskId,int nCommId){
			// Removes only the first row whose two ids both match, then stops. With no match the
			// list is unchanged.
			for (int i=0;i<mListData.size();i++){
				if (nTaskId==Integer.parseInt(mListData.get(i).get("taskid").toString())
					&&nCommId==Integer.parseInt(mListData.get(i).get("commid").toString())){
					mListData.remove(i);
					break;
				}
			}
		}
		/**删除全部数据*/
		public void deleItemAll(){
			mListData.clear();
		}
		@Override
		public int getCount(){
			return mListData.size();
		}
		@Override
		public Object getItem(int position){
			return mListData.get(position);
		}
		@Override
		public long getItemId(int position){
			// Ids are positions, so they shift when a row is removed.
			return position;
		}
		@Override
		public View getView(int position,View convertview,ViewGroup parent){
			CommListTag listTag = null;
			// Returns null when the list is empty. Otherwise a passed-in view is rebound through
			// its CommListTag, and a new row is inflated and tagged only when none is given.
			if (position>=0&&mListData.size()>0){
				if (convertview==null){
					listTag = new CommListTag();
					convertview = mInflater.inflate(R.layout.list_comm, null);
					listTag.commcont = (TextView) convertview.findViewById(R.id.commcont);
					listTag.commdate = (TextView) convertview.findViewById(R.id.commdate);
					listTag.commstatus = (TextView) convertview.findViewById(R.id.commstatus);
					listTag.commdeal = (TextView) convertview.findViewById(R.id.commdeal);
					convertview.setTag(listTag);
				}else{
					listTag = (CommListTag) convertview.getTag();
				}
			}else{
				return null;
			}
			listTag.commcont.setText(mListData.get(position).get("cont").toString());
			listTag.commdate.setText(mListData.get(position).get("date").toString());
			listTag.commstatus.setText(mListData.get(position).get("status").toString());
			String strStaus = mListData.get(position).get("status").toString();
			// The mark depends on the status text set in the receiver, so both places must use the
			// same resource strings. Only waiting rows get a click handler; the others clear it,
			// because a recycled view may still carry one from a waiting row.
			if (strStaus.equals(getResources().getString(R.string.typesucc_activity_comm))){
				listTag.commdeal.setText("√");//成功
				listTag.commdeal.setOnClickListener(null);//复用的视图不保留删除操作
			}else if (strStaus.equals(getResources().getString(R.string.typewait_activity_comm))){
				listTag.commdeal.setText("×");//待顶
				// The ids are read at bind time and kept in the listener, so a click asks to
				// delete the row this view showed when it was bound. The row leaves the list only
				// when message 12 comes back.
				listTag.commdeal.setOnClickListener(new OnTxtViewClickListener(
						Integer.parseInt(mListData.get(position).get("taskid").toString()),//任务标识
						Integer.parseInt(mListData.get(position).get("commid").toString())//顶差评标识
					){
					@Override
					public void onClick(View v){
						Intent intService = new Intent(CommActivity.this,MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.CommActivity");
						intService.putExtra("STARTQUERY", "deleComm");//删除<<标签>>
						intService.putExtra("taskid", nTaskId);
						intService.putExtra("commid", nCommId);
						startService(intService);//发起删除请求
					}
				});
			}else{
				listTag.commdeal.setText("！");//其它
				listTag.commdeal.setOnClickListener(null);//复用的视图不保留删除操作
			}
			return convertview;
		}
		/**
		 * Holds the row's text views so a reused view skips findViewById.
		 */
		private final class CommListTag {
			public TextView commcont,commdate,commstatus,commdeal;
		}
		/**继承OnClickListener,用于在onclick中传递参数*/
		private class OnTxtViewClickListener implements View.OnClickListener{
			/**
			 * Set once in the constructor and read by the anonymous onClick override in getView;
			 * the base onClick does nothing.
			 */
			protected int nTaskId = 0,nCommId = 0;
			OnTxtViewClickListener(int taskid,int commid){
				nTaskId = taskid;
				nCommId = commid;
			}
			@Override
			public void onClick(View v){
			}
		}
	}
	
	/**继承BaseAdapter，重写其方法*/
	private class BackAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		/**
		 * Rows are keyed cont, date and type, where type already holds the reason label text
		 * rather than the numeric code.
		 */
		private List<Map<String,Object>> mListData = new ArrayList<Map<String,Object>>();
		public BackAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);//初始化
		}
		/**添加数据*/
		public void addItem(String strCont,String strDate,String strType){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("cont",strCont);
			map.put("date",strDate);
			map.put("type",strType);
			mListData.add(map);
		}
		/**删除全部数据*/
		public void deleItemAll(){
			mListData.clear();
		}
		@Override
		public int getCount(){
			return mListData.size();
		}
		@Override
		public Object getItem(int position){
			return mListData.get(position);
		}
		@Override
		public long getItemId(int position){
			return position;
		}
		@Override
		public View getView(int position,View convertview,ViewGroup parent){
			BackListTag listTag = null;
			// Same binding pattern as CommAdapter.getView, with three text fields and no click
			// handling.
			if (position>=0&&mListData.size()>0){
				if (convertview==null){
					listTag = new BackListTag();
					convertview = mInflater.inflate(R.layout.list_back, null);
					listTag.backcont = (TextView) convertview.findViewById(R.id.backcont);
					listTag.backdate = (TextView) convertview.findViewById(R.id.backdate);
					listTag.backtype = (TextView) convertview.findViewById(R.id.backtype);
					convertview.setTag(listTag);
				}else{
					listTag = (BackListTag) convertview.getTag();
				}
			}else{
				return null;
			}
			listTag.backcont.setText(mListData.get(position).get("cont").toString());
			listTag.backdate.setText(mListData.get(position).get("date").toString());
			listTag.backtype.setText(mListData.get(position).get("type").toString());
			return convertview;
		}
		private final class BackListTag {
			public TextView backcont,backdate,backtype;
		}
	}
}
