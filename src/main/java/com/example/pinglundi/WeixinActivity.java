/*
 * Screen for managing linked accounts and viewing vote, back and exch records, all fetched through
 * MainService. Every request is an Intent to MainService carrying STARTCLASS and a STARTQUERY verb
 * plus extras. Answers come back as broadcasts on JW_ACTION_WEIXIN, which WeixinReceiver
 * dispatches by message code into the four list adapters and the text fields. Four tab buttons
 * choose which of four layouts is visible and store that choice in nSeleIndex, which a
 * MSG_BTNRIGHT refresh reads to decide what to fetch. Adding an account is a chain: image pick and
 * conversion in onActivityResult, upload through upFile, then addWixiUser once the upload-end
 * broadcast reports success.
 */
package com.example.pinglundi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.util.QRCode;

import java.io.File;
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

/** @brief 微信活动处理类 */
public class WeixinActivity extends Activity
{
	private static final String TAG = "WeixinActivity";
	/**
	 * Request code for the image picker; onActivityResult acts only when the returned request code
	 * equals this value.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Created with the activity so that onCreate registers, and onDestroy unregisters, the same
	 * receiver object.
	 */
	private WeixinReceiver receiver = new WeixinReceiver();
	private Button btnUser = null;
	private Button btnVote = null;
	private Button btnBack = null;
	private Button btnExch = null;
	/**
	 * Visible tab: 1 user, 2 vote, 3 back, 4 exch. The tab buttons set it and the MSG_BTNRIGHT
	 * handler reads it. It starts at 1 to match btnUser, which onCreate draws with black text as
	 * the selected tab.
	 */
	private int nSeleIndex = 1;
	/**
	 * Which date field the open picker edits: 1 and 2 exch begin and end, 3 and 4 vote, 5 and 6
	 * back. It is a field because the dialog's OK listener reads it after alertDateDialog has
	 * returned.
	 */
	private int nSeleDate  = 0;
	private LinearLayout mLayUser = null;
	private EditText edtAllWeixin = null;
	private EditText edtUseWeixin = null;
	private EditText edtWixiAcco = null;
	private EditText edtWixiNick = null;
	private TextView txtFile = null;
    private Button btnInfo = null;
    private Button btnCash = null;
    private Button btnFile = null;
    private Button btnAdd = null;
    private Button btnHelp = null;
    private Button btnList = null;
    private WixiAccoAdapter mWixiAdapter = null;
    private ListView mWixiList = null;
    /**
     * Path of the converted image ready for upload. Empty means none is chosen, and btnAdd refuses
     * to upload in that case. It is reset to empty on every pick failure and by message 39.
     */
    private String strImagePath = "";
    private LinearLayout mLayVote = null;
    private TextView txtVoteTips = null;
	/**
	 * Backs mVoteList; filled only from message 51 and trimmed by message 47.
	 */
	private VoteAdapter mVoteAdapter = null;
	private ListView mVoteList = null;
	private EditText edtVoteBegDate = null;
	private EditText edtVoteEndDate = null;
	/**
	 * Time of the last vote query. It starts 300000 ms before creation, so lVoteTime + 300000
	 * equals the creation time and the very first refresh already passes the throttle check.
	 */
	private long lVoteTime = System.currentTimeMillis() - 300000;
    private LinearLayout mLayBack = null;
    private TextView txtBackTips = null;
	private BackAdapter mBackAdapter = null;
	private ListView mBackList = null;
	private EditText edtBackBegDate = null;
	private EditText edtBackEndDate = null;
	/**
	 * Same head start as lVoteTime, applied to the back-list throttle.
	 */
	private long lBackTime = System.currentTimeMillis() - 300000;
	/**
	 * Same head start for the exch-list throttle; each tab keeps its own stamp, so throttling one
	 * tab never blocks another.
	 */
	private long lExchTime = System.currentTimeMillis() - 300000;
    private LinearLayout mLayExch = null;
	private TextView txtExchTips = null;
	private ExchAdapter mExchAdapter = null;
	private ListView mExchList = null;
	private EditText edtExchBegDate = null;
	private EditText edtExchEndDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin);
		//获取控制控件
		btnUser = (Button)findViewById(R.id.btnuser);
		btnVote = (Button)findViewById(R.id.btnvote);
		btnBack = (Button)findViewById(R.id.btnback);
		btnExch = (Button)findViewById(R.id.btnexch);
		//设置控件状态
		btnUser.setTextColor(Color.BLACK);
		btnUser.setFocusable(true);
		btnUser.requestFocus();
		// Each tab handler hides the keyboard, stores its index, marks its own button with
		// imgnoisesele and black text, greys the other three and shows only its own layout. All
		// four handlers must change together if a tab is added.
		btnUser.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				nSeleIndex = 1;
				btnUser.setBackgroundResource(R.drawable.imgnoisesele);
				btnUser.setTextColor(Color.BLACK);
				btnVote.setBackgroundResource(R.drawable.imgnoisenorm);
				btnVote.setTextColor(Color.GRAY);
				btnBack.setBackgroundResource(R.drawable.imgnoisenorm);
				btnBack.setTextColor(Color.GRAY);
				btnExch.setBackgroundResource(R.drawable.imgnoisenorm);
				btnExch.setTextColor(Color.GRAY);				
				// The layouts are assigned further down in onCreate. This code runs only on a
				// click, after onCreate has finished, so they are set by then.
				mLayUser.setVisibility(View.VISIBLE);
				mLayVote.setVisibility(View.GONE);
				mLayBack.setVisibility(View.GONE);
				mLayExch.setVisibility(View.GONE);
			}
		});
		btnVote.setTextColor(Color.GRAY);
		btnVote.setFocusable(true);
		btnVote.requestFocus();
		// Vote tab: same pattern as the user tab, with index 2 and mLayVote visible.
		btnVote.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				nSeleIndex = 2;
				btnUser.setBackgroundResource(R.drawable.imgnoisenorm);
				btnUser.setTextColor(Color.GRAY);
				btnVote.setBackgroundResource(R.drawable.imgnoisesele);
				btnVote.setTextColor(Color.BLACK);
				btnBack.setBackgroundResource(R.drawable.imgnoisenorm);
				btnBack.setTextColor(Color.GRAY);
				btnExch.setBackgroundResource(R.drawable.imgnoisenorm);
				btnExch.setTextColor(Color.GRAY);				
				mLayUser.setVisibility(View.GONE);
				mLayVote.setVisibility(View.VISIBLE);
				mLayBack.setVisibility(View.GONE);
				mLayExch.setVisibility(View.GONE);
			}
		});
		btnBack.setTextColor(Color.GRAY);
		btnBack.setFocusable(true);
		btnBack.requestFocus();
		// Back tab: index 3, with mLayBack visible.
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				nSeleIndex = 3;
				btnUser.setBackgroundResource(R.drawable.imgnoisenorm);
				btnUser.setTextColor(Color.GRAY);
				btnVote.setBackgroundResource(R.drawable.imgnoisenorm);
				btnVote.setTextColor(Color.GRAY);
				btnBack.setBackgroundResource(R.drawable.imgnoisesele);
				btnBack.setTextColor(Color.BLACK);
				btnExch.setBackgroundResource(R.drawable.imgnoisenorm);
				btnExch.setTextColor(Color.GRAY);								
				mLayUser.setVisibility(View.GONE);
				mLayVote.setVisibility(View.GONE);
				mLayBack.setVisibility(View.VISIBLE);
				mLayExch.setVisibility(View.GONE);
			}
		});
		btnExch.setTextColor(Color.GRAY);
		btnExch.setFocusable(true);
		btnExch.requestFocus();
		// Exch tab: index 4, with mLayExch visible.
		btnExch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				nSeleIndex = 4;
				btnUser.setBackgroundResource(R.drawable.imgnoisenorm);
				btnUser.setTextColor(Color.GRAY);
				btnVote.setBackgroundResource(R.drawable.imgnoisenorm);
				btnVote.setTextColor(Color.GRAY);
				btnBack.setBackgroundResource(R.drawable.imgnoisenorm);
				btnBack.setTextColor(Color.GRAY);
				btnExch.setBackgroundResource(R.drawable.imgnoisesele);
				btnExch.setTextColor(Color.BLACK);
				mLayUser.setVisibility(View.GONE);
				mLayVote.setVisibility(View.GONE);
				mLayBack.setVisibility(View.GONE);
				mLayExch.setVisibility(View.VISIBLE);			
			}
		});
		mLayUser = (LinearLayout)findViewById(R.id.layuser);
		edtAllWeixin = (EditText)findViewById(R.id.edtallweixin);
		edtUseWeixin = (EditText)findViewById(R.id.edtuseweixin);
		edtWixiAcco = (EditText)findViewById(R.id.edtwixiacco);
		edtWixiNick = (EditText)findViewById(R.id.edtwixinick);
		txtFile = (TextView)findViewById(R.id.txtfile);
		btnInfo = (Button)findViewById(R.id.btninfo);
        btnCash = (Button)findViewById(R.id.btncash);
        btnFile = (Button)findViewById(R.id.btnfile);
        btnAdd  = (Button)findViewById(R.id.btnadd);
        btnHelp = (Button)findViewById(R.id.btnhelp);
        btnList = (Button)findViewById(R.id.btnlist);
		btnInfo.setFocusable(true);
		btnInfo.requestFocus();
		btnInfo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				// Shows the static info dialog; nothing is sent to the service.
				alertWeixinDialog();
			}
		});
		btnCash.setFocusable(true);
		btnCash.requestFocus();
		btnCash.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				// Cash-out request. The answer arrives as message 58, which picks a toast by
				// result code.
				Intent intService = new Intent(WeixinActivity.this, MainService.class);
				intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
				intService.putExtra("STARTQUERY", "weixinCash");
				startService(intService);				
			}
		});
		btnFile.setFocusable(true);
		btnFile.requestFocus();
		btnFile.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				// Opens the system image picker on external media. The chosen item comes back to
				// onActivityResult under RESULT_LOAD_IMAGE.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RESULT_LOAD_IMAGE);
			}
		});
		btnAdd.setFocusable(true);
		btnAdd.requestFocus();
		btnAdd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				// Checks run in order: account not empty, no space or character above 0x109, not
				// all digits, nickname not empty, image chosen. Each failure shows a toast,
				// focuses the field where there is one, and returns before any request is sent.
				String strWixiAcco = edtWixiAcco.getText().toString();
				String strWixiNick = edtWixiNick.getText().toString();
				if (0 < strWixiAcco.length())
				{
					// Cleared by any non-digit. For example, "12345" stays true and is rejected
					// below, while "ab123" passes.
					boolean bAllNumber = true;
					for (int i = 0; i < strWixiAcco.length(); ++ i)
					{
						if (strWixiAcco.charAt(i) > '9' || strWixiAcco.charAt(i) < '0')
							bAllNumber = false;
						// A space or a character above 0x109 fails at once, before the all-digit
						// test is reached.
						if (strWixiAcco.charAt(i) > 0x109 || ' ' == strWixiAcco.charAt(i))
						{
							Toast.makeText(WeixinActivity.this, R.string.accoerro_activity_weixin, Toast.LENGTH_SHORT).show();
							edtWixiAcco.setFocusable(true);
							edtWixiAcco.setFocusableInTouchMode(true);
							edtWixiAcco.requestFocus();
							return;
						}
					}
					if (bAllNumber)
					{
						Toast.makeText(WeixinActivity.this, R.string.accoerro_activity_weixin, Toast.LENGTH_SHORT).show();
						edtWixiAcco.setFocusable(true);
						edtWixiAcco.setFocusableInTouchMode(true);
						edtWixiAcco.requestFocus();
						return;
					}
					// The nickname is checked only after the account passes; any non-empty text is
					// accepted.
					if (0 >= strWixiNick.length())
					{
						Toast.makeText(WeixinActivity.this, R.string.nicktips_activity_weixin, Toast.LENGTH_SHORT).show();
						edtWixiNick.setFocusable(true);
						edtWixiNick.setFocusableInTouchMode(true);
						edtWixiNick.requestFocus();
						return;
					}
					// An empty path means no successful pick and conversion has happened yet, or
					// message 39 has cleared it.
					if (0 >= strImagePath.length())
					{
						Toast.makeText(WeixinActivity.this, R.string.imagetips_activity_weixin, Toast.LENGTH_SHORT).show();
						return;
					}
					// Starts the upload. The receiver's MSG_FILEUPBEG, MSG_FILEUPVAL and
					// MSG_FILEUPEND cases handle the replies.
					txtFile.setText(R.string.fileupbeg_activity_weixin);
					Intent intService = new Intent(WeixinActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
					intService.putExtra("STARTQUERY", "upFile");
					intService.putExtra("wixiacco", edtWixiAcco.getText().toString());
					intService.putExtra("wixinick", edtWixiNick.getText().toString());
					intService.putExtra("filepath", strImagePath);
					startService(intService);
					// Both buttons stay disabled until the MSG_FILEUPEND case re-enables them, so
					// a second upload cannot start while one is running. If that broadcast never
					// comes, they stay disabled.
					btnFile.setEnabled(false);
					btnFile.setBackgroundResource(R.drawable.btnnormdisable24);
					btnAdd.setEnabled(false);
					btnAdd.setBackgroundResource(R.drawable.btnnormdisable24);
				}
				else
				{
					Toast.makeText(WeixinActivity.this, R.string.accotips_activity_weixin, Toast.LENGTH_SHORT).show();
					edtWixiAcco.setFocusable(true);
					edtWixiAcco.setFocusableInTouchMode(true);
					edtWixiAcco.requestFocus();
					return;
				}
			}
		});
		btnHelp.setFocusable(true);
		btnHelp.requestFocus();
		btnHelp.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				Uri uri = Uri.parse("http://help.example/wxsj/");
				// Opens the help page in whichever app handles ACTION_VIEW for that address.
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
        btnList.setFocusable(true);
        btnList.requestFocus();
        btnList.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);	//隐藏软键盘
				// Asks for the account list; message 38 replaces the adapter contents with the
				// returned array.
				Intent intService = new Intent(WeixinActivity.this, MainService.class);
				intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
				intService.putExtra("STARTQUERY", "getWixiUser");
				startService(intService);		
			}
		});		
		// The adapter starts empty and is filled only from broadcasts; items do not keep focus so
		// that row clicks reach the list.
		mWixiAdapter = new WixiAccoAdapter(this);
		mWixiList = (ListView)findViewById(R.id.wixiaccolistview);
		mWixiList.setAdapter(mWixiAdapter);
		mWixiList.setItemsCanFocus(false);
		mWixiList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A back-key press on the list is turned into a MSG_CODEBACK broadcast on JW_ACTION_SOFT
		// and consumed, matching onKeyDown. Only ACTION_DOWN is consumed; the matching ACTION_UP
		// is passed on.
		mWixiList.setOnKeyListener(new OnKeyListener()
		{			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bValue = false;
				if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction())
				{
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
					sendBroadcast(myIntent);
					bValue = true;
				}
				return bValue;
			}
		});
		mLayVote = (LinearLayout)findViewById(R.id.layvote);
		txtVoteTips = (TextView)findViewById(R.id.votewaittips);
		edtVoteBegDate = (EditText)findViewById(R.id.votebegdate);
		edtVoteEndDate = (EditText)findViewById(R.id.voteenddate);
		edtVoteBegDate.setFocusable(true);
		edtVoteBegDate.requestFocus();
		// Tapping a date field opens the picker with that field's code, here 3 for vote begin;
		// alertDateDialog maps each code back to its field.
		edtVoteBegDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(3);
			}
		});
		edtVoteEndDate.setFocusable(true);
		edtVoteEndDate.requestFocus();
		edtVoteEndDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(4);
			}
		});
		// Vote list wiring follows the same pattern as the account list.
		mVoteAdapter = new VoteAdapter(this);
		mVoteList = (ListView)findViewById(R.id.votelistview);
		mVoteList.setAdapter(mVoteAdapter);
		mVoteList.setItemsCanFocus(false);
		mVoteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Same back-key rebroadcast as the account list.
		mVoteList.setOnKeyListener(new OnKeyListener()
		{			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bValue = false;
				if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction())
				{
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
					sendBroadcast(myIntent);
					bValue = true;
				}
				return bValue;
			}
		});
		mLayBack = (LinearLayout)findViewById(R.id.layback);
		txtBackTips = (TextView)findViewById(R.id.backwaittips);
		edtBackBegDate = (EditText)findViewById(R.id.backbegdate);
		edtBackEndDate = (EditText)findViewById(R.id.backenddate);
		edtBackBegDate.setFocusable(true);
		edtBackBegDate.requestFocus();
		// Codes 5 and 6 select the back range fields.
		edtBackBegDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(5);
			}
		});
		edtBackEndDate.setFocusable(true);
		edtBackEndDate.requestFocus();
		edtBackEndDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(6);					
			}
		});
		mBackAdapter = new BackAdapter(this);
		mBackList = (ListView)findViewById(R.id.backlistview);
		mBackList.setAdapter(mBackAdapter);
		mBackList.setItemsCanFocus(false);
		mBackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Same back-key rebroadcast as the account list.
		mBackList.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bValue = false;
				if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction())
				{
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
					sendBroadcast(myIntent);
					bValue = true;
				}
				return bValue;
			}
		});
		mLayExch = (LinearLayout)findViewById(R.id.layexch);
		txtExchTips = (TextView)findViewById(R.id.exchwaittips);
		edtExchBegDate = (EditText)findViewById(R.id.exchbegdate);
		edtExchEndDate = (EditText)findViewById(R.id.exchenddate);
		edtExchBegDate.setFocusable(true);
		edtExchBegDate.requestFocus();
		// Codes 1 and 2 select the exch range fields.
		edtExchBegDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(1);
			}
		});
		edtExchEndDate.setFocusable(true);
		edtExchEndDate.requestFocus();
		edtExchEndDate.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				alertDateDialog(2);					
			}
		});
		mExchAdapter = new ExchAdapter(this);
		mExchList = (ListView)findViewById(R.id.exchlistview);
		mExchList.setAdapter(mExchAdapter);
		mExchList.setItemsCanFocus(false);
		mExchList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Same back-key rebroadcast as the account list.
		mExchList.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bValue = false;
				if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction())
				{
					Intent myIntent = new Intent();
					myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
					myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
					myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
					sendBroadcast(myIntent);
					bValue = true;
				}
				return bValue;
			}
		});
		// Registered last, after every view and adapter the receiver writes to has been assigned.
		BroadcastMsg.register(this, receiver, BroadcastMsg.JW_ACTION_WEIXIN);
	}
	
	/** 动态设置ListView的高度 */
	public void setListViewHeightBasedOnChildren(ListView listView)
	{ 
	    // 如果是API 17以下版本
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
	    {
			// Runs only below API 17; on newer versions the list keeps its layout height. The new
			// height is 50, plus the measured height of every row, plus one divider between each
			// pair of rows.
			ListAdapter listAdapter = listView.getAdapter(); 
			if (listAdapter == null)
			{ 
			    return; 
			} 
			
			// Example: three rows measuring 40 px with a 2 px divider give 50 + 120 + 2 * 2 = 174.
			int totalHeight = 50; 
			
			for (int i = 0, len = listAdapter.getCount(); i < len; i++)
			{
			    View listItem = listAdapter.getView(i, null, listView); 
			    // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
			    // natural height.
			    listItem.measure(0, 0);  
			    totalHeight += listItem.getMeasuredHeight();  
			} 
			
			ViewGroup.LayoutParams params = listView.getLayoutParams(); 
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); 
			listView.setLayoutParams(params); 
		}
	}
	
	/** 隐藏/显示软键盘 */
	private void hideSoftInput(View vw, boolean bHide)
	{
		// Called only with bHide true in this class. The false branch toggles the keyboard only
		// while the input method is active.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (bHide)
			imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		else
		{
			if (imm.isActive())
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Cursor cursor = null;
		try
		{
	        // Acts only on this activity's picker request with RESULT_OK and non-null data; any
	        // other result leaves strImagePath unchanged.
	        if (RESULT_LOAD_IMAGE == requestCode && Activity.RESULT_OK == resultCode && null != data)
	        {
	        	Uri uriImage = data.getData();
	            String[] arrColumn = { MediaStore.Images.Media.DATA };
	            // Asks the content resolver for the file-system path column of the picked image.
	            cursor = getContentResolver().query(uriImage, arrColumn, null, null, null);
	            cursor.moveToFirst();
	            int nIndex = cursor.getColumnIndex(arrColumn[0]);
	            // A negative index means the DATA column is absent; the else branch handles that
	            // with the finderror text.
	            if (0 <= nIndex)
	            {
	            	strImagePath = cursor.getString(nIndex);
	            	File fImage = new File(strImagePath);
	            	// The path must name an existing regular file longer than zero bytes before
	            	// conversion is tried.
	            	if (fImage.isFile() && fImage.exists() && 0 < fImage.length())
	            	{
		            	Calendar cal = Calendar.getInstance();
		            	cal.setTimeInMillis(fImage.lastModified());
		            	SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		            	// The converted copy always goes to the same wx_acco.jpg under
		            	// QRCode.getBaseFilesPath, so each new pick overwrites the previous copy.
		            	String strDesPath = QRCode.getBaseFilesPath(this) + "/wx_acco.jpg";
		            	// convertImage receives the source path, an empty string, 320, the
		            	// destination, and the source's last-modified time as yyyy-MM-dd HH:mm:ss.
		            	// A true result makes the copy the upload source; false clears the path.
		            	if (QRCode.convertImage(strImagePath, "", 320, strDesPath, dtFormat.format(cal.getTime())))
		            	{
			            	strImagePath = strDesPath;
			            	txtFile.setText(R.string.filesele_activity_weixin);
		            	}
		            	else
		            	{
		            		strImagePath = "";
		            		txtFile.setText(R.string.converror_activity_weixin);
		            	}
	            	}
	            	else
	            	{
	            		strImagePath = "";
	            		txtFile.setText(R.string.fileerror_activity_weixin);
	            	}
	            	Log.e("sele path:", strImagePath);
	            }
	            else
	            {
	            	strImagePath = "";
	            	txtFile.setText(R.string.finderror_activity_weixin);
	            }
	            cursor.close();
	        }
		}
		catch (Exception e)
		{
			// Any exception from the query or the cursor closes the cursor if it was opened,
			// clears the path and shows the filecarsh text.
			if (null != cursor)
				cursor.close();
			strImagePath = "";
			txtFile.setText(R.string.filecarsh_activity_weixin);
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		// Every resume resets all three ranges to the last seven days, overwriting dates picked
		// before the activity was paused.
		Date dtNow = new Date();
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
		// 1000 * 60 * 60 * 24 * 7 is 604800000 ms, which fits in int, so the product does not
		// overflow. The begin field gets that earlier day at 00:00:00 and the end field today at
		// 23:59:59.
		edtVoteBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 1000 * 60 * 60 * 24 * 7)).toString() + " 00:00:00");
		edtVoteEndDate.setText(dfDate.format(dtNow).toString() + " 23:59:59");
		edtBackBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 1000 * 60 * 60 * 24 * 7)).toString() + " 00:00:00");
		edtBackEndDate.setText(dfDate.format(dtNow).toString() + " 23:59:59");
		edtExchBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 1000 * 60 * 60 * 24 * 7)).toString() + " 00:00:00");
		edtExchEndDate.setText(dfDate.format(dtNow).toString() + " 23:59:59");
		// The load query is sent on every resume, not only on first start.
		Intent intService = new Intent(WeixinActivity.this, MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters the receiver registered at the end of onCreate, before the superclass
		// teardown runs.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rebate, menu);
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Opening the menu is forwarded as MSG_MAINMENU on JW_ACTION_SOFT. Returning false keeps
		// the options menu from opening here.
		Intent myIntent = new Intent();
		myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
		myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_MAINMENU);
		myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
		sendBroadcast(myIntent);
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		// Back is always consumed and rebroadcast as MSG_CODEBACK, so the activity does not finish
		// through super.onKeyDown. Other keys get the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// 发出硬件按钮返回广播
			Intent myIntent = new Intent();
			myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
			myIntent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_CODEBACK);
			myIntent.putExtra(BroadcastMsg.JW_MSG_RESL,    BroadcastMsg.RES_DEFAULT);
			sendBroadcast(myIntent);
			bRet = true;
		}
		else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}
	
	/** 时间选择对话框 */
	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	private void alertDateDialog(int nType)
	{
		// Stored in the field so the OK listener, which runs later, knows which field to write.
		nSeleDate = nType;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_datetime);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's pickers take input method focus.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
		TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
		Calendar calDate = Calendar.getInstance();
		try
		{
			// Reads the selected field's current text. An unmatched code leaves the string empty;
			// parsing then throws and the picker falls back to the current time.
			String strDateTime = "";
			switch (nSeleDate)
			{
			case 1:
				strDateTime = edtExchBegDate.getText().toString();
				break;
			case 2:
				strDateTime = edtExchEndDate.getText().toString();
				break;
			case 3:
				strDateTime = edtVoteBegDate.getText().toString();
				break;
			case 4:
				strDateTime = edtVoteEndDate.getText().toString();
				break;
			case 5:
				strDateTime = edtBackBegDate.getText().toString();
				break;
			case 6:
				strDateTime = edtBackEndDate.getText().toString();
				break;
			}
			// The text must match yyyy-MM-dd HH:mm:ss, the form that onResume and the OK handler
			// write; anything else lands in the catch and uses the current time.
			SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			calDate.setTime(dfDate.parse(strDateTime));
		}
		catch (Exception e)
		{
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
		// No change listener is attached; the values are read only when OK is pressed.
		datePicker.init(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH),  null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
		Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);
		btnAlerOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String strDateTime = "";
				DatePicker datePicker = null;
				TimePicker timePicker = null;
				switch (nSeleDate)
				{
				case 1:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					// DatePicker months are zero-based, hence the + 1: month 0 is written as 01.
					// Seconds are always written as 00, while onResume's end value carries 59.
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtExchBegDate.setText(strDateTime);
					break;
				case 2:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtExchEndDate.setText(strDateTime);
					break;
				case 3:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtVoteBegDate.setText(strDateTime);
					break;
				case 4:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtVoteEndDate.setText(strDateTime);
					break;
				case 5:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtBackBegDate.setText(strDateTime);
					break;
				case 6:
					datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
					timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", datePicker.getYear(), datePicker.getMonth() + 1,
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					edtBackEndDate.setText(strDateTime);
					break;
				}
				// cancel closes the dialog for OK as well as Cancel; Cancel leaves the field
				// unchanged.
				alertDialog.cancel();
			}
		});
		btnAlerCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.cancel();
			}
		});
	}
	
	private void alertWeixinDialog()
	{
		// Info dialog whose only button, OK, closes it.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_weixin);
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
		btnAlerOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * Rows for the back tab. Each row is a map of acco, date and type strings, rebuilt whole by
	 * message 52.
	 */
	private class BackAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
		
		public BackAdapter(Context context)
		{
	        this.mInflater = LayoutInflater.from(context);
	    }
		
		public void addItem(String strAcco, String strDate, String strType)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("acco", strAcco);
			map.put("date", strDate);
			map.put("type", strType);
			mListData.add(map);
		}
		
		public void deleItemAll()
		{
			// Callers must still call notifyDataSetChanged afterwards; the receiver always does.
			mListData.clear();
		}

		@Override
		public int getCount()
		{
			return mListData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vwRet = null;
			BackListTag backTag;
			// Recycles rows through BackListTag holders. A new convertView is inflated and its
			// three TextViews are cached in its tag; a reused view supplies its holder from the
			// tag. With an empty list it returns null.
			if (0 <= position && 0 < mListData.size())
			{
				if (null == convertView)
				{
					backTag = new BackListTag();
					convertView = mInflater.inflate(R.layout.list_wixiback, null);
					backTag.backacco = (TextView)convertView.findViewById(R.id.backacco);
					backTag.backdate = (TextView)convertView.findViewById(R.id.backdate);
					backTag.backtype = (TextView)convertView.findViewById(R.id.backtype);
					convertView.setTag(backTag);
				}
				else
					backTag = (BackListTag)convertView.getTag();
				backTag.backacco.setText(mListData.get(position).get("acco").toString());
				backTag.backdate.setText(mListData.get(position).get("date").toString());
				backTag.backtype.setText(mListData.get(position).get("type").toString());
				vwRet = convertView;
			}
			return vwRet;
		}
		
		private final class BackListTag
		{
			public TextView backacco;
			public TextView backdate;
			public TextView backtype;
		}
	}
	
	/**
	 * Rows for the exch tab, rebuilt whole by message 41.
	 */
	private class ExchAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
		
		public ExchAdapter(Context context)
		{
	        this.mInflater = LayoutInflater.from(context);
	    }
		
		public void addItem(String strExchDate, String strExchWixi)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			// The number is the list size plus one at insert time, so rows are numbered 1, 2, 3 in
			// arrival order and restart at 1 after deleItemAll.
			map.put("exchindex", mListData.size() + 1);
			map.put("exchdate", strExchDate);
			map.put("exchwixi", strExchWixi);
			mListData.add(map);
		}
		
		public void deleItemAll()
		{
			mListData.clear();
		}

		@Override
		public int getCount()
		{
			return mListData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vwRet = null;
			ExchListTag exchTags;
			// Same holder recycling as BackAdapter, with the index, date and amount texts.
			if (0 <= position && 0 < mListData.size())
			{
				if (null == convertView)
				{
					exchTags = new ExchListTag();
					convertView = mInflater.inflate(R.layout.list_wixiexch, null);
					exchTags.exchindex = (TextView)convertView.findViewById(R.id.exchindex);
					exchTags.exchdate = (TextView)convertView.findViewById(R.id.exchdate);
					exchTags.exchwixi = (TextView)convertView.findViewById(R.id.exchwixi);
					convertView.setTag(exchTags);
				}
				else
					exchTags = (ExchListTag)convertView.getTag();
				exchTags.exchindex.setText(mListData.get(position).get("exchindex").toString());
				exchTags.exchdate.setText(mListData.get(position).get("exchdate").toString());
				exchTags.exchwixi.setText(mListData.get(position).get("exchwixi").toString());
				vwRet = convertView;
			}
			return vwRet;
		}
		
		private final class ExchListTag
		{
			public TextView exchindex;
			public TextView exchdate;
			public TextView exchwixi;
		}
	}
	
	/**
	 * Rows for the vote tab. taskid and voteid together identify a row for removal.
	 */
	private class VoteAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
		
		public VoteAdapter(Context context)
		{
	        this.mInflater = LayoutInflater.from(context);
	    }
		
		public void addItem(int nTaskId, String strTitle, int nVoteId, String strAcco, String strDate, String strStatus)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			// Ids are boxed as Integer; deleItem and getView parse them back through toString.
			map.put("taskid", nTaskId);
			map.put("voteid", nVoteId);
			map.put("title", strTitle);
			map.put("acco", strAcco);
			map.put("date", strDate);
			map.put("status", strStatus);
			mListData.add(map);
		}
		
		/**
		 * Removes only the first row whose taskid and voteid both match. No match leaves the list
		 * unchanged.
		 */
		public void deleItem(int nTaskId, int nVoteId)
		{
			for (int i = 0; i < mListData.size(); ++ i)
			{
				if (nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString()) &&
					nVoteId == Integer.parseInt(mListData.get(i).get("voteid").toString()))
				{
					mListData.remove(i);
					break;
				}
			}
		}
		
		public void deleItemAll()
		{
			mListData.clear();
		}

		@Override
		public int getCount()
		{
			return mListData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vwRet = null;
			CommListTag commTag;
			if (0 <= position && 0 < mListData.size())
			{
				if (null == convertView)
				{
					commTag = new CommListTag();
					convertView = mInflater.inflate(R.layout.list_wixivote, null);
					commTag.wixititle = (TextView)convertView.findViewById(R.id.wixititle);
					commTag.voteacco = (TextView)convertView.findViewById(R.id.voteacco);
					commTag.votedate = (TextView)convertView.findViewById(R.id.votedate);
					commTag.votestatus = (TextView)convertView.findViewById(R.id.votestatus);
					commTag.votedeal = (TextView)convertView.findViewById(R.id.votedeal);
					convertView.setTag(commTag);
				}
				else
					commTag = (CommListTag)convertView.getTag();
				commTag.wixititle.setText(mListData.get(position).get("title").toString());
				commTag.voteacco.setText(mListData.get(position).get("acco").toString());
				commTag.votedate.setText(mListData.get(position).get("date").toString());
				commTag.votestatus.setText(mListData.get(position).get("status").toString());
				String strStaus = mListData.get(position).get("status").toString();
				commTag.votedeal.setOnClickListener(null);//复用的视图不保留删除操作
				// The status is compared with the same string resources message 51 used to build
				// it: √ marks success, × marks a waiting entry that can be withdrawn, and ！ marks
				// anything else.
				if (strStaus.equals(getResources().getString(R.string.typesucc_activity_weixin)))
					commTag.votedeal.setText("√");
				else if (strStaus.equals(getResources().getString(R.string.typewait_activity_weixin)))
				{
					commTag.votedeal.setText("×");
					// The ids are copied into the listener when the row is bound, so a click sends
					// deleVote for that row even after the list changes. The reply arrives as
					// message 47.
					commTag.votedeal.setOnClickListener(new OnTxtViewClickListener(
							Integer.parseInt(mListData.get(position).get("taskid").toString()),
							Integer.parseInt(mListData.get(position).get("voteid").toString()))
					{				
						@Override
						public void onClick(View v)
						{
							Intent intService = new Intent(WeixinActivity.this, MainService.class);
							intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
							intService.putExtra("STARTQUERY", "deleVote");
							intService.putExtra("taskid", nTaskId);
							intService.putExtra("voteid", nVoteId);
							startService(intService);
						}
					});
				}
				else
					commTag.votedeal.setText("！");
				vwRet = convertView;
			}
			return vwRet;
		}
		
		private final class CommListTag
		{
			public TextView wixititle;
			public TextView voteacco;
			public TextView votedate;
			public TextView votestatus;
			public TextView votedeal;
		}
		
		/** 定义TextView点击事件 */
		private class OnTxtViewClickListener implements View.OnClickListener
	    {
			/**
			 * Hold the ids captured at bind time; the anonymous subclass in getView reads them in
			 * its own onClick.
			 */
			protected int nTaskId = 0;
			protected int nVoteId = 0;

	    	OnTxtViewClickListener(int nTaskId, int nVoteId)
	    	{
	    		this.nTaskId = nTaskId;
	    		this.nVoteId = nVoteId;
	    	}

			@Override
	    	public void onClick(View v)
	    	{
	    		
	    	}
	    }
	}
	
	/**
	 * Rows for the account list. Each map holds wixiacco, wixinick and an int verify code.
	 */
	private class WixiAccoAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
	    
		public WixiAccoAdapter(Context context)
		{
	        mInflater = LayoutInflater.from(context);
	    }

		/**
		 * An object lacking any of the three keys throws before add, so that entry is skipped and
		 * only logged.
		 */
		public void addItem(JSONObject jsnTask)
		{
			try
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("wixiacco", jsnTask.getString("wixiacco"));
				map.put("wixinick", jsnTask.getString("wixinick"));
				map.put("verify", jsnTask.getInt("verify"));
				mListData.add(map);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Removes the first row with an equal account string; message 40 calls it when the result
		 * is 1.
		 */
		public void deleItem(String strWixiAcco)
		{
			for (int i = 0; i < mListData.size(); ++ i)
			{
				if (strWixiAcco.equals(mListData.get(i).get("wixiacco").toString()))
				{
					mListData.remove(i);
					break;
				}
			}
		}
		
		public void deleItemAll()
		{
			mListData.clear();
		}

		@Override
		public int getCount()
		{
			return mListData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vwRet = null;
			if (0 <= position && 0 < mListData.size())
			{
				WeixinListTag weixinTag;
				if (null == convertView)
				{
					weixinTag = new WeixinListTag();
					convertView = mInflater.inflate(R.layout.list_wixiacco, null);
					weixinTag.wixiacco = (TextView)convertView.findViewById(R.id.wixiacco);
					weixinTag.wixinick = (TextView)convertView.findViewById(R.id.wixinick);
					weixinTag.wixiverify = (TextView)convertView.findViewById(R.id.wixiverify);
					weixinTag.wixidelete = (ImageView)convertView.findViewById(R.id.wixidelete);
					convertView.setTag(weixinTag);
				}
				else
					weixinTag = (WeixinListTag)convertView.getTag();
				weixinTag.wixiacco.setText(mListData.get(position).get("wixiacco").toString());
				weixinTag.wixinick.setText(mListData.get(position).get("wixinick").toString());
				// verify codes 0 to 7 each have their own string; any other value shows
				// verifyother.
				switch (Integer.parseInt(mListData.get(position).get("verify").toString()))
				{
				case 0:
					weixinTag.wixiverify.setText(R.string.verify0_activity_weixin);
					break;
				case 1:
					weixinTag.wixiverify.setText(R.string.verify1_activity_weixin);
					break;
				case 2:
					weixinTag.wixiverify.setText(R.string.verify2_activity_weixin);
					break;
				case 3:
					weixinTag.wixiverify.setText(R.string.verify3_activity_weixin);
					break;
				case 4:
					weixinTag.wixiverify.setText(R.string.verify4_activity_weixin);
					break;
				case 5:
					weixinTag.wixiverify.setText(R.string.verify5_activity_weixin);
					break;
				case 6:
					weixinTag.wixiverify.setText(R.string.verify6_activity_weixin);
					break;
				case 7:
					weixinTag.wixiverify.setText(R.string.verify7_activity_weixin);
					break;
				default:
					weixinTag.wixiverify.setText(R.string.verifyother_activity_weixin);
					break;
				}
				weixinTag.wixidelete.setBackgroundResource(R.drawable.delenorm);
				// The delete icon captures the row's account and sends delWixiUser. The outcome
				// arrives as message 40.
				weixinTag.wixidelete.setOnClickListener(new OnImgViewClickListener(
						mListData.get(position).get("wixiacco").toString())
				{				
					@Override
					public void onClick(View v)
					{
						Intent intService = new Intent(WeixinActivity.this, MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
						intService.putExtra("STARTQUERY", "delWixiUser");
						intService.putExtra("wixiacco", strWixiAcco);
						startService(intService);
					}
				});
				vwRet = convertView;
			}
			return vwRet;
		}
		
		private final class WeixinListTag
		{
			public TextView wixiacco;
			public TextView wixinick;
			public TextView wixiverify;
			public ImageView wixidelete;
		}
		
		/** 定义ImageView点击事件 */
		private class OnImgViewClickListener implements View.OnClickListener
	    {
			/**
			 * Account captured at bind time and read by the anonymous subclass in getView.
			 */
			protected String strWixiAcco = "";

	    	OnImgViewClickListener(String strWixiAcco)
	    	{
	    		this.strWixiAcco = strWixiAcco;
	    	}

			@Override
	    	public void onClick(View v)
	    	{
	    		
	    	}
	    }
	}
	
	/**
	 * Routes service answers by message code. Most cases read the STRJSN extra and the JW_MSG_RESL
	 * result, update an adapter or field, then call notifyDataSetChanged and resize the list.
	 */
	private class WeixinReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT))
			{
			}
			else if (intent.getAction().equals(BroadcastMsg.JW_ACTION_WEIXIN))
			{
				// A missing message name falls back to MSG_DEFAULT.
				int nMsg = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_DEFAULT);
				switch (nMsg)
				{
				case BroadcastMsg.MSG_BTNRIGHT:
					// Refresh button: what is fetched depends on the tab stored in nSeleIndex.
					switch (nSeleIndex)
					{
					case 1:
						// The account info query has no throttle; its answer is message 37.
						Intent intService = new Intent(WeixinActivity.this, MainService.class);
						intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
						intService.putExtra("STARTQUERY", "getWixiInfo");
						startService(intService);
						break;
					case 2:
						// A new vote query goes out only when more than 300000 ms have passed
						// since the last one. For example, after a query at t, a tap before t +
						// 300000 only shows query_tips. The stamp is set before sending, so a
						// failed query still blocks retries for that period. The answer is message
						// 51.
						if (lVoteTime + 300000 < System.currentTimeMillis())
						{
							lVoteTime = System.currentTimeMillis();
							Intent intService1 = new Intent(WeixinActivity.this, MainService.class);
							intService1.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
							intService1.putExtra("STARTQUERY", "getVoteList");
							intService1.putExtra("begin", edtVoteBegDate.getText().toString());
							intService1.putExtra("end", edtVoteEndDate.getText().toString());
							startService(intService1);
						}
						else
							Toast.makeText(WeixinActivity.this, R.string.query_tips, Toast.LENGTH_SHORT).show();
						break;
					case 3:
						// Back list uses its own five-minute stamp; the answer is message 52.
						if (lBackTime + 300000 < System.currentTimeMillis())
						{
							lBackTime = System.currentTimeMillis();
							Intent intService1 = new Intent(WeixinActivity.this, MainService.class);
							intService1.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
							intService1.putExtra("STARTQUERY", "getVtBackList");
							intService1.putExtra("begin", edtBackBegDate.getText().toString());
							intService1.putExtra("end", edtBackEndDate.getText().toString());
							startService(intService1);			
						}
						else
							Toast.makeText(WeixinActivity.this, R.string.query_tips, Toast.LENGTH_SHORT).show();
						break;
					case 4:
						// Exch list uses its own five-minute stamp; the answer is message 41.
						if (lExchTime + 300000 < System.currentTimeMillis())
						{
							lExchTime = System.currentTimeMillis();
							Intent intService1 = new Intent(WeixinActivity.this, MainService.class);
							intService1.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
							intService1.putExtra("STARTQUERY", "getWixiExch");
							intService1.putExtra("begin", edtExchBegDate.getText().toString());
							intService1.putExtra("end", edtExchEndDate.getText().toString());
							startService(intService1);	
						}
						else
							Toast.makeText(WeixinActivity.this, R.string.query_tips, Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case BroadcastMsg.MSG_FILEUPBEG:
				{
					// Only result 1 changes the text.
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (1 == nResult)
						txtFile.setText(R.string.fileupbeg_activity_weixin);
				}
				break;
				case BroadcastMsg.MSG_FILEUPVAL:
				{
					// The prog value is appended as a percentage; a parse error leaves the
					// previous text.
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (1 == nResult)
					{
						try
						{
							JSONObject jsnObj = new JSONObject(strJsn);
							txtFile.setText(getResources().getString(R.string.fileupval_activity_weixin) + jsnObj.getInt("prog") + "%");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}						
				}
				break;
				case BroadcastMsg.MSG_FILEUPEND:
				{
					// On result 1 the JSON is parsed only to confirm it is well-formed; then
					// addWixiUser is sent with the account and nickname currently in the fields,
					// so edits made during the upload are what get registered. Other results show
					// fileuprst with the code, e.g. "(3)".
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (1 == nResult)
					{
						try
						{
							new JSONObject(strJsn);
							Intent intService = new Intent(WeixinActivity.this, MainService.class);
							intService.putExtra("STARTCLASS", "com.example.pinglundi.WeixinActivity");
							intService.putExtra("STARTQUERY", "addWixiUser");
							intService.putExtra("wixiacco", edtWixiAcco.getText().toString());
							intService.putExtra("wixinick", edtWixiNick.getText().toString());
							startService(intService);
							txtFile.setText(R.string.fileupend_activity_weixin);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
						txtFile.setText(getResources().getString(R.string.fileuprst_activity_weixin) + "(" + nResult + ")");
					// Buttons are re-enabled whatever the result, undoing the lock set by btnAdd.
					btnFile.setEnabled(true);
					btnFile.setBackgroundResource(R.drawable.btnnorm24);
					btnAdd.setEnabled(true);
					btnAdd.setBackgroundResource(R.drawable.btnnorm24);
				}
				break;
				case 38:
				{
					// Message 38: the list is cleared first, so a 987654321 result or an
					// unparsable array leaves it empty.
					mWixiAdapter.deleItemAll();
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							JSONArray jsnArr = new JSONArray(strJsn);
							for (int i = 0; i < jsnArr.length(); ++ i)
								mWixiAdapter.addItem(jsnArr.getJSONObject(i));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mWixiAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mWixiList);
				}
				break;
				case 39:
				{
					// Message 39: the fields and the image path are cleared before the result is
					// checked, even when the result is 987654321.
					edtWixiAcco.setText("");
					edtWixiNick.setText("");
					strImagePath = "";
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							JSONObject jsnObj = new JSONObject(strJsn);
							// The returned object gets verify 0, so addItem finds all three keys
							// and the row shows the verify0 text.
							jsnObj.put("verify", 0);
							mWixiAdapter.addItem(jsnObj);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mWixiAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mWixiList);
				}
				break;
				case 40:
				{
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					// Message 40: result 1 removes the account named in the JSON; result 2 only
					// shows a refusal toast and keeps the row.
					if (987654321 != nResult)
					{
						try
						{
							JSONObject jsnObj = new JSONObject(strJsn);
							switch (nResult)
							{
							case 1:
								mWixiAdapter.deleItem(jsnObj.getString("wixiacco"));
								break;
							case 2:
								Toast.makeText(WeixinActivity.this, "删除失败，帐号已审核通过！", Toast.LENGTH_SHORT).show();
								break;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mWixiAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mWixiList);
				}
				break;
				case 37:
				{
					try
					{
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
						Log.e(TAG, nResult + "," + strJsn);
						// Message 37: amounts arrive scaled by 100 and are shown with three
						// decimals, so 12345 becomes 123.450 followed by the unit string. Any
						// result other than 1 shows the timeout tip.
						if (1 == nResult)
						{
							JSONObject jsnVal = new JSONObject(strJsn);
							String strUnit = getResources().getString(R.string.unit_money);
							edtAllWeixin.setText(String.format(" %.3f %s", jsnVal.getDouble("allweixin") / 100.0, strUnit));
							edtUseWeixin.setText(String.format(" %.3f %s", jsnVal.getDouble("useweixin") / 100.0, strUnit));
						}
						else
							Toast.makeText(WeixinActivity.this, R.string.timeout_tips, Toast.LENGTH_LONG).show();
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				}
				break;
				case 41:
				{
					// Message 41: exch rows are rebuilt. Amounts are divided by 100 and formatted
					// with 0.000, so 250 shows as 2.500.
					mExchAdapter.deleItemAll();
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							DecimalFormat dlTemp = new DecimalFormat("0.000");
							JSONArray jsnArr = new JSONArray(strJsn);
							for (int i = 0; i < jsnArr.length(); ++ i)
							{
								JSONObject jsnVal = jsnArr.getJSONObject(i);
								mExchAdapter.addItem(jsnVal.getString("exchdate"),
										dlTemp.format(jsnVal.getDouble("exchwixi") / 100.0));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// Tip for an empty list: the timeout text when the result was 987654321,
					// nothing_tips otherwise. A non-empty list hides the tip. Messages 51 and 52
					// use the same pattern.
					if (mExchAdapter.isEmpty())
					{
						if (987654321 == nResult)
						{
							txtExchTips.setText(getResources().getString(R.string.timeout_tips));
							txtExchTips.setVisibility(View.VISIBLE);
						}
						else
						{
							txtExchTips.setText(getResources().getString(R.string.nothing_tips));
							txtExchTips.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						txtExchTips.setText(getResources().getString(R.string.wait_tips));
						txtExchTips.setVisibility(View.GONE);
					}
					mExchAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mExchList);
				}
				break;
				case 51:
				{
					// Message 51: vote rows are rebuilt from the returned array.
					mVoteAdapter.deleItemAll();
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							JSONArray jsnArr = new JSONArray(strJsn);
							for (int i = 0; i < jsnArr.length(); ++ i)
							{
								JSONObject jsnVal = jsnArr.getJSONObject(i);
								int nVoteId = jsnVal.getInt("voteid");
								int nTaskId = jsnVal.getInt("taskid");
								int nComit  = jsnVal.getInt("comit");
								int nSucce  = jsnVal.getInt("succe");
								// again must be present: getInt throws when it is missing, which
								// ends the loop at that entry and keeps only the rows added so
								// far.
								jsnVal.getInt("again");
								
								String strStatus;
								// comit 1 with succe 1 is success, comit 1 with succe 0 is
								// waiting, and every other pair is failure; getView matches these
								// same strings.
								if (1 == nComit && 1 == nSucce)
									strStatus = getResources().getString(R.string.typesucc_activity_weixin);
								else if (1 == nComit && 0 == nSucce)
									strStatus = getResources().getString(R.string.typewait_activity_weixin);
								else
									strStatus = getResources().getString(R.string.typefail_activity_weixin);
								
								mVoteAdapter.addItem(nTaskId, jsnVal.getString("title"), nVoteId,
										jsnVal.getString("wixiacco"), jsnVal.getString("newdate"), strStatus);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (mVoteAdapter.isEmpty())
					{
						if (987654321 == nResult)
						{
							txtVoteTips.setText(getResources().getString(R.string.timeout_tips));
							txtVoteTips.setVisibility(View.VISIBLE);
						}
						else
						{
							txtVoteTips.setText(getResources().getString(R.string.nothing_tips));
							txtVoteTips.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						txtVoteTips.setText(getResources().getString(R.string.wait_tips));
						txtVoteTips.setVisibility(View.GONE);
					}
					mVoteAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mVoteList);
				}
				break;
				case 47:
				{
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							JSONObject jsnVal = new JSONObject(strJsn);
							// Message 47: removes the row whose taskid and voteid match the reply.
							mVoteAdapter.deleItem(jsnVal.getInt("taskid"), jsnVal.getInt("voteid"));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					mVoteAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mVoteList);
				}
				break;
				case 52:
				{
					// Message 52: back rows are rebuilt. Type codes 1 to 11 pick a fixed reason
					// text; any other code keeps the default text.
					mBackAdapter.deleItemAll();
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					if (987654321 != nResult)
					{
						try
						{
							JSONArray jsnArr = new JSONArray(strJsn);
							for (int i = 0; i < jsnArr.length(); ++ i)
							{
								JSONObject jsnVal = jsnArr.getJSONObject(i);
								String strType  =  "其它原因";
								switch (jsnVal.getInt("type"))
								{
								case 1:
									strType = "信息不全，不符要求";
									break;
								case 2:
									strType = "截图不清，无法识别";
									break;
								case 3:
									strType = "数据造假，严重警告";
									break;
								case 4:
									strType = "投票目标错误";
									break;
								case 5:
									strType = "截图缺少任务投票成功标识";
									break;
								case 6:
									strType = "多帐号参于却没截图微信个人信息";
									break;
								case 7:
									strType = "重复提交相同截图，严重警告";
									break;
								case 8:
									strType = "无效，限制一个设备只能参于一次";
									break;
								case 9:
									strType = "无效，限制一个IP只能参于一次";
									break;
								case 10:
									strType = "无效，限制特定地区用户参于";
									break;
								case 11:
									strType = "无效，微信号不满足参于条件";
									break;
								}
								mBackAdapter.addItem(jsnVal.getString("wixiacco"), jsnVal.getString("newdate"), strType);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (mBackAdapter.isEmpty())
					{
						if (987654321 == nResult)
						{
							txtBackTips.setText(getResources().getString(R.string.timeout_tips));
							txtBackTips.setVisibility(View.VISIBLE);
						}
						else
						{
							txtBackTips.setText(getResources().getString(R.string.nothing_tips));
							txtBackTips.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						txtBackTips.setText(getResources().getString(R.string.wait_tips));
						txtBackTips.setVisibility(View.GONE);
					}
					mBackAdapter.notifyDataSetChanged();
					setListViewHeightBasedOnChildren(mBackList);
				}
				break;
				case 58:
				{
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);
					try
					{
						// Message 58: result 1 shows the success notice. Result 2 shows the
						// minimum, weixinmin divided by 100 with two decimals, so 1000 reads
						// 10.00. Anything else shows the network error text.
						switch (nResult)
						{
						case 1:
							Toast.makeText(WeixinActivity.this, "申请成功，系统将在周五晚23:59为您结算收益，并将在周日23:59分前打款到支付宝！",
									Toast.LENGTH_SHORT).show();
							break;
						case 2:
							JSONObject jsnInfo = new JSONObject(strJsn);
							String strTips = String.format("申请失败，当前剩余额度不足最低%.2f元标准，无法提现！",
									jsnInfo.getDouble("weixinmin") / 100.0);
							Toast.makeText(WeixinActivity.this, strTips, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(WeixinActivity.this, R.string.neterr_activity_user, Toast.LENGTH_SHORT).show();
							break;
						}
					}
					catch (Exception ee)
					{
						ee.printStackTrace();
					}
				}
				break;
				default:
					break;
				}
			}
		}
	}
}
