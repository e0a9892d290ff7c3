/*
 * Robolectric tests of Database against a database file in the app's cache directory. They check
 * three things: blacklist entries count only within a time window and only for the id they were
 * saved under; the last saveUserInfo is the login read back; and a batch with a bad entry is
 * undone while later single writes survive a reopen. Each test opens and closes its own Database.
 */
package com.example.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Test
	public void aBlacklistLastsHalfAYearAndOnlyForThatOwner() {
		Database dbase = new Database();
		dbase.openDbase(RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/");
		// The timestamps are in seconds, the same unit passed to the save calls.
		int nNow = (int) (System.currentTimeMillis() / 1000);
		dbase.saveBlackTask(1001, 1, 9001, nNow);
		// An entry 181 days old must no longer count, while the weixin entry below at 179 days
		// must still count. Together they bracket half a year.
		dbase.saveBlackTask(1001, 3, 9002, nNow - 60 * 60 * 24 * 181);
		dbase.saveBlackWeixin(1001, 2, 9002, nNow - 60 * 60 * 24 * 179);
		assertTrue(dbase.isBlackTask(1001, 9001));
		// The same 9001 saved under 1001 gives false when asked with 1002.
		assertFalse(dbase.isBlackTask(1002, 9001));
		assertFalse(dbase.isBlackTask(1001, 9002));
		assertTrue(dbase.isBlackWeixin(1001, 9002));
		// Task and weixin blacklists are separate: 9001 appears only in the task list.
		assertFalse(dbase.isBlackWeixin(1001, 9001));
		// the same owner blocks again on another task: the newest block counts
		dbase.saveBlackTask(1001, 7, 9002, nNow);
		assertTrue(dbase.isBlackTask(1001, 9002));
		dbase.closeDbase();
	}

	@Test
	public void theLoginSavedLastIsTheOneReadBack() throws Exception {
		Database dbase = new Database();
		dbase.openDbase(RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/");
		dbase.saveUserInfo("100001", "boss123");
		dbase.saveUserInfo("123456", "pw123");
		assertEquals("123456", dbase.readUserInfo().getString("account"));
		assertEquals("pw123", dbase.readUserInfo().getString("password"));
		dbase.closeDbase();
	}

	@Test
	public void aFailedBatchIsUndoneAndLaterWritesStay() throws Exception {
		String strPath = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/";
		Database dbase = new Database();
		dbase.openDbase(strPath);
		JSONObject jsnVote = new JSONObject().put("userid", 1001).put("taskid", 1).put("voteid", 1)
				.put("wixiacco", "wxid01").put("newdate", 1).put("comit", 1).put("again", 0).put("succe", 0);
		// The second element has only userid, so the batch is expected to be undone as a whole,
		// taking the voteid 1 row with it.
		dbase.saveWeixinVoteBatch(new JSONArray().put(jsnVote).put(new JSONObject().put("userid", 1001)));
		dbase.saveWeixinVote(new JSONObject(jsnVote.toString()).put("voteid", 2));
		// Closing and reopening shows that what is read comes from the file, not from an open
		// connection.
		dbase.closeDbase();
		dbase.openDbase(strPath);
		JSONArray jsnVotes = dbase.readWeixinVote(1001, 1);
		assertEquals(1, jsnVotes.length());
		// Only the single write, voteid 2, remains.
		assertEquals(2, jsnVotes.getJSONObject(0).getInt("voteid"));
		dbase.closeDbase();
	}
}
