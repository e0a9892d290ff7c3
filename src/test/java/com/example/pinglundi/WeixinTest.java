package com.example.pinglundi;

import static com.example.pinglundi.AppDriver.rows;
import static com.example.pinglundi.AppDriver.shown;
import static com.example.pinglundi.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// The WeChat jobs: accounts with their pictures, applying for a task slot, uploading the proof
// and the records that follow, against the stand-in server.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeixinTest {
	/**
	 * Rebuilt for every test in setUp, so no app state carries from one test to the next.
	 */
	private AppDriver d;

	/** The gallery the pick intent opens: it answers the path of the picture the user picks. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so picked() and the tests can set it without the provider instance; it keeps its
		 * value across tests until changed, and null stands for a row without a file path.
		 */
		static String strPath = "";
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// Only a query without a selection gets a row; a query that passes a selection sees an
			// empty cursor.
			if (sel == null) {
				cursor.addRow(new Object[] {strPath});
			}
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		Robolectric.buildContentProvider(Gallery.class).create("media");
		d = new AppDriver();
		d.open();
	}

	@After
	public void tearDown() {
		d.close();
	}

	/**
	 * Polls until the latest toast has exactly this text; an older toast with the same text would
	 * satisfy it too.
	 */
	private void toast(final String strText) {
		d.waitFor("toast " + strText, new Callable<Boolean>() {
			public Boolean call() {
				return strText.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A photo in the gallery, and the result the pick intent hands back for it. */
	private Intent picked(String strName) throws Exception {
		// Writes a real 200x300 JPEG into the app cache. Its red level follows the name length:
		// "proof.jpg" (9 chars) gives 40 + 90 = 130 and "account.jpg" gives 150.
		File fPhoto = new File(d.app.getCacheDir(), strName);
		Bitmap bmPhoto = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		bmPhoto.eraseColor(Color.rgb(40 + strName.length() * 10, 160, 90));
		try (FileOutputStream out = new FileOutputStream(fPhoto)) {
			bmPhoto.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The URI below never changes, so whichever photo was written last is the one the gallery
		// answers.
		Gallery.strPath = fPhoto.getPath();
		return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
	}

	/** Adds a WeChat account with its picture on the WeChat tab. */
	private WeixinActivity addAccount(String strAcco) throws Exception {
		WeixinActivity weixin = d.show("WEIXIN");
		// Hands the result straight to the activity with request code 1, as if the gallery
		// returned after the user chose a photo.
		weixin.onActivityResult(1, Activity.RESULT_OK, picked("account.jpg"));
		assertEquals(d.app.getString(R.string.filesele_activity_weixin), text(weixin, R.id.txtfile));
		((EditText) weixin.findViewById(R.id.edtwixiacco)).setText(strAcco);
		((EditText) weixin.findViewById(R.id.edtwixinick)).setText("小号");
		// Counts rows before the tap, so the wait below can tell when the asynchronous add has
		// produced exactly one new row.
		final int nRows = rows(weixin, R.id.wixiaccolistview);
		weixin.findViewById(R.id.btnadd).performClick();
		d.waitFor("account added", () -> rows(weixin, R.id.wixiaccolistview) == nRows + 1);
		return weixin;
	}

	/** The operator verifies the account; the user refreshes the account list to see it. */
	private void verify(String strAcco) throws Exception {
		// Marks the account verified on the server only; the client sees it after the list is
		// loaded again by btnlist.
		d.admin("{\"op\":\"verify\",\"wixiacco\":\"" + strAcco + "\",\"verify\":1}");
		WeixinActivity weixin = d.show("WEIXIN");
		final ListView list = (ListView) weixin.findViewById(R.id.wixiaccolistview);
		weixin.findViewById(R.id.btnlist).performClick();
		// Done once a row for this account holds a verify value equal to the Integer 1.
		d.waitFor("verified", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
				if (row.get("wixiacco").equals(strAcco) && row.get("verify").equals(1)) {
					return true;
				}
			}
			return false;
		});
	}

	/** Chooses the WeChat task on the task tab, as the user does by its arrow. */
	private ScreenActivity chooseTask(int nRow) {
		TaskActivity task = d.show("TASK");
		task.findViewById(R.id.btnweixin).performClick();
		// Waits for all three WeChat tasks, so the adapter is loaded before a row is built from
		// it.
		d.waitFor("wechat tasks", () -> rows(task, R.id.weixinlistview) == 3);
		ListView list = (ListView) task.findViewById(R.id.weixinlistview);
		// Builds a fresh row view from the adapter and taps its arrow, which runs the same click
		// handler a displayed row would. Row 1 is the 40-cent vote task.
		list.getAdapter().getView(nRow, null, list).findViewById(R.id.weixinlook).performClick();
		return d.waitTab("SCREEN");
	}

	/** Logs in with a verified WeChat account and chooses the 40-cent vote task. */
	private ScreenActivity chooseWithAccount() throws Exception {
		// The seeded boss login.
		d.login("100001", "boss123");
		addAccount("wxid01");
		verify("wxid01");
		return chooseTask(1);
	}

	/** Applies for the chosen task with the account the screen offers. */
	private void apply(ScreenActivity screen) {
		// The spinner has loaded the verified account once it holds two entries; pump then lets
		// pending work settle before the right-hand action applies.
		d.waitFor("account to choose", () -> ((android.widget.Spinner) screen.findViewById(R.id.seleacco)).getCount() == 2);
		d.pump();
		d.tapRight();
		// A granted slot shows as the cancel button becoming enabled.
		d.waitFor("slot granted", () -> screen.findViewById(R.id.btncancel).isEnabled());
	}

	/** Applies for the chosen task, uploads one proof picture and saves the vote. */
	private ScreenActivity vote(ScreenActivity screen) throws Exception {
		apply(screen);
		// The countdown section is visible once the slot is held, which is what allows a proof to
		// be uploaded.
		assertTrue(shown(screen, R.id.secview));
		screen.onActivityResult(1, Activity.RESULT_OK, picked("proof.jpg"));
		screen.findViewById(R.id.btncommit).performClick();
		// Waits for the commit success toast, so the vote is saved before the caller checks
		// anything else.
		toast(d.app.getString(R.string.commit1_activity_screen));
		return screen;
	}

	/** The text a view draws now. */
	private static String drawn(android.view.View view) {
		// A one-element array lets the anonymous Canvas hand its result out; the last drawText
		// call wins, and a view that draws no text gives "".
		final String[] arrText = {""};
		// A Canvas without a bitmap whose only override records text; all other drawing goes to
		// the base class.
		view.draw(new android.graphics.Canvas() {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				arrText[0] = text;
			}
		});
		return arrText[0];
	}

	@Test
	public void accountsNeedAValidNameAndAPictureAndGoUnlessVerified() throws Exception {
		d.login("100001", "boss123");
		WeixinActivity weixin = d.show("WEIXIN");
		weixin.findViewById(R.id.btninfo).performClick();
		// The info button opens a dialog, and its ok button has to close it.
		android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		info.getWindow().findViewById(R.id.ok).performClick();
		assertTrue(!info.isShowing());
		// Each triple holds an account, a nickname and the prefix of the expected toast's resource
		// name. The cases are an empty account, a mobile number, an account with a space, an empty
		// nickname, and a valid form with no picture picked yet.
		String[][] arrForm = {{"", "nick", "accotips"}, {"13812345678", "nick", "accoerro"},
				{"wx id", "nick", "accoerro"}, {"wxid01", "", "nicktips"}, {"wxid01", "nick", "imagetips"}};
		for (String[] arrVal : arrForm) {
			((EditText) weixin.findViewById(R.id.edtwixiacco)).setText(arrVal[0]);
			((EditText) weixin.findViewById(R.id.edtwixinick)).setText(arrVal[1]);
			weixin.findViewById(R.id.btnadd).performClick();
			// Builds the resource name at run time; for example "accoerro" becomes
			// accoerro_activity_weixin, whose id is looked up by name.
			toast(d.app.getString(d.app.getResources().getIdentifier(arrVal[2] + "_activity_weixin", "string", d.app.getPackageName())));
		}
		// a picked item without a file path leaves no picture to add
		Gallery.strPath = null;
		// With a null path the gallery row holds null, and the file label shows the failed-file
		// text.
		weixin.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(d.app.getString(R.string.filecarsh_activity_weixin), text(weixin, R.id.txtfile));
		// The last form toast was already imagetips; clearing it means the wait below passes only
		// on a toast from this tap.
		ShadowToast.reset();
		weixin.findViewById(R.id.btnadd).performClick();
		toast(d.app.getString(R.string.imagetips_activity_weixin));
		addAccount("wxid01");
		// After a successful add, the file label shows the uploaded text.
		assertEquals(d.app.getString(R.string.fileupend_activity_weixin), text(weixin, R.id.txtfile));
		verify("wxid01");
		// The spinner is kept so it can be checked again after the deletions below.
		android.widget.Spinner spinAcco = (android.widget.Spinner) d.show("SCREEN").findViewById(R.id.seleacco);
		d.waitFor("account offered", () -> spinAcco.getCount() == 2);
		addAccount("wxid02");
		ListView list = (ListView) weixin.findViewById(R.id.wixiaccolistview);
		// the verified account stays, also on the screen tab and once the tab loads it again; the unverified one goes
		list.getAdapter().getView(0, null, list).findViewById(R.id.wixidelete).performClick();
		toast("删除失败，帐号已审核通过！");
		assertEquals(2, spinAcco.getCount());
		// Row 1 is the unverified wxid02, which is deleted.
		list.getAdapter().getView(1, null, list).findViewById(R.id.wixidelete).performClick();
		d.waitFor("deleted", () -> rows(weixin, R.id.wixiaccolistview) == 1);
		// Leaving the tab and coming back makes it load again; a count still at 1 shows the
		// deletion held on the server.
		d.show("HOME");
		d.show("WEIXIN");
		assertEquals(1, rows(weixin, R.id.wixiaccolistview));
	}

	@Test
	public void applyingUploadingAndSavingAVote() throws Exception {
		ScreenActivity screen = chooseWithAccount();
		// boss useprice 6.0 on a 40-cent vote task: 60% of it
		d.waitFor("task shown", () -> text(screen, R.id.price).startsWith("0.24"));
		vote(screen);
		TaskActivity task = d.tab("TASK");
		// The task title gains a vote count, here (1次) after one vote.
		d.waitFor("vote counted", () -> ((Map<?, ?>) ((ListView) task.findViewById(R.id.weixinlistview)).getAdapter().getItem(1))
				.get("title").equals("为社区书画展投票【投票,加价】(1次)"));
		// every verified account has voted on it: the task greys out
		assertEquals(Color.GRAY, ((Map<?, ?>) ((ListView) task.findViewById(R.id.weixinlistview)).getAdapter().getItem(1)).get("color"));
		// the same account cannot take the task again
		d.tapRight();
		// Applying again with the same account is refused with applytips5.
		toast(d.app.getString(R.string.applytips5_activity_screen));
	}

	@Test
	public void voteRecordsFeedbackAndWithdrawal() throws Exception {
		vote(chooseWithAccount());
		// Settles vote 1 on the server with succe 2 and type 2. The checks below find it as
		// failed, with one feedback entry.
		d.admin("{\"op\":\"vote\",\"voteid\":1,\"succe\":2,\"type\":2}");
		// A second vote, on task row 2, stays waiting, so the record list holds one failed vote
		// and one waiting vote.
		vote(chooseTask(2));
		WeixinActivity weixin = d.show("WEIXIN");
		weixin.findViewById(R.id.btnvote).performClick();
		d.tapRight();
		d.waitFor("votes", () -> rows(weixin, R.id.votelistview) == 2);
		ListView votes = (ListView) weixin.findViewById(R.id.votelistview);
		// The list order is not relied on. nFail is the index of vote 1, for example 0 when it
		// comes first, so 1 - nFail is the waiting vote.
		int nFail = ((Map<?, ?>) votes.getAdapter().getItem(0)).get("voteid").equals(1) ? 0 : 1;
		assertEquals(d.app.getString(R.string.typefail_activity_weixin), ((Map<?, ?>) votes.getAdapter().getItem(nFail)).get("status"));
		// the row of the waiting vote, reused for the failed one, deletes nothing when its mark is tapped
		android.view.View vwRow = votes.getAdapter().getView(1 - nFail, null, votes);
		votes.getAdapter().getView(nFail, vwRow, votes).findViewById(R.id.votedeal).performClick();
		// No service start was queued by the tap.
		assertEquals(null, org.robolectric.Shadows.shadowOf(d.app).peekNextStartedService());
		weixin.findViewById(R.id.btnback).performClick();
		d.tapRight();
		d.waitFor("feedback", () -> rows(weixin, R.id.backlistview) == 1);
		assertEquals("截图不清，无法识别", ((Map<?, ?>) ((ListView) weixin.findViewById(R.id.backlistview)).getAdapter().getItem(0)).get("type"));
		weixin.findViewById(R.id.btnuser).performClick();
		d.tapRight();
		// Earnings stay at zero because no vote succeeded, so the withdrawal below is refused for
		// falling under the minimum.
		d.waitFor("earnings", () -> text(weixin, R.id.edtallweixin).startsWith(" 0.000"));
		weixin.findViewById(R.id.btncash).performClick();
		toast("申请失败，当前剩余额度不足最低10.00元标准，无法提现！");
	}

	@Test
	public void screenSendsTheUserToFillInBankDetailsThenToAddAnAccount() throws Exception {
		// Starts logged out on the login tab and registers a new user under boss 100001.
		LoginActivity login = d.waitTab("LOGIN");
		login.findViewById(R.id.lbregister).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		int[] arrId = {R.id.txtregacco, R.id.txtregpswd, R.id.txtregnick, R.id.txtregmobile, R.id.txtregboss};
		String[] arrVal = {"123456", "pw123", "小王", "13900000000", "100001"};
		// Fills the register dialog pairwise from the two arrays, so their orders have to match.
		for (int i = 0; i < arrId.length; i++) {
			((EditText) dialog.getWindow().findViewById(arrId[i])).setText(arrVal[i]);
		}
		dialog.getWindow().findViewById(R.id.ok).performClick();
		toast(d.app.getString(R.string.regiret1_activity_login));
		d.login("123456", "pw123");
		// The new user has no bank details yet, so the right-hand tap on the task prompts to save
		// them and moves to the user tab.
		chooseTask(0);
		d.tapRight();
		toast(d.app.getString(R.string.tipsave_activity_screen));
		UserActivity user = d.waitTab("USER");
		d.waitFor("user", () -> text(user, R.id.account).equals("123456"));
		((EditText) user.findViewById(R.id.bankacco)).setText("6222000000000002");
		((EditText) user.findViewById(R.id.bankuser)).setText("王五");
		// Saves the bank account number and holder name entered above.
		d.tapRight();
		toast(d.app.getString(R.string.savesucc_activity_user));
		d.show("SCREEN");
		// With details saved, the same tap now asks for a WeChat account and opens the WeChat tab,
		// since the user has none.
		d.tapRight();
		toast(d.app.getString(R.string.addtips_activity_screen));
		d.waitTab("WEIXIN");
	}

	@Test
	public void aRunningApplicationOutlivesTheScreenUntilCancelled() throws Exception {
		apply(chooseWithAccount());
		// Keeps the old countdown view to check that it stops once its activity is destroyed.
		android.view.View secOld = d.tab("SCREEN").findViewById(R.id.secview);
		// the app closes and opens again: the screen comes back counting down for the same account
		d.main.pause().stop().destroy();
		// Samples the drawn countdown, waits 1.5 s and runs pending main-looper work; unchanged
		// text shows the destroyed screen's timer no longer ticks.
		String strLeft = drawn(secOld);
		Thread.sleep(1500);
		d.pump();
		assertEquals("the closed screen's countdown stopped", strLeft, drawn(secOld));
		// Opens a new main activity; it lands on the home tab.
		d.open();
		d.waitTab("HOME");
		TaskActivity task = d.show("TASK");
		task.findViewById(R.id.btnweixin).performClick();
		d.waitFor("wechat tasks", () -> rows(task, R.id.weixinlistview) == 3);
		ListView list = (ListView) task.findViewById(R.id.weixinlistview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.weixinlook).performClick();
		// Another task is refused with applytips while an application is still running.
		toast(d.app.getString(R.string.applytips_activity_task));
		list.getAdapter().getView(1, null, list).findViewById(R.id.weixinlook).performClick();
		// Row 1, the task already applied for, reopens the screen with its countdown and account
		// restored.
		ScreenActivity again = d.waitTab("SCREEN");
		d.waitFor("countdown", () -> again.findViewById(R.id.btncancel).isEnabled() && shown(again, R.id.secview));
		assertEquals("wxid01", ((android.widget.Spinner) again.findViewById(R.id.seleacco)).getSelectedItem());
		// Cancelling releases the slot, which shows as cancel going disabled; after that, applying
		// again is granted.
		again.findViewById(R.id.btncancel).performClick();
		d.waitFor("released", () -> !again.findViewById(R.id.btncancel).isEnabled());
		d.tapRight();
		d.waitFor("slot granted again", () -> again.findViewById(R.id.btncancel).isEnabled());
	}
}
