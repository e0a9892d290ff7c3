/*
 * Shows two switchable lists, plain tasks and Weixin tasks, inside one activity, and keeps them in
 * step with broadcasts from MainService. onResume asks MainService to "load", and every change to
 * the lists then arrives through TaskReceiver as a JW_ACTION_TASK message whose JW_MSG_NAME code
 * picks a case: fill, upsert or delete rows, or update the user, account-count and selection state
 * that the adapters read while building rows. Both adapters keep their rows sorted by price,
 * highest first, then by task id, and hold at most one row per task id. A long press or a tap on a
 * row's icon goes through lookTaskMessage, which checks the database block list, asks MainService
 * for that task and broadcasts MSG_SELEVIEW. The database is opened in onCreate, read by
 * lookTaskMessage and WeixinAdapter.addItem, and closed in onDestroy after the receiver is
 * unregistered.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.data.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two tab lists fed by TASK_BROADCAST messages. Tapping a row asks MainService for the task and
 * broadcasts MSG_SELEVIEW.
 */
public class TaskActivity extends Activity {
    private final static String TAG = "TaskActivity";
    /**
     * Registered in onCreate and unregistered in onDestroy, so list updates only reach this
     * activity between those two calls.
     */
    private TaskReceiver receiver = new TaskReceiver();
    /**
     * Opened in onCreate and closed in onDestroy; lookTaskMessage and WeixinAdapter.addItem read
     * from it while it is open.
     */
    private Database dbase = new Database();

    private Button btnTask = null;
    private Button btnWeixin = null;

    /**
     * Picks the branch in lookTaskMessage, so which tab is showing decides how a long press is
     * handled, not which list the row came from.
     */
    private int nSeleIndex = 1;         // 1:任务 2:微信
    private int nUserId = 0;            // 用户编号
    /**
     * Set by message 13; TaskAdapter.addItem compares each price with this value plus 2.0 when it
     * labels a row.
     */
    private double dUsePrice = 0.0;     // 最低价格
    /**
     * getView compares each row's task id with this value to choose the icon drawable; it changes
     * only in lookTaskMessage.
     */
    private int nSeleTaskId = 0;        // 选择任务编号
    /**
     * Set by messages 42, 43, 44 and 56 and by lookTaskMessage; together with bWixiApply it lets
     * one full task stay listed and blocks opening any other.
     */
    private int nSeleWixiId = 0;        // 选择微信编号
    /**
     * Counts only accounts whose "verify" equals 1, from message 38; when it is 0, no Weixin row
     * is grayed for its vote count.
     */
    private int nAccoSize = 0;          // 微信投票限制
    private boolean bWixiApply = false; // 允许微信申请
    /**
     * Keyed by task id only. An entry is loaded from the database the first time a task is added
     * and then raised by message 45. Entries are never removed, so later adds use this cached
     * count instead of reading the database again.
     */
    private Map<Integer, Integer> mapVoteCount = new HashMap<Integer, Integer>(); // 取得投票次数

    private LinearLayout mLayTask = null;
    private TextView txtTaskTips = null;
    private TaskAdapter mTaskAdapter = null;
    private ListView mTaskList = null;

    private LinearLayout mLayWeixin = null;
    private TextView txtWeixinTips = null;
    private WeixinAdapter mWeixinAdapter = null;
    private ListView mWeixinList = null;

