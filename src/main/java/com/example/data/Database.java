/*
 * Keeps a local SQLite file of comment-task records, collected WeChat vote records, task titles,
 * per-user blacklists, login history, bound phones and one saved account, converting rows to and
 * from org.json objects. openDbase must run first: it opens the file, creates every table if
 * absent and stores the handle in dbConnnect, which every other method reads. Each method catches
 * its own exceptions and logs them, so callers see only a return code, an empty result or false.
 * Batch savers wrap all inserts in one transaction, and closeDbase ends the session.
 */
package com.example.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Not synchronized: one shared connection field serves every call, and any method called before
 * openDbase fails on the null handle, logs, and returns its default.
 */
public class Database {
	
	private static final String TAG = "Database";
	/**
	 * Set only by openDbase and closed by closeDbase; stays null until the first successful open,
	 * and close does not reset it.
	 */
	private SQLiteDatabase dbConnnect = null;
	
	/**
	 * Returns 0 on success or -2 when opening or any CREATE fails; tables created before the
	 * failing statement remain in the file.
	 */
	public int openDbase(String strPath) { 
		 
		int nResult = 0;
		
		try {
            // 创建一个数据库
			dbConnnect = SQLiteDatabase.openOrCreateDatabase(strPath + "pinglundi.db", null);
            // 创建表
            StringBuilder strSql = new StringBuilder();
            
            // 评论中的任务信息表
            strSql.setLength(0);
            // One row per comment: userid, taskid and commid together form the key, so saving the
            // same triple again overwrites the row.
            strSql.append("CREATE TABLE IF NOT EXISTS commrecord(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("commid INTEGER NOT NULL,");
            strSql.append("content VARCHAR(256),");
            strSql.append("newdate INTEGER NOT NULL,");
            strSql.append("comit INTEGER NOT NULL,");
            strSql.append("again INTEGER NOT NULL,");
            strSql.append("succe INTEGER NOT NULL,");
            // A composite key lets one task hold many comments per user; readCommRecord lists them
            // by the first two key columns.
            strSql.append("PRIMARY KEY (userid, taskid, commid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 评论领赏任务信息表
            strSql.setLength(0);
            // Maps a task id to its title; readTaskRecord returns the title or "" when the id is
            // absent.
            strSql.append("CREATE TABLE IF NOT EXISTS taskrecord(");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("title VARCHAR(64),");
            strSql.append("PRIMARY KEY (taskid))");
            dbConnnect.execSQL(strSql.toString());
            
            strSql.setLength(0);
            // Created with the others, but the quick-word methods below never read or write it.
            strSql.append("CREATE TABLE IF NOT EXISTS quickwords(");
            strSql.append("keyid INTEGER NOT NULL,");
            strSql.append("words VARCHAR(256),");
            strSql.append("PRIMARY KEY (keyid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 评论领赏的黑名单信息表
            strSql.setLength(0);
            // Key is (userid, taskid), yet isBlackTask looks rows up by userid and tsusid, so one
            // tsusid can appear under several taskids.
            strSql.append("CREATE TABLE IF NOT EXISTS blacktask(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("tsusid INTEGER NOT NULL,");
            strSql.append("bkdate INTEGER NOT NULL,");
            // bkdate is compared against the current time in whole seconds, so callers must store
            // seconds, not milliseconds.
            strSql.append("PRIMARY KEY (userid, taskid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 采集到的微信悬赏任务信息表
            strSql.setLength(0);
            // Same layout as commrecord, with voteid as the third key column and an account string
            // in place of the comment text.
            strSql.append("CREATE TABLE IF NOT EXISTS weixinvote(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("voteid INTEGER NOT NULL,");
            strSql.append("wixiacco VARCHAR(64),");
            strSql.append("newdate INTEGER NOT NULL,");
            strSql.append("comit INTEGER NOT NULL,");
            strSql.append("again INTEGER NOT NULL,");
            strSql.append("succe INTEGER NOT NULL,");
            strSql.append("PRIMARY KEY (userid, taskid, voteid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 采集到的微信任务信息表
            strSql.setLength(0);
            strSql.append("CREATE TABLE IF NOT EXISTS weixinrecord(");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("title VARCHAR(64),");
            strSql.append("PRIMARY KEY (taskid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 微信任务的黑名单信息表
            strSql.setLength(0);
            strSql.append("CREATE TABLE IF NOT EXISTS blackwixi(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("taskid INTEGER NOT NULL,");
            strSql.append("tsusid INTEGER NOT NULL,");
            strSql.append("bkdate INTEGER NOT NULL,");
            strSql.append("PRIMARY KEY (userid, taskid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 用户登录记录信息表
            strSql.setLength(0);
            // One row per userid; a later save for the same userid replaces its account and
            // logdate.
            strSql.append("CREATE TABLE IF NOT EXISTS userlogin(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("account VARCHAR(64),");
            strSql.append("logdate INTEGER NOT NULL,");
            strSql.append("PRIMARY KEY (userid))");
            dbConnnect.execSQL(strSql.toString());
            
            // 玩家账号绑定的手机号信息
            strSql.setLength(0);
            // userid is the key, so each user keeps a single phone row and stype.
            strSql.append("CREATE TABLE IF NOT EXISTS userphone(");
            strSql.append("userid INTEGER NOT NULL,");
            strSql.append("phone VARCHAR(64),");
            strSql.append("stype INTEGER NOT NULL,");
            strSql.append("PRIMARY KEY (userid))");
            dbConnnect.execSQL(strSql.toString());
            
            strSql.setLength(0);
            // No key here; saveUserInfo deletes all rows before inserting, which keeps the table
            // to at most one row.
            strSql.append("CREATE TABLE IF NOT EXISTS userinfo(");
            strSql.append("account VARCHAR(64),");
            strSql.append("password VARCHAR(64))");
            dbConnnect.execSQL(strSql.toString());

            // Success is written at error level, so it shows under the same log filter as the
            // failures.
            Log.e(TAG, "openDbase succ!");

        } catch (Exception e) {
        
        	Log.e(TAG, "openDbase fail!" + e.getMessage());
        	nResult = -2;
        }
		
		return nResult;
    }
	
	/**
	 * Returns 0 whether or not a handle was open; -1 only if close itself throws.
	 */
	public int closeDbase() {
		
		int nResult = 0;
		
		try {
            if (dbConnnect != null && dbConnnect.isOpen())
            {
                dbConnnect.close();
            }
           
        } catch (Exception e) {
        
        	Log.e(TAG, "closeDbase fail!" + e.getMessage());
        	nResult = -1;
        	
        }
		return nResult;
	}
	
	/**
	 * Needs all eight keys in the object; a missing key throws inside the try, so nothing is
	 * written and -1 is returned.
	 */
	public int saveCommRecord(JSONObject jsnObj) {
		
		try {
			
			int nUserId = jsnObj.getInt("userid");
			int nTaskId = jsnObj.getInt("taskid");
			int nCommId = jsnObj.getInt("commid");
			String strContent = jsnObj.getString("content");
			int nNewDate = jsnObj.getInt("newdate");
			int nComit = jsnObj.getInt("comit");
			int nAgain = jsnObj.getInt("again");
			int nSucce = jsnObj.getInt("succe");
			
			// REPLACE deletes any row with the same (userid, taskid, commid) and inserts a new
			// one, so every column is overwritten. Only content goes through a bound parameter;
			// the int fields are concatenated as numbers.
			dbConnnect.execSQL("REPLACE INTO commrecord " +
            		"(userid, taskid, commid, content, newdate, comit, again, succe) VALUES (" +
            		nUserId + ", " + nTaskId + ", " +
            		nCommId + ", ?, " +
            		nNewDate + ", " + nComit + ", " + nAgain + ", " + nSucce + ")",
            		new Object[] {strContent});
		} catch (Exception e) {
			
			Log.e(TAG, "saveCommRecord fail!" + e.getMessage());
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Writes every array element in one transaction: either all rows are saved and 0 is returned,
	 * or none are and -1 is returned. An empty array just commits nothing and returns 0.
	 */
	public int saveCommRecordBatch(JSONArray jsnArr) {
		
		try {
			
			// Without an explicit transaction each REPLACE would commit separately, so a bad
			// element halfway through would leave the earlier rows saved.
			dbConnnect.execSQL("BEGIN;");
			
			JSONObject jsnObj;
			StringBuilder strSql = new StringBuilder();
			for(int i=0; i<jsnArr.length(); i++) {
				
				jsnObj = jsnArr.getJSONObject(i);
				strSql.setLength(0);
				strSql.append("REPLACE INTO commrecord ");
				strSql.append("(userid, taskid, commid, content, newdate, comit, again, succe) VALUES (");
				strSql.append(jsnObj.getInt("userid")).append(", ");
				strSql.append(jsnObj.getInt("taskid")).append(", ");
				strSql.append(jsnObj.getInt("commid")).append(", ?, ");
				strSql.append(jsnObj.getInt("newdate")).append(", ");
				strSql.append(jsnObj.getInt("comit")).append(", ");
				strSql.append(jsnObj.getInt("again")).append(", ");
				strSql.append(jsnObj.getInt("succe")).append(")");
				
				// The builder is reset each loop, so its SQL text holds only the current element;
				// content is bound, e.g. an element with content "a'b" is stored intact.
				dbConnnect.execSQL(strSql.toString(), new Object[] {jsnObj.getString("content")});
			}
			
			dbConnnect.execSQL("COMMIT;");
			
		} catch (Exception e) {
			
			Log.e(TAG, "saveCommRecordBatch fail!" + e.getMessage());
			// The check skips ROLLBACK when the failure happened before BEGIN took effect, such as
			// a null handle.
			if (dbConnnect != null && dbConnnect.inTransaction()) {
				dbConnnect.execSQL("ROLLBACK;");
			}
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Returns every comment row for this user and task, in SQLite's unspecified order; no match or
	 * any failure gives an empty array.
	 */
	public JSONArray readCommRecord(int nUserId, int nTaskId) {
		
		JSONArray jsnArr = new JSONArray();
		
		try {
			
			String[] strColumns = {"userid", "taskid", "commid", "content",
            		"newdate", "comit", "again", "succe"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nTaskId)};
			
			Cursor crsr = dbConnnect.query("commrecord", strColumns, "userid=? AND taskid=?",
    				strValues, null, null, null, null);
			
			JSONObject jsnObj;
			
			while (crsr.moveToNext()) {
			
				jsnObj = new JSONObject();
				
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("taskid", crsr.getInt(crsr.getColumnIndex("taskid")));
				jsnObj.put("commid", crsr.getInt(crsr.getColumnIndex("commid")));
				// A NULL content column yields a null string, and org.json's put with null removes
				// the key, so that object has no "content" entry.
				jsnObj.put("content", crsr.getString(crsr.getColumnIndex("content")));
				jsnObj.put("newdate", crsr.getInt(crsr.getColumnIndex("newdate")));
				jsnObj.put("comit", crsr.getInt(crsr.getColumnIndex("comit")));
				jsnObj.put("again", crsr.getInt(crsr.getColumnIndex("again")));
				jsnObj.put("succe", crsr.getInt(crsr.getColumnIndex("succe")));
				
				jsnArr.put(jsnObj);
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readCommRecord fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * Matches on userid and commid only; if several taskids share that commid, one row is
	 * returned. With no match the result is an empty object, so callers should test for a key such
	 * as "taskid".
	 */
	public JSONObject readCommRcdOne(int nUserId, int nCommId) {
		
		JSONObject jsnObj = new JSONObject();
		
		try {
			
			String[] strColumns = {"userid", "taskid", "commid", "content",
            		"newdate", "comit", "again", "succe"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nCommId)};
			
			Cursor crsr = dbConnnect.query("commrecord", strColumns, "userid=? AND commid=?",
    				strValues, null, null, null, null);

			if (crsr.moveToNext()) {
			
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("taskid", crsr.getInt(crsr.getColumnIndex("taskid")));
				jsnObj.put("commid", crsr.getInt(crsr.getColumnIndex("commid")));
				jsnObj.put("content", crsr.getString(crsr.getColumnIndex("content")));
				jsnObj.put("newdate", crsr.getInt(crsr.getColumnIndex("newdate")));
				jsnObj.put("comit", crsr.getInt(crsr.getColumnIndex("comit")));
				jsnObj.put("again", crsr.getInt(crsr.getColumnIndex("again")));
				jsnObj.put("succe", crsr.getInt(crsr.getColumnIndex("succe")));
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readCommRcdOne fail!" + e.getMessage());
		}
		
		return jsnObj;
	}
	
	/**
	 * Always returns 0; a failed delete is only logged. Deleting a triple that does not exist
	 * changes nothing.
	 */
	public int deleCommRecord(int nUserId, int nTaskId, int nCommId) {
		
		try {
			
			dbConnnect.execSQL("DELETE FROM commrecord WHERE userid=" + nUserId +
					" AND taskid=" + nTaskId + " AND commid=" + nCommId);
			
		} catch (Exception e) {
			
			Log.e(TAG, "deleCommRecord fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Replaces any title already stored for the id; returns 0 even when the write fails.
	 */
	public int saveTaskRecord(int nTaskId, String strTitle) {
		
		try {
			
			dbConnnect.execSQL("REPLACE INTO taskrecord " +
            		"(taskid, title) VALUES (" +
            		nTaskId + ", ?)", new Object[] {strTitle});
		} catch (Exception e) {
			
			Log.e(TAG, "saveTaskRecord fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns "" when the id is missing or the query fails.
	 */
	public String readTaskRecord(int nTaskId) {
		
		String strTitle = "";
		
		try {
			String[] strColumns = {"taskid", "title"};
			String[] strValues = {Integer.toString(nTaskId)};
			
			Cursor crsr = dbConnnect.query("taskrecord", strColumns, "taskid=?",
    				strValues, null, null, null, null);

			if (crsr.moveToNext()) {
				
				// A stored NULL title makes getString return null, so the result can be null
				// rather than "".
				strTitle = crsr.getString(crsr.getColumnIndex("title"));
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readTaskRecord fail!" + e.getMessage());
		}
		
		return strTitle;
	}
	
	public int saveQuickWords(int nKeyId, String strWords) {
		
		return 0;
	}

	public String readQuickWords(int nKeyId) {
		
		String strWords = "";
		
		return strWords;
	}
	
	/**
	 * One entry per (userid, taskid); blacklisting the same pair again overwrites tsusid and
	 * bkdate.
	 */
	public int saveBlackTask(int nUserId, int nTaskId, int nTsUsId, int nBkDate) {
		
		try {

			dbConnnect.execSQL("REPLACE INTO blacktask " +
            		"(userid, taskid, tsusid, bkdate) VALUES (" +
            		nUserId + ", " + nTaskId + ", " +
            		nTsUsId + ", " + nBkDate + ")");
		} catch (Exception e) {
			
			Log.e(TAG, "saveBlackTask fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Answers whether the user blacklisted tsusid within the last 180 days; false when no row
	 * exists or the query fails.
	 */
	public boolean isBlackTask(int nUserId, int nTsUsId) {
		
		boolean bResult = false;
		
		try {

            String[] strColumns = {"userid", "taskid", "tsusid", "bkdate"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nTsUsId)};
			
			// Sorting by bkdate descending makes the first row the newest entry for this tsusid
			// across all its taskids, so the latest blacklisting decides.
			Cursor crsr = dbConnnect.query("blacktask", strColumns, "userid=? AND tsusid=?",
    				strValues, null, null, "bkdate DESC", null);

			// 60*60*24*180 is 15,552,000 seconds. Example: bkdate 1,000,000,000 stays in force
			// while now in seconds is at most 1,015,552,000 and expires once now passes that,
			// giving false.
			if (crsr.moveToNext()) {
			
				// 拉黑超过180天则失效
				if (crsr.getInt(crsr.getColumnIndex("bkdate")) + 60*60*24*180 < System.currentTimeMillis()/1000) {
					
					bResult = false;
				} else {
					
					bResult = true;
				}
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "isBlackTask fail!" + e.getMessage());
		}
		
		return bResult;
	}
	
	/**
	 * Same flow as saveCommRecord for the weixinvote table: all eight keys are required, and a
	 * missing one returns -1 with nothing written.
	 */
	public int saveWeixinVote(JSONObject jsnObj) {
		
		try {
			
			int nUserId = jsnObj.getInt("userid");
			int nTaskId = jsnObj.getInt("taskid");
			int nVoteId = jsnObj.getInt("voteid");
			String strWixiAcco = jsnObj.getString("wixiacco");
			int nNewDate = jsnObj.getInt("newdate");
			int nComit = jsnObj.getInt("comit");
			int nAgain = jsnObj.getInt("again");
			int nSucce = jsnObj.getInt("succe");
			
			// REPLACE overwrites the whole row for (userid, taskid, voteid); wixiacco is the only
			// bound value.
			dbConnnect.execSQL("REPLACE INTO weixinvote " +
            		"(userid, taskid, voteid, wixiacco, newdate, comit, again, succe) VALUES (" +
            		nUserId + ", " + nTaskId + ", " +
            		nVoteId + ", ?, " +
            		nNewDate + ", " + nComit + ", " + nAgain + ", " + nSucce + ")",
            		new Object[] {strWixiAcco});
		} catch (Exception e) {
			
			Log.e(TAG, "saveWeixinVote fail!" + e.getMessage());
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * All-or-nothing like saveCommRecordBatch: any element lacking a key or failing to insert
	 * rolls back every earlier insert and returns -1.
	 */
	public int saveWeixinVoteBatch(JSONArray jsnArr) {
		
		try {
			
			dbConnnect.execSQL("BEGIN;");
			
			JSONObject jsnObj;
			StringBuilder strSql = new StringBuilder();
			for(int i=0; i<jsnArr.length(); i++) {
				
				jsnObj = jsnArr.getJSONObject(i);
				strSql.setLength(0);
				strSql.append("REPLACE INTO weixinvote ");
				strSql.append("(userid, taskid, voteid, wixiacco, newdate, comit, again, succe) VALUES (");
				strSql.append(jsnObj.getInt("userid")).append(", ");
				strSql.append(jsnObj.getInt("taskid")).append(", ");
				strSql.append(jsnObj.getInt("voteid")).append(", ?, ");
				strSql.append(jsnObj.getInt("newdate")).append(", ");
				strSql.append(jsnObj.getInt("comit")).append(", ");
				strSql.append(jsnObj.getInt("again")).append(", ");
				strSql.append(jsnObj.getInt("succe")).append(")");
				
				dbConnnect.execSQL(strSql.toString(), new Object[] {jsnObj.getString("wixiacco")});
			}
			
			dbConnnect.execSQL("COMMIT;");
			
		} catch (Exception e) {
			
			Log.e(TAG, "saveWeixinVoteBatch fail!" + e.getMessage());
			if (dbConnnect != null && dbConnnect.inTransaction()) {
				dbConnnect.execSQL("ROLLBACK;");
			}
			return -1;
		}
		
		return 0;
	}

	/**
	 * Lists all vote rows for the user and task; an empty array means no rows or a logged failure.
	 */
	public JSONArray readWeixinVote(int nUserId, int nTaskId) {
		
		JSONArray jsnArr = new JSONArray();
		
		try {
			
			String[] strColumns = {"userid", "taskid", "voteid", "wixiacco",
            		"newdate", "comit", "again", "succe"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nTaskId)};
			
			Cursor crsr = dbConnnect.query("weixinvote", strColumns, "userid=? AND taskid=?",
    				strValues, null, null, null, null);
			
			JSONObject jsnObj;
			
			while (crsr.moveToNext()) {
			
				jsnObj = new JSONObject();
				
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("taskid", crsr.getInt(crsr.getColumnIndex("taskid")));
				jsnObj.put("voteid", crsr.getInt(crsr.getColumnIndex("voteid")));
				jsnObj.put("wixiacco", crsr.getString(crsr.getColumnIndex("wixiacco")));
				jsnObj.put("newdate", crsr.getInt(crsr.getColumnIndex("newdate")));
				jsnObj.put("comit", crsr.getInt(crsr.getColumnIndex("comit")));
				jsnObj.put("again", crsr.getInt(crsr.getColumnIndex("again")));
				jsnObj.put("succe", crsr.getInt(crsr.getColumnIndex("succe")));
				
				jsnArr.put(jsnObj);
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readWeixinVote fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * The second parameter is matched against voteid, not a comment id; only one row is returned
	 * even if several taskids share that voteid.
	 */
	public JSONObject readWeixinVoteOne(int nUserId, int nCommId) {
		
		JSONObject jsnObj = new JSONObject();
		
		try {
			
			String[] strColumns = {"userid", "taskid", "voteid", "wixiacco",
            		"newdate", "comit", "again", "succe"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nCommId)};
			
			Cursor crsr = dbConnnect.query("weixinvote", strColumns, "userid=? AND voteid=?",
    				strValues, null, null, null, null);

			if (crsr.moveToNext()) {
			
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("taskid", crsr.getInt(crsr.getColumnIndex("taskid")));
				jsnObj.put("voteid", crsr.getInt(crsr.getColumnIndex("voteid")));
				jsnObj.put("wixiacco", crsr.getString(crsr.getColumnIndex("wixiacco")));
				jsnObj.put("newdate", crsr.getInt(crsr.getColumnIndex("newdate")));
				jsnObj.put("comit", crsr.getInt(crsr.getColumnIndex("comit")));
				jsnObj.put("again", crsr.getInt(crsr.getColumnIndex("again")));
				jsnObj.put("succe", crsr.getInt(crsr.getColumnIndex("succe")));
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readWeixinVoteOne fail!" + e.getMessage());
		}
		
		return jsnObj;
	}
	
	
	/**
	 * Always returns 0; only an exact (userid, taskid, voteid) match is removed.
	 */
	public int deleWeixinVote(int nUserId, int nTaskId, int nVoteId) {
		
		try {
			
			dbConnnect.execSQL("DELETE FROM weixinvote WHERE userid=" + nUserId +
					" AND taskid=" + nTaskId + " AND voteid=" + nVoteId);
			
		} catch (Exception e) {
			
			Log.e(TAG, "deleWeixinVote fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Title table for collected WeChat tasks; same overwrite behavior and return code as
	 * saveTaskRecord.
	 */
	public int saveWeixinRecord(int nTaskId, String strTitle) {
		
		try {
			
			dbConnnect.execSQL("REPLACE INTO weixinrecord " +
            		"(taskid, title) VALUES (" +
            		nTaskId + ", ?)", new Object[] {strTitle});
		} catch (Exception e) {
			
			Log.e(TAG, "saveWeixinRecord fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns "" when the id is missing, or null when the stored title is NULL.
	 */
	public String readWeixinRecord(int nTaskId) {
		
		String strTitle = "";
		
		try {
			String[] strColumns = {"taskid", "title"};
			String[] strValues = {Integer.toString(nTaskId)};
			
			Cursor crsr = dbConnnect.query("weixinrecord", strColumns, "taskid=?",
    				strValues, null, null, null, null);

			if (crsr.moveToNext()) {
				
				strTitle = crsr.getString(crsr.getColumnIndex("title"));
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readWeixinRecord fail!" + e.getMessage());
		}
		
		return strTitle;
	}
	
	/**
	 * Same rules as saveBlackTask, but in the blackwixi table, which isBlackWeixin consults.
	 */
	public int saveBlackWeixin(int nUserId, int nTaskId, int nTsUsId, int nBkDate) {
		
		try {

			dbConnnect.execSQL("REPLACE INTO blackwixi " +
            		"(userid, taskid, tsusid, bkdate) VALUES (" +
            		nUserId + ", " + nTaskId + ", " +
            		nTsUsId + ", " + nBkDate + ")");
		} catch (Exception e) {
			
			Log.e(TAG, "saveBlackWeixin fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Same 180-day window as isBlackTask, read from blackwixi and decided by the newest matching
	 * row.
	 */
	public boolean isBlackWeixin(int nUserId, int nTsUsId) {
		
		boolean bResult = false;
		
		try {

            String[] strColumns = {"userid", "taskid", "tsusid", "bkdate"};
			
			String[] strValues = {Integer.toString(nUserId), Integer.toString(nTsUsId)};
			
			Cursor crsr = dbConnnect.query("blackwixi", strColumns, "userid=? AND tsusid=?",
    				strValues, null, null, "bkdate DESC", null);

			// Expired when bkdate plus 15,552,000 seconds is earlier than the current time in
			// seconds; an equal value still counts as blacklisted.
			if (crsr.moveToNext()) {
			
				// 拉黑超过180天则失效
				if (crsr.getInt(crsr.getColumnIndex("bkdate")) + 60*60*24*180 < System.currentTimeMillis()/1000) {
					
					bResult = false;
				} else {
					
					bResult = true;
				}
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "isBlackWeixin fail!" + e.getMessage());
		}
		
		return bResult;
	}
	
	
	/**
	 * lLogDate is written as a number into the SQL text; the row for nUserId is replaced if
	 * present.
	 */
	public int saveUserLogin(int nUserId, String strAccount, long lLogDate) {
		
		try {

			dbConnnect.execSQL("REPLACE INTO userlogin " +
            		"(userid, account, logdate) VALUES (" +
            		nUserId + ", ?, " + lLogDate + ")", new Object[] {strAccount});
		} catch (Exception e) {
			
			Log.e(TAG, "saveUserLogin fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns the login rows whose account differs from strAccount, in no set order.
	 */
	public JSONArray readUserLogin(String strAccount) {
		JSONArray jsnArr = new JSONArray();
		
		try {
			
			String[] strColumns = {"userid", "account", "logdate"};
			
			String[] strValues = {strAccount};
			
			// Under SQL rules, "account<>?" is not true for a NULL account, so rows with no
			// account never appear in the result.
			Cursor crsr = dbConnnect.query("userlogin", strColumns, "account<>?", strValues,
					null, null, null, null);
			
			JSONObject jsnObj;
			
			while (crsr.moveToNext()) {
			
				jsnObj = new JSONObject();
				
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("account", crsr.getString(crsr.getColumnIndex("account")));
				jsnObj.put("logdate", crsr.getInt(crsr.getColumnIndex("logdate")));
				jsnArr.put(jsnObj);
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readUserLogin fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * Replaces the single phone row kept for nUserId; returns 0 even on failure.
	 */
	public int saveUserPhone(int nUserId, String strPhone, int nSType) {
		
		try {

			dbConnnect.execSQL("REPLACE INTO userphone " +
            		"(userid, phone, stype) VALUES (" +
            		nUserId + ", ?, " + nSType + ")", new Object[] {strPhone});
		} catch (Exception e) {
			
			Log.e(TAG, "saveUserPhone fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * All-or-nothing over the array: each element needs userid, stype and phone, and any missing
	 * key rolls back the whole batch and returns -1.
	 */
	public int saveUserPhoneBatch(JSONArray jsnArr) {
		
		try {
			
			dbConnnect.execSQL("BEGIN;");
			
			JSONObject jsnObj;
			StringBuilder strSql = new StringBuilder();
			for(int i=0; i<jsnArr.length(); i++) {
				
				jsnObj = jsnArr.getJSONObject(i);
				strSql.setLength(0);
				strSql.append("REPLACE INTO userphone ");
				strSql.append("(userid, phone, stype) VALUES (");
				strSql.append(jsnObj.getInt("userid")).append(", ");
				// The phone string is bound below rather than concatenated, so only userid and
				// stype appear as literal numbers.
				strSql.append("?, ");
				strSql.append(jsnObj.getInt("stype")).append(")");
				
				dbConnnect.execSQL(strSql.toString(), new Object[] {jsnObj.getString("phone")});
			}
			
			dbConnnect.execSQL("COMMIT;");
			
		} catch (Exception e) {
			
			Log.e(TAG, "saveUserPhoneBatch fail!" + e.getMessage());
			if (dbConnnect != null && dbConnnect.inTransaction()) {
				dbConnnect.execSQL("ROLLBACK;");
			}
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Since userid is the table key, the array holds at most one object.
	 */
	public JSONArray readUserPhone(int nUserId) {
		JSONArray jsnArr = new JSONArray();
		
		try {
			
			String[] strColumns = {"userid", "phone", "stype"};
			
			String[] strValues = {Integer.toString(nUserId)};
			
			Cursor crsr = dbConnnect.query("userphone", strColumns, "userid=?", strValues,
					null, null, null, null);
			
			JSONObject jsnObj;
			
			while (crsr.moveToNext()) {
			
				jsnObj = new JSONObject();
				
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("phone", crsr.getString(crsr.getColumnIndex("phone")));
				jsnObj.put("stype", crsr.getInt(crsr.getColumnIndex("stype")));
				jsnArr.put(jsnObj);
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readUserPhone fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * Keeps a single saved account. The delete and insert are separate statements outside a
	 * transaction, so if the insert fails the table is left empty and readUserInfo then returns an
	 * empty object.
	 */
	public int saveUserInfo(String strAccount, String strPassword) {
		
		try {
			
			// Clearing first is what makes readUserInfo's first row the only row.
			dbConnnect.execSQL("DELETE FROM userinfo");
			dbConnnect.execSQL("REPLACE INTO userinfo " +
            		"(account, password) VALUES (?, ?)",
            		new Object[] {strAccount, strPassword});
		} catch (Exception e) {
			
			Log.e(TAG, "saveUserInfo fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns account and password from the single saved row, or an empty object when none is
	 * saved or the query fails.
	 */
	public JSONObject readUserInfo() {
		
		JSONObject jsnObj = new JSONObject();
		
		try {
			
			String[] strColumns = {"account", "password"};
			
			Cursor crsr = dbConnnect.query("userinfo", strColumns, null, null,
					null, null, null, null);

			// A NULL value in either column makes put drop that key from the returned object.
			if (crsr.moveToNext()) {
			
				jsnObj.put("account", crsr.getString(crsr.getColumnIndex("account")));
				jsnObj.put("password", crsr.getString(crsr.getColumnIndex("password")));
			}
			crsr.close();
			
		} catch (Exception e) {
			
			Log.e(TAG, "readUserInfo fail!" + e.getMessage());
		}
		
		return jsnObj;
	}
}