    // 取得选择按钮
    private void getButton(){
        // 任务、微信按钮
        btnTask = (Button)this.findViewById(R.id.btntask);
        // Both buttons get their click listeners here, but the listeners use mLayTask and
        // mLayWeixin, which getTaskList and getWeixinList assign later in onCreate; this works
        // because a click can only arrive after onCreate returns.
        btnWeixin = (Button)this.findViewById(R.id.btnweixin);

        // 任务：焦点控制
        btnTask.setTextColor(Color.BLACK);
        btnTask.setFocusable(true);
        btnTask.requestFocus();
        btnTask.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only this field and the button looks change here; the list data stays as it is,
                // so switching tabs does not reload anything.
                nSeleIndex = 1;
                btnTask.setBackgroundResource(R.drawable.imgnoisesele); // 设置元素
                btnTask.setTextColor(Color.BLACK);                      // 设置文字

                btnWeixin.setBackgroundResource(R.drawable.imgnoisenorm);
                btnWeixin.setTextColor(Color.GRAY);

                mLayTask.setVisibility(View.VISIBLE);
                mLayWeixin.setVisibility(View.GONE);
            }
        });

        // 微信：焦点控制
        btnWeixin.setTextColor(Color.GRAY);
        btnWeixin.setFocusable(true);
        btnWeixin.requestFocus();
        btnWeixin.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // From now on lookTaskMessage takes the Weixin branch, which uses the Weixin block
                // list and selection rules.
                nSeleIndex = 2;
                btnTask.setBackgroundResource(R.drawable.imgnoisenorm);
                btnTask.setTextColor(Color.GRAY);

                btnWeixin.setBackgroundResource(R.drawable.imgnoisesele);
                btnWeixin.setTextColor(Color.BLACK);

                mLayTask.setVisibility(View.GONE);
                mLayWeixin.setVisibility(View.VISIBLE);
            }
        });
    }

    // 取得任务列表
    private void getTaskList(){
        // Binds the plain task list to a new TaskAdapter. Rows start empty and are filled only by
        // messages 4 and 5.
        mLayTask = (LinearLayout)this.findViewById(R.id.laytask);
        txtTaskTips = (TextView)this.findViewById(R.id.tasktips);
        mTaskAdapter = new TaskAdapter(this);
        mTaskList = (ListView)findViewById(R.id.tasklistview);
        mTaskList.setAdapter(mTaskAdapter);
        // With items not focusable, a press on the row goes to the list's click handlers, while
        // the look icon keeps its own click listener.
        mTaskList.setItemsCanFocus(false);
        mTaskList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // 监听列表单击事件
        mTaskList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        // 监听列表长按事件
        mTaskList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // 查看任务工作
                Map<String, Object> mapTask = (Map<String, Object>)mTaskAdapter.getItem(position);
                // The row map stores ids as boxed Integers, so toString and parseInt turn them
                // back into ints. Returning false leaves the long press unconsumed.
                lookTaskMessage(Integer.parseInt(mapTask.get("userid").toString()), Integer.parseInt(mapTask.get("taskid").toString()));
                return false;
            }
        });

        // 监听返回事件
        mTaskList.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bResult = false;
                // A focused list gets keys before the activity, so Back is turned into the same
                // MSG_CODEBACK broadcast here too.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    Intent myIntent = new Intent();
                    myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_CODEBACK);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
                    sendBroadcast(myIntent);
                    bResult = true;
                }
                return bResult;
            }
        });
    }

    // 任务适配器
    private class TaskAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        /**
         * Each row is a map with keys userid, taskid, price, title and color. addItem keeps the
         * list sorted by price, highest first, with ties in ascending task id, and with no two
         * rows sharing a task id.
         */
        private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();

        public TaskAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Builds the complete row map before touching mListData. If any JSON key is missing, the
         * exception is caught before the list changes, so a bad object simply adds nothing.
         */
        public void addItem(JSONObject jsnTask){
            try{
                Map<String, Object> mapTask = new HashMap<String, Object>();
                mapTask.put("userid", jsnTask.getInt("userid"));
                mapTask.put("taskid", jsnTask.getInt("taskid"));
                mapTask.put("price", jsnTask.getDouble("price"));

                // The checks run in order, so the high-price label wins. With dUsePrice 10.0, a
                // price of 11.5 is above 11.0 and is marked red with "[加价]" even though it is
                // below 12.0. A price of 11.0 or less but under 12.0 is gray with "[低价]", and 12.0
                // is never reached because anything over 11.0 was caught first.
                if (jsnTask.getDouble("price") > 11.0){
                    mapTask.put("title", jsnTask.getString("title") + "[加价]");
                    mapTask.put("color", Color.RED);
                }
                else if (jsnTask.getDouble("price") < (dUsePrice + 2.0)){
                    mapTask.put("title", jsnTask.getString("title") + "[低价]");
                    mapTask.put("color", Color.GRAY);
                }
                else{
                    mapTask.put("title", jsnTask.getString("title"));
                    mapTask.put("color", Color.BLACK);
                }

                // 判断是否重复
                int nInsert = -1;
                // Looks for an existing row with the same task id. Only the first match matters,
                // because addItem never leaves two rows with one id.
                for(int i = 0; i < mListData.size(); i++){
                    if (jsnTask.getInt("taskid") == Integer.parseInt(mListData.get(i).get("taskid").toString())){
                        // 发现重复任务
                        nInsert = i;
                        break;
                    }
                }

                // 判断是否发现
                if (nInsert >= 0){
                    // A duplicate is replaced in place and not re-sorted, so if its price changed,
                    // the row keeps its old position.
                    mListData.set(nInsert, mapTask);
                }
                else{
                    // 排序插入
                    nInsert = mListData.size();
                    // Finds the first row with a lower price, or an equal price and a higher task
                    // id. Example: rows are 12.0 with id 3 and 10.0 with id 5; adding 10.0 with id
                    // 4 passes index 0, stops at index 1 because 4 < 5, and the list becomes 3, 4,
                    // 5. If no row qualifies, the insert point stays at the end.
                    for(int i = 0; i < mListData.size(); i++){
                        if (jsnTask.getDouble("price") > Double.parseDouble(mListData.get(i).get("price").toString())){
                            // 插入金额任务
                            nInsert = i;
                            break;
                        }
                        else if (jsnTask.getDouble("price") == Double.parseDouble(mListData.get(i).get("price").toString())){
                            if (jsnTask.getInt("taskid") < Integer.parseInt(mListData.get(i).get("taskid").toString())){
                                // 插入任务编号
                                nInsert = i;
                                break;
                            }
                        }
                    }
                    mListData.add(nInsert, mapTask);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // 删除一条任务
        public void deleItem(int nTaskId){
            // Removes at most one row. addItem keeps task ids unique, so this clears the task
            // completely; an unknown id leaves the list unchanged.
            for(int i = 0; i < mListData.size(); i++){
                if (nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())){
                    mListData.remove(i);
                    break;
                }
            }
        }

        // 删除全部任务
        public void deleItemAll(){
            mListData.clear();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever rows are inserted or removed
            // above it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskListTag taskTag;
            // A negative position or an empty list returns null before any map lookup can fail.
            if (position < 0 || mListData.size() <= 0)
                return null;

            // 初始化构造
            if (convertView == null) {
                // Inflates the row layout only when there is no recycled view, and keeps its two
                // child views in a tag so later binds skip findViewById.
                taskTag = new TaskListTag();
                convertView = mInflater.inflate(R.layout.list_task, null);
                taskTag.tasktitle = (TextView)convertView.findViewById(R.id.tasktitle);
                taskTag.tasklook = (ImageView)convertView.findViewById(R.id.tasklook);
                convertView.setTag(taskTag);
            }
            else{
                taskTag = (TaskListTag)convertView.getTag();
            }

            // The color was stored as a boxed int such as Color.RED, whose text form is negative;
            // parseInt reads it back exactly.
            taskTag.tasktitle.setText(mListData.get(position).get("title").toString());
            taskTag.tasktitle.setTextColor(Integer.parseInt(mListData.get(position).get("color").toString()));
            // Marks the selected task's icon. Because lookTaskMessage does not call
            // notifyDataSetChanged, the icon shows the change the next time a message refreshes
            // the list.
            if (nSeleTaskId == Integer.parseInt(mListData.get(position).get("taskid").toString())){
                taskTag.tasklook.setBackgroundResource(R.drawable.opendown);
            }
            else{
                taskTag.tasklook.setBackgroundResource(R.drawable.opennorm);
            }
            // A new listener is made on every bind, holding this row's userid and taskid, so a
            // recycled view never opens the task it showed before.
            taskTag.tasklook.setOnClickListener(new OnImgViewClickListener(
                    Integer.parseInt(mListData.get(position).get("userid").toString()),
                    Integer.parseInt(mListData.get(position).get("taskid").toString())) {
                @Override
                public void onClick(View v) {
                    lookTaskMessage(nTsUsId, nTaskId);
                }
            });
            return convertView;
        }

        // 标签列表项(便于显示可多次调用)
        private final class TaskListTag{
            /**
             * View holder kept in each row view's tag.
             */
            public TextView tasktitle;
            public ImageView tasklook;
        }

        // 图片点击事件(刷新时可调用相同函数)
        private class OnImgViewClickListener implements OnClickListener{
            /**
             * Holds the two ids for the anonymous subclass built in getView; that subclass
             * supplies the real onClick.
             */
            protected int nTsUsId = 0;
            protected int nTaskId = 0;

            OnImgViewClickListener(int nTsUsId, int nTaskId){
                this.nTsUsId = nTsUsId;
                this.nTaskId = nTaskId;
            }

            @Override
            public void onClick(View v) {
            }
        }
    }

    // 取得微信列表
    private void getWeixinList(){
        // Same wiring as the task list, but bound to a WeixinAdapter, which messages 42 and 43
        // fill.
        mLayWeixin = (LinearLayout)this.findViewById(R.id.layweixin);
        txtWeixinTips = (TextView)this.findViewById(R.id.weixintips);
        mWeixinAdapter = new WeixinAdapter(this);
        mWeixinList = (ListView)findViewById(R.id.weixinlistview);
        mWeixinList.setAdapter(mWeixinAdapter);
        mWeixinList.setItemsCanFocus(false);
        mWeixinList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // 监听列表单击事件
        mWeixinList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        // 监听列表长按事件
        mWeixinList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // 查看任务工作
                Map<String, Object> mapTask = (Map<String, Object>)mWeixinAdapter.getItem(position);
                lookTaskMessage(Integer.parseInt(mapTask.get("userid").toString()), Integer.parseInt(mapTask.get("taskid").toString()));
                return false;
            }
        });

        // 监听返回事件
        mWeixinList.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean bResult = false;
                // Does the same as the task list's key listener: Back on a focused Weixin list
                // sends the MSG_CODEBACK broadcast and is consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
                    Intent myIntent = new Intent();
                    myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_CODEBACK);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
                    sendBroadcast(myIntent);
                    bResult = true;
                }
                return bResult;
            }
        });
    }

    // 微信适配器
    private class WeixinAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;
        /**
         * Uses the same row map keys and the same sort order as TaskAdapter. Titles also carry a
         * type tag in 【】 and, once votes exist, a count such as "(2次)".
         */
        private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();

        public WeixinAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Rows depend on the activity fields nSeleWixiId, bWixiApply, nUserId and nAccoSize at the
         * time of the call, so callers must set them before adding.
         */
        public void addItem(JSONObject jsnTask){
            try{
                // 判断申请选择
                int nTaskId = jsnTask.getInt("taskid");
                int nTsSize = jsnTask.getInt("size");
                int nApply = jsnTask.getInt("apply");
                // Skips a task with no size, or one whose apply count has reached its size, unless
                // it is the task this user is applying for. Example: size 5 and apply 5 is kept
                // only when bWixiApply is true and nSeleWixiId equals its task id. A skipped task
                // that is already listed keeps its old row; message 43 removes such rows itself.
                if (nTsSize <= 0 || (nTsSize <= nApply && !(bWixiApply && nSeleWixiId == nTaskId)))
                    return;

                // 判断任务投票
                if (!mapVoteCount.containsKey(nTaskId)){
                    // 投票缓存加载
                    JSONArray jsnWixi = dbase.readWeixinVote(nUserId, jsnTask.getInt("taskid"));
                    // Counts the database vote records for this user and task the first time the
                    // id appears, then caches the count in mapVoteCount for every later call.
                    mapVoteCount.put(nTaskId, jsnWixi.length());
                }

                // 判断任务投票
                int nVoteCount = mapVoteCount.get(nTaskId);

                // 加入列表配置
                Map<String, Object> mapTask = new HashMap<String, Object>();
                // As in TaskAdapter, the map is only added to the list at the end, so a missing
                // JSON key leaves the list unchanged.
                mapTask.put("userid", jsnTask.getInt("userid"));
                mapTask.put("taskid", jsnTask.getInt("taskid"));
                mapTask.put("price", jsnTask.getDouble("price"));
                String strTitle = jsnTask.getString("title");

                // 判断比较金额
                switch(jsnTask.getInt("tasktype")){
                    // Type 1 gets the "【投票】" tag, with "加价" added and red text above 31.0. Type 2
                    // uses 103.0. Other types get no tag and no color here.
                    case 1:
                        if (jsnTask.getDouble("price") > 31.0){
                            strTitle += "【投票,加价】";
                            mapTask.put("color", Color.RED);
                        }
                        else{
                            strTitle += "【投票】";
                            mapTask.put("color", Color.BLACK);
                        }
                        break;
                    case 2:
                        if (jsnTask.getDouble("price") > 103.0){
                            strTitle += "【分享,加价】";
                            mapTask.put("color", Color.RED);
                        }
                        else{
                            strTitle += "【分享】";
                            mapTask.put("color", Color.BLACK);
                        }
                        break;
                }

                // 添加投票次数
                if (nVoteCount > 0){
                    // Example: a cached count of 3 appends "(3次)". A count of 0 adds nothing.
                    strTitle += "(" + nVoteCount + "次)";
                }

                // 判断任务投票
                if (nAccoSize > 0 && nVoteCount >= nAccoSize){
                    // Gray overrides red or black once the vote count reaches the verified-account
                    // count. With nAccoSize 2, a count of 2 or more turns the row gray.
                    mapTask.put("color", Color.GRAY);
                }
                mapTask.put("title", strTitle);

                // 判断是否重复
                int nInsert = -1;
                // Duplicate search and sorted insert work the same way as in TaskAdapter.addItem;
                // a replaced row keeps its position.
                for(int i = 0; i < mListData.size(); i++){
                    if (jsnTask.getInt("taskid") == Integer.parseInt(mListData.get(i).get("taskid").toString())){
                        // 发现重复任务
                        nInsert = i;
                        break;
                    }
                }

                // 判断是否发现
                if (nInsert >= 0){
                    mListData.set(nInsert, mapTask);
                }
                else{
                    // 排序插入
                    nInsert = mListData.size();
                    for(int i = 0; i < mListData.size(); i++){
                        if (jsnTask.getDouble("price") > Double.parseDouble(mListData.get(i).get("price").toString())){
                            // 插入金额任务
                            nInsert = i;
                            break;
                        }
                        else if (jsnTask.getDouble("price") == Double.parseDouble(mListData.get(i).get("price").toString())){
                            if (jsnTask.getInt("taskid") < Integer.parseInt(mListData.get(i).get("taskid").toString())){
                                nInsert = i;
                                break;
                            }
                        }
                    }
                    mListData.add(nInsert, mapTask);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // 更新一条任务
        public void updateItem(int nTaskId){
            // Rebuilds the vote suffix of one row from mapVoteCount without touching price or
            // order. Message 45 calls it after raising the count.
            for(int i = 0; i < mListData.size(); i++){
                if (nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())){
                    String strTitle = mListData.get(i).get("title").toString();
                    // The cut point is the first "】". Titles built for task types 1 and 2 always
                    // contain it, so everything after the type tag, the old count included, is
                    // dropped.
                    int nIndex = strTitle.indexOf("】");
                    if (nIndex > 0){
                        // Example: "X【投票】(2次)" with the count now 3 becomes "X【投票】(3次)", and
                        // "X【投票】" with the count now 1 becomes "X【投票】(1次)".
                        int nVoteCount = mapVoteCount.get(nTaskId);
                        if (nVoteCount > 0){
                            // 保留类型标记，替换投票次数
                            strTitle = strTitle.substring(0, nIndex + 1) + "(" + nVoteCount + "次)";
                            // 判断任务投票
                            if (nAccoSize > 0 && nVoteCount >= nAccoSize){
                                // Color only ever moves to gray here; a row that is already gray
                                // stays gray.
                                mListData.get(i).put("color", Color.GRAY);
                            }
                            // The map is changed in place; the caller's notifyDataSetChanged makes
                            // it show.
                            mListData.get(i).put("title", strTitle);
                        }
                    }
                    break;
                }
            }
        }

        // 删除一条任务
        public void deleItem(int nTaskId){
            for(int i = 0; i < mListData.size(); i++){
                if (nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())){
                    mListData.remove(i);
                    break;
                }
            }
        }

        // 删除全部任务
        public void deleItemAll(){
            mListData.clear();
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WeixinListTag taskTag;
            if (position < 0 || mListData.size() <= 0)
                return null;

            // 初始化构造
            if (convertView == null) {
                taskTag = new WeixinListTag();
                convertView = mInflater.inflate(R.layout.list_weixin, null);
                taskTag.weixintitle = (TextView)convertView.findViewById(R.id.weixintitle);
                taskTag.weixinlook = (ImageView)convertView.findViewById(R.id.weixinlook);
                convertView.setTag(taskTag);
            }
            else{
                taskTag = (WeixinListTag)convertView.getTag();
            }

            taskTag.weixintitle.setText(mListData.get(position).get("title").toString());
            taskTag.weixintitle.setTextColor(Integer.parseInt(mListData.get(position).get("color").toString()));
            if (nSeleWixiId == Integer.parseInt(mListData.get(position).get("taskid").toString())){
                taskTag.weixinlook.setBackgroundResource(R.drawable.opendown);
            }
            else{
                taskTag.weixinlook.setBackgroundResource(R.drawable.opennorm);
            }
            taskTag.weixinlook.setOnClickListener(new OnImgViewClickListener(
                    Integer.parseInt(mListData.get(position).get("userid").toString()),
                    Integer.parseInt(mListData.get(position).get("taskid").toString())) {
                @Override
                public void onClick(View v) {
                    lookTaskMessage(nTsUsId, nTaskId);
                }
            });
            return convertView;
        }

        // 标签列表项(便于显示可多次调用)
        private final class WeixinListTag{
            public TextView weixintitle;
            public ImageView weixinlook;
        }

        // 图片点击事件(刷新时可调用相同函数)
        private class OnImgViewClickListener implements OnClickListener{
            protected int nTsUsId = 0;
            protected int nTaskId = 0;

            OnImgViewClickListener(int nTsUsId, int nTaskId){
                this.nTsUsId = nTsUsId;
                this.nTaskId = nTaskId;
            }

            @Override
            public void onClick(View v) {
            }
        }
    }

    // 列表适合高度
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // The height is set only below API 17. On newer versions the list keeps the layout params
        // from its XML.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            // 获取listView的适配器
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            // Starts from 50 px, adds each row's height, measured from a fresh getView with
            // unspecified width and height, then adds one divider between each pair of rows.
            // Example: three 60 px rows with a 2 px divider give 50 + 180 + 4 = 234. With no rows,
            // the divider term is negative, giving 50 minus one divider height.
            int totalHeight = 50;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // 获取ListView的每一个子项的View
                android.view.View listItem = listAdapter.getView(i, null, listView);
                // 测量子项View的宽高
                listItem.measure(0, 0);
                // 累加子项的高度
                totalHeight += listItem.getMeasuredHeight();
            }
            // 获取ListView设定的布局参数
            android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
            // 设置高度
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // Setting the layout params again triggers a new layout with the new height.
            listView.setLayoutParams(params);
        }
    }

    // 执行创建实例
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, the database and the receiver are set up here once; the list contents only come
        // later, from broadcasts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // 指令列表
        getButton();                        // 取得按钮
        // Must run before the receiver is registered, because the receiver cases use the adapters
        // and tip views that these calls create.
        getTaskList();                      // 读取列表
        getWeixinList();                    // 读取微信

        // 创建数据连接
        try{
            // Uses a fixed folder on external storage when it is mounted. Otherwise it uses the
            // app's files directory with "files" removed from the path, for example
            // ".../com.example.pinglundi/files" becomes ".../com.example.pinglundi/". Every
            // occurrence of "files" in the path is removed.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                dbase.openDbase(Environment.getExternalStorageDirectory().getAbsolutePath()+"/pinglundi/dbase/");
            }
            else{
                String strFile = this.getFilesDir().getAbsolutePath();
                dbase.openDbase(strFile.replace("files", ""));
            }
        }
        catch(Exception e){
            // If opening fails, the trace is printed and the activity keeps running with the
            // database unopened.
            e.printStackTrace();
        }

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        // Both actions go to the one TaskReceiver, which tells them apart by intent action.
        filter.addAction(BroadcastMsg.JW_ACTION_SOFT);
        filter.addAction(BroadcastMsg.JW_ACTION_TASK);
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to
        // this receiver; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(receiver, filter);
        }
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

        // 加载服务事件
        Intent intService = new Intent(this, MainService.class);
        // Runs on every resume, so each return to this screen asks MainService to load again.
        // Results come back only through TaskReceiver.
        intService.putExtra("STARTCLASS" , "com.example.pinglundi.TaskActivity");
        intService.putExtra("STARTQUERY" , "load");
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
        // The receiver is unregistered before the database is closed, so no incoming message can
        // reach WeixinAdapter.addItem's database read after close.
        unregisterReceiver(receiver);           // 取消注册
        dbase.closeDbase();                     // 关闭数据库
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 设备第一个按键效果
        Intent myIntent = new Intent();
        // The menu key is turned into an MSG_MAINMENU broadcast instead of a menu.
        myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
        myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_MAINMENU);
        myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
        sendBroadcast(myIntent);
        // Returning false stops the options menu from opening, so only the broadcast has an
        // effect.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent as an MSG_CODEBACK broadcast, so the activity is not finished here.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent myIntent = new Intent();
            myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
            myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_CODEBACK);
            myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
            sendBroadcast(myIntent);
            return true;
        }
        // Every key other than Back gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // 查看任务消息
    private void lookTaskMessage(int nTsUsId, int nTaskId){
        // The tab chosen with the buttons decides the branch. Any other value of nSeleIndex does
        // nothing.
        switch(nSeleIndex){
            case 1: // 任务
                // 屏蔽任务判断
                if (!dbase.isBlackTask(nUserId, nTsUsId)){
                    // 点击判断事件
                    nSeleTaskId = nTaskId;

                    // 查看任务评论
                    Intent intService = new Intent(this, MainService.class);
                    // nSeleTaskId is set before the service call, so the next refresh of the task
                    // list shows this row's icon as selected.
                    intService.putExtra("STARTCLASS" , "com.example.pinglundi.TaskActivity");
                    intService.putExtra("STARTQUERY" , "looktask");
                    intService.putExtra("TASKID" , nTaskId);
                    startService(intService);

                    // 触发编辑消息
                    Intent myIntent = new Intent();
                    // Sent after the service request. The TABNAME extra tells receivers which view
                    // to show for a plain task.
                    myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_SELEVIEW);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
                    myIntent.putExtra("TABNAME" , BroadcastMsg.JW_ACTION_WRITE);
                    sendBroadcast(myIntent);
                }
                else{
                    // A task whose poster is on this user's block list only shows a toast; the
                    // selection is not changed.
                    Toast.makeText(this, getResources().getString(R.string.blacktask_activity_task), Toast.LENGTH_SHORT).show();
                }
                break;
            case 2: // 微信
                // 屏蔽微信判断
                if (!dbase.isBlackWeixin(nUserId, nTsUsId)){
                    // 点击判断事件
                    if (bWixiApply && nSeleWixiId != nTaskId){
                        // While an application is under way, only the task being applied for can
                        // be opened. Example: bWixiApply true and nSeleWixiId 7 makes a press on
                        // task 9 show this toast and return, while task 7 goes on.
                        Toast.makeText(this, R.string.applytips_activity_task, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else{
                        // Becomes the selected Weixin task for icons and for addItem's keep rule
                        // until a later message or press replaces it.
                        nSeleWixiId = nTaskId;
                    }

                    // 查看任务微信
                    Intent intService = new Intent(this, MainService.class);
                    intService.putExtra("STARTCLASS" , "com.example.pinglundi.TaskActivity");
                    // Uses the Weixin query, and the broadcast below carries JW_ACTION_SCREEN as
                    // TABNAME instead of JW_ACTION_WRITE.
                    intService.putExtra("STARTQUERY" , "lookwixi");
                    intService.putExtra("TASKID" , nTaskId);
                    startService(intService);

                    // 触发编辑消息
                    Intent myIntent = new Intent();
                    myIntent.setAction(BroadcastMsg.JW_ACTION_SOFT);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_SELEVIEW);
                    myIntent.putExtra(BroadcastMsg.JW_MSG_RESL , BroadcastMsg.RES_DEFAULT);
                    myIntent.putExtra("TABNAME" , BroadcastMsg.JW_ACTION_SCREEN);
                    sendBroadcast(myIntent);
                }
                else{
                    // The Weixin block list is checked against the task's user id, just as the
                    // task branch checks its own list.
                    Toast.makeText(this, getResources().getString(R.string.blackweixin_activity_task), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // 广播接收器
    private class TaskReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // 判断软件广播
            if (intent.getAction().equals(BroadcastMsg.JW_ACTION_SOFT)){
                // No case is handled for soft messages, so these, including the ones this activity
                // sends, cause no change here.
                int nIntMsg = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_DEFAULT);
                switch(nIntMsg){

                }
            }
            // 判断任务广播
            else if (intent.getAction().equals(BroadcastMsg.JW_ACTION_TASK)){
                int nIntMsg = intent.getIntExtra(BroadcastMsg.JW_MSG_NAME , BroadcastMsg.MSG_DEFAULT);
                // Each case reads STRJSN and the result code. A result of 987654321 skips parsing.
                // Every parse error is printed and the list is left as far as it got.
                switch(nIntMsg){
                    // 加载任务列表
                    case 4:{
                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        // Message 4 carries the whole task list as a JSON array.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 判断执行结果
                        mTaskAdapter.deleItemAll();
                        // The list was already cleared before this check, so a 987654321 result
                        // leaves the task list empty and shows the tip.
                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                // Items are added one by one through addItem, which sorts them and
                                // merges duplicate ids. If the array itself fails to parse, the
                                // list stays empty.
                                JSONArray jsnVal = new JSONArray(strJsn);
                                for(int i = 0; i < jsnVal.length(); i++){
                                    mTaskAdapter.addItem(jsnVal.getJSONObject(i));
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mTaskAdapter.isEmpty()){
                            // The tip text is the same in both branches; only its visibility
                            // follows whether the adapter is empty.
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.GONE);
                        }

                        mTaskAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mTaskList);
                        break;
                    }
                    // 加载任务记录
                    case 5:{
                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        // Message 5 carries one task object, which is upserted or removed.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 判断执行结果
                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                JSONObject jsnVal = new JSONObject(strJsn);
                                // A size of 0 or less removes the task; otherwise addItem replaces
                                // the existing row or inserts a new one in sorted order.
                                if (jsnVal.getInt("size") <= 0){
                                    mTaskAdapter.deleItem(jsnVal.getInt("taskid"));
                                }
                                else{
                                    mTaskAdapter.addItem(jsnVal);
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mTaskAdapter.isEmpty()){
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.GONE);
                        }

                        mTaskAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mTaskList);
                        break;
                    }
                    // 删除任务列表
                    case 6:{
                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        // Message 6 carries one task object whose taskid is removed from the task
                        // list.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 判断执行结果
                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                // 删除任务编号
                                JSONObject jsnVal = new JSONObject(strJsn);
                                // An id that is not listed leaves the list unchanged.
                                mTaskAdapter.deleItem(jsnVal.getInt("taskid"));
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mTaskAdapter.isEmpty()){
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtTaskTips.setText(getResources().getString(R.string.waittips_activity_task));
                            txtTaskTips.setVisibility(View.GONE);
                        }

                        mTaskAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mTaskList);
                        break;
                    }
                    // 用户信息
                    case 13:{
                        String strJsn = intent.getStringExtra("STRJSN");
                        // Message 13 carries the user record that the other cases and
                        // lookTaskMessage depend on.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 设置用户信息
                        if (987654321 != nResult){
                            try{
                                JSONObject jsnUser = new JSONObject(strJsn);
                                // Rows added after this use the new user id and price for labels,
                                // vote loading and block checks. Rows already listed keep their
                                // labels until they are added again.
                                nUserId = jsnUser.getInt("userid");
                                dUsePrice = jsnUser.getDouble("useprice");
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // 帐号数目信息
                    case 38:{
                        String strJsn = intent.getStringExtra("STRJSN");
                        // Message 38 carries an array of accounts; only the count of verified ones
                        // is kept.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 统计已验证帐号
                        if (987654321 != nResult){
                            try{
                                // Reset before parsing, so a parse failure partway through leaves
                                // a partial count, and a failure on the array itself leaves 0.
                                nAccoSize = 0;
                                JSONArray jsnVal = new JSONArray(strJsn);
                                for(int i = 0; i < jsnVal.length(); i++){
                                    // Example: verify values 1, 0, 1 give nAccoSize 2. Existing
                                    // rows are not recolored until they are added or updated
                                    // again.
                                    if (1 == jsnVal.getJSONObject(i).getInt("verify")) nAccoSize++;
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // 查看任务微信
                    case 42:{
                        // 删除列表信息
                        mWeixinAdapter.deleItemAll();

                        // 读取微信信息
                        nSeleWixiId = intent.getIntExtra("WIXIID", 0);
                        // The selection and apply flag are read before any addItem call, because
                        // addItem's keep rule uses them.
                        bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);

                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        // The Weixin list was cleared first, so a 987654321 result leaves it empty
                        // with the tip shown.
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                JSONArray jsnVal = new JSONArray(strJsn);
                                for(int i = 0; i < jsnVal.length(); i++){
                                    // Each object passes through addItem's size/apply filter, so
                                    // the list can end up with fewer rows than the array.
                                    mWeixinAdapter.addItem(jsnVal.getJSONObject(i));
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mWeixinAdapter.isEmpty()){
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.GONE);
                        }

                        mWeixinAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mWeixinList);
                        break;
                    }
                    // 加载任务记录
                    case 43:{
                        // 读取微信信息
                        nSeleWixiId = intent.getIntExtra("WIXIID", 0);
                        // Message 43 updates one Weixin task, and the selection fields are
                        // refreshed first so the keep rule below sees current values.
                        bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);

                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 判断执行结果
                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                JSONObject jsnVal = new JSONObject(strJsn);
                                int nTsSize = jsnVal.getInt("size");
                                int nApply = jsnVal.getInt("apply");

                                // The same rule as in WeixinAdapter.addItem, repeated here so that
                                // a task that no longer qualifies is removed instead of just
                                // skipped, which would leave its old row in place.
                                if (nTsSize <= 0 || (nTsSize <= nApply && !(bWixiApply && nSeleWixiId == jsnVal.getInt("taskid")))){
                                    mWeixinAdapter.deleItem(jsnVal.getInt("taskid"));
                                }
                                else{
                                    mWeixinAdapter.addItem(jsnVal);
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mWeixinAdapter.isEmpty()){
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.GONE);
                        }
                        mWeixinAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mWeixinList);
                        break;
                    }
                    // 删除任务列表
                    case 44:{
                        // 读取微信信息
                        nSeleWixiId = intent.getIntExtra("WIXIID", 0);
                        // Message 44 also carries the selection state, which is stored even though
                        // this case only deletes a row.
                        bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);

                        // 任务列表数组
                        String strJsn = intent.getStringExtra("STRJSN");
                        int nResult = intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT);

                        // 判断执行结果
                        if (987654321 != nResult){
                            // 设置任务列表
                            try{
                                // 删除任务编号
                                JSONObject jsnVal = new JSONObject(strJsn);
                                // Removes the Weixin row for this task id; its cached vote count
                                // in mapVoteCount stays.
                                mWeixinAdapter.deleItem(jsnVal.getInt("taskid"));
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        // 任务列表提示
                        if (mWeixinAdapter.isEmpty()){
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.VISIBLE);
                        }
                        else{
                            txtWeixinTips.setText(getResources().getString(R.string.waittipswx_activity_task));
                            txtWeixinTips.setVisibility(View.GONE);
                        }
                        mWeixinAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mWeixinList);
                        break;
                    }
                    // 微信投票任务
                    case 45:{
                        // Only a result of exactly 1 counts a vote; any other result changes
                        // nothing.
                        if (1 == intent.getIntExtra(BroadcastMsg.JW_MSG_RESL, BroadcastMsg.RES_DEFAULT)){
                            String strJsn = intent.getStringExtra("STRJSN");
                            try{
                                JSONObject jsnVal = new JSONObject(strJsn);
                                int nTaskId = jsnVal.getInt("taskid");

                                // 累加投票次数
                                int nVoteCount = 0;
                                // A task not yet cached starts from 0 here, and since its key now
                                // exists, addItem will later use this count instead of reading the
                                // database.
                                if (mapVoteCount.containsKey(nTaskId)){
                                    nVoteCount = mapVoteCount.get(nTaskId);
                                }
                                // Example: a cached 2 becomes 3, and updateItem then changes the
                                // row's "(2次)" to "(3次)".
                                mapVoteCount.put(nTaskId, nVoteCount + 1);

                                // 更新投票次数
                                mWeixinAdapter.updateItem(nTaskId);
                                // Only the Weixin rows are redrawn, without resizing; the list
                                // height does not change because no row was added or removed.
                                mWeixinAdapter.notifyDataSetChanged();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // Message 56 changes only the selection state. The list is not redrawn, so
                    // icons and the keep rule show the change at the next Weixin update.
                    case 56:{
                        // 读取微信信息
                        nSeleWixiId = intent.getIntExtra("WIXIID", 0);
                        bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
                        break;
                    }
                }
            }
        }
    }
}
