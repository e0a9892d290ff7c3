/*
 * End-to-end tests that drive the screens through AppDriver as a user would: typing into views,
 * clicking buttons, switching tabs by broadcast, and changing the StubServer's data with admin
 * lines. After each action they wait with waitFor for lists, texts or toasts to change. Each test
 * gets a fresh driver, opened in setUp and closed in tearDown, so neither server nor service
 * carries over between tests. The toast, openTask and comment helpers wrap the waits the tests
 * repeat.
 */
package com.example.pinglundi;

import static com.example.pinglundi.AppDriver.rows;
import static com.example.pinglundi.AppDriver.shown;
import static com.example.pinglundi.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The app's screens driven as a user drives them, against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private AppDriver d;

	@Before
	public void setUp() throws Exception {
		d = new AppDriver();
		d.open();
	}

	@After
	public void tearDown() {
		d.close();
	}

	private String toast(final int nId) {
		d.waitFor("toast " + d.app.getString(nId), new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared. Callers reset ShadowToast before an action
				// whose toast may repeat, or an earlier identical toast would end the wait at
				// once.
				return d.app.getString(nId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void everyTabOpensWithItsViews() {
		// Once open has returned, the splash layout is hidden.
		assertFalse(shown(d.main.get(), R.id.loadlayout));
		assertNotNull(d.waitTab("LOGIN"));
		for (String strName : new String[] {"HOME", "TASK", "COMM", "WEIXIN", "USER", "BANK", "CONF",
				"WRITE", "WEB", "REBATE", "PSWD", "SCREEN"}) {
			assertNotNull(strName, d.show(strName));
		}
		// The header title follows the last tab shown, here SCREEN.
		assertEquals(d.app.getString(R.string.title_activity_screen), text(d.main.get(), R.id.txttitle));
		// every screen takes only the app's own broadcasts (the manifest's boot receiver takes the system's)
		for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : org.robolectric.Shadows.shadowOf(d.app).getRegisteredReceivers()) {
			if (!(wrapper.broadcastReceiver instanceof BootReceiver)) {
				// Masking the flags checks that every receiver registered at run time, except
				// BootReceiver, carries the RECEIVER_NOT_EXPORTED bit.
				assertEquals(wrapper.broadcastReceiver.getClass().getName(), android.content.Context.RECEIVER_NOT_EXPORTED,
						wrapper.flags & android.content.Context.RECEIVER_NOT_EXPORTED);
			}
		}
	}

	@Test
	public void loginOpensHomeWithTheUsersName() {
		HomeActivity home = d.login("100001", "boss123");
		d.waitFor("nickname", () -> text(home, R.id.txtwelcome).startsWith("老板 "));
		// A successful login stores the account in preferences under LOGIN_ACCOUNT.
		assertEquals("100001", d.app.getSharedPreferences(d.app.getPackageName(), 0).getString("LOGIN_ACCOUNT", ""));
	}

	@Test
	public void failedLoginDoesNotBlockTheNextTry() {
		LoginActivity login = d.waitTab("LOGIN");
		((EditText) login.findViewById(R.id.txtaccount)).setText("100001");
		((EditText) login.findViewById(R.id.txtpassword)).setText("wrong");
		login.findViewById(R.id.btnlogin).performClick();
		toast(R.string.login2_activity_login);
		// The login button is enabled again after a refused login, which lets the second try below
		// go through.
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
		assertNotNull(d.login("100001", "boss123"));
	}

	@Test
	public void registrationFormRulesThenRegisterAndLogIn() {
		LoginActivity login = d.waitTab("LOGIN");
		// Each row holds the five field values in arrId order, then the prefix of the expected
		// toast's string name. For example, regitips1 becomes R.string.regitips1_activity_login.
		// Only the last row is a valid registration.
		String[][] arrForm = {
			{"12345", "pw", "nick", "13900000000", "100001", "regitips1"},
			{"12345a", "pw", "nick", "13900000000", "100001", "regitips2"},
			{"777712", "pw", "nick", "13900000000", "100001", "regitips3"},
			{"123456", "", "nick", "13900000000", "100001", "regitips4"},
			{"123456", "pw", "", "13900000000", "100001", "regitips5"},
			{"123456", "pw", "nick", "139", "100001", "regitips7"},
			{"123456", "pw", "nick", "13900000000", "", "regitips6"},
			{"100001", "pw", "nick", "13900000000", "100001", "regiret2"},
			{"123456", "pw", "nick", "13900000000", "999999", "regiret3"},
			{"123456", "pw123", "小王", "13900000000", "100001", "regiret1"}};
		for (String[] arrVal : arrForm) {
			// The dialog is opened anew for each row and dismissed after its toast.
			login.findViewById(R.id.lbregister).performClick();
			android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			int[] arrId = {R.id.txtregacco, R.id.txtregpswd, R.id.txtregnick, R.id.txtregmobile, R.id.txtregboss};
			for (int i = 0; i < arrId.length; i++) {
				((EditText) dialog.getWindow().findViewById(arrId[i])).setText(arrVal[i]);
			}
			ShadowToast.reset();
			dialog.getWindow().findViewById(R.id.ok).performClick();
			toast(d.app.getResources().getIdentifier(arrVal[5] + "_activity_login", "string", d.app.getPackageName()));
			dialog.dismiss();
		}
		// After the successful row, the account box holds the new account and the register link is
		// hidden.
		assertEquals("123456", text(login, R.id.txtaccount));
		assertFalse(shown(login, R.id.lbregister));
		HomeActivity home = d.login("123456", "pw123");
		d.waitFor("nickname", () -> text(home, R.id.txtwelcome).startsWith("小王 "));
	}

	@Test
	public void taskListsAreSortedAndTaggedByPrice() throws Exception {
		d.login("100001", "boss123");
		TaskActivity task = d.show("TASK");
		d.waitFor("tasks", () -> rows(task, R.id.tasklistview) == 4);
		ListView list = (ListView) task.findViewById(R.id.tasklistview);
		// useprice 6.0: above 11 is raised, below 8.0 is low
		String[] arrTitle = {"新款保温杯使用体验[加价]", "旅行背包容量点评", "社区面包店口味点评", "家用台灯亮度评价[低价]"};
		for (int i = 0; i < arrTitle.length; i++) {
			assertEquals(arrTitle[i], ((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("title"));
		}
		d.waitFor("wechat tasks", () -> rows(task, R.id.weixinlistview) == 3);
		// a WeChat task whose slots are all taken leaves the list
		d.admin("{\"op\":\"wixi\",\"taskid\":2,\"userid\":9002,\"title\":\"分享农场开放日活动\",\"price\":120,"
				+ "\"size\":5,\"apply\":5,\"tasktype\":2,\"acco\":\"a\",\"addr\":\"b\",\"send\":\"c\",\"descr\":\"d\",\"url\":\"\"}");
		d.waitFor("full task gone", () -> rows(task, R.id.weixinlistview) == 2);
	}

	/** Opens a comment task from the task list by its arrow, as the user does. */
	private WriteActivity openTask(int nTaskId) {
		TaskActivity task = d.show("TASK");
		d.waitFor("tasks", () -> rows(task, R.id.tasklistview) > 0);
		ListView list = (ListView) task.findViewById(R.id.tasklistview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Both sides are compared as boxed Integers. If no row matches, nothing is clicked,
			// and the returned tab is whatever WRITE already was.
			if (((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("taskid").equals(nTaskId)) {
				// getView with a null convertView builds a new row, whose arrow carries the
				// adapter's click listener.
				list.getAdapter().getView(i, null, list).findViewById(R.id.tasklook).performClick();
				break;
			}
		}
		d.pump();
		return d.tab("WRITE");
	}

	private void comment(WriteActivity write, String strText, int nToast) {
		// Waiting for the title ensures nTaskId is set before the submit sends it.
		d.waitFor("task shown", () -> text(write, R.id.tasktitle).length() > 0);
		((EditText) write.findViewById(R.id.commedt)).setText(strText);
		ShadowToast.reset();
		write.findViewById(R.id.commbtn).performClick();
		toast(nToast);
	}

	@Test
	public void writingCommentsTakesTheTasksSlots() {
		d.login("100001", "boss123");
		WriteActivity write = openTask(4);
		assertEquals(write, d.main.get().getLocalActivityManager().getCurrentActivity());
		d.waitFor("title", () -> text(write, R.id.tasktitle).equals("旅行背包容量点评"));
		comment(write, "背包很能装，三天的衣服都放得下。", R.string.tipsave_activity_write);
		d.waitFor("my comment", () -> rows(write, R.id.writelistview) == 1);
		assertEquals(d.app.getString(R.string.statuswait_activity_write),
				((java.util.Map<?, ?>) ((ListView) write.findViewById(R.id.writelistview)).getAdapter().getItem(0)).get("commstatus"));
		// The same text a second time is answered with save4, and an empty text with save3.
		comment(write, "背包很能装，三天的衣服都放得下。", R.string.save4_activity_write);
		comment(write, "", R.string.save3_activity_write);
		comment(write, "侧袋能放水杯，背着不累。", R.string.tipsave_activity_write);
		// the last slot is gone: the task leaves the list and takes no more comments
		TaskActivity task = d.tab("TASK");
		d.waitFor("task 4 gone", () -> rows(task, R.id.tasklistview) == 3);
		// With the task's slots used up, a further comment is answered with save2.
		comment(write, "拉链顺滑。", R.string.save2_activity_write);
	}

	@Test
	public void commentTabListsDeletesAndShowsRejections() throws Exception {
		d.login("100001", "boss123");
		WriteActivity write = openTask(3);
		comment(write, "台灯三档亮度，夜里看书正好。", R.string.tipsave_activity_write);
		comment(write, "灯光柔和不刺眼。", R.string.tipsave_activity_write);
		// Marking comment 1 with succe 2 makes it show the rejected status at row 0.
		d.admin("{\"op\":\"comm\",\"commid\":1,\"succe\":2,\"type\":1}");
		CommActivity comm = d.show("COMM");
		d.tapRight();
		d.waitFor("comments", () -> rows(comm, R.id.commlistview) == 2);
		ListView list = (ListView) comm.findViewById(R.id.commlistview);
		assertEquals(d.app.getString(R.string.typefail_activity_comm), ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("status"));
		// The delete arrow on row 1 removes that comment, leaving one row.
		list.getAdapter().getView(1, null, list).findViewById(R.id.commdeal).performClick();
		d.waitFor("deleted", () -> rows(comm, R.id.commlistview) == 1);
		d.tapRight();
		// Another right tap straight after is answered with the query_tips toast.
		toast(R.string.query_tips);
		// Switches to the rejections list before querying again.
		comm.findViewById(R.id.btnback).performClick();
		d.tapRight();
		d.waitFor("rejections", () -> rows(comm, R.id.backlistview) == 1);
		ListView back = (ListView) comm.findViewById(R.id.backlistview);
		assertEquals("灌水通用评论、与主题不相符", ((java.util.Map<?, ?>) back.getAdapter().getItem(0)).get("type"));
	}

	@Test
	public void userTabSavesTheFourFields() {
		HomeActivity home = d.login("100001", "boss123");
		UserActivity user = d.show("USER");
		d.waitFor("user", () -> text(user, R.id.account).equals("100001"));
		assertEquals("6222000000000001", text(user, R.id.bankacco));
		((EditText) user.findViewById(R.id.nickname)).setText("");
		d.tapRight();
		toast(R.string.tipsnickname_activity_user);
		((EditText) user.findViewById(R.id.nickname)).setText("大老板");
		((EditText) user.findViewById(R.id.bankuser)).setText("李四");
		d.tapRight();
		toast(R.string.savesucc_activity_user);
		assertEquals("李四", text(user, R.id.bankuser));
		// The home tab's greeting follows the saved nickname.
		d.waitFor("home greets the new name", () -> text(home, R.id.txtwelcome).startsWith("大老板 "));
	}

	@Test
	public void passwordTabChecksThenChanges() {
		d.login("100001", "boss123");
		PswdActivity pswd = d.show("PSWD");
		int[] arrId = {R.id.oldpswd, R.id.newpswd, R.id.chkpswd};
		// Each row holds the old, new and confirm passwords, then the prefix of the expected
		// toast. After the succ row the password is new1, so the last row, still giving boss123 as
		// old, is refused.
		String[][] arrForm = {{"", "new1", "new1", "tipsold"}, {"boss123", "", "", "tipsnew"},
				{"boss123", "new1", "new2", "tipschk"}, {"wrong", "new1", "new1", "fail"},
				{"boss123", "new1", "new1", "succ"}, {"boss123", "new2", "new2", "fail"}};
		for (String[] arrVal : arrForm) {
			for (int i = 0; i < 3; i++) {
				((EditText) pswd.findViewById(arrId[i])).setText(arrVal[i]);
			}
			ShadowToast.reset();
			d.tapRight();
			toast(d.app.getResources().getIdentifier(arrVal[3] + "_activity_pswd", "string", d.app.getPackageName()));
		}
	}

	@Test
	public void bankTabListsWithdrawalsAndPenalties() throws Exception {
		d.login("100001", "boss123");
		// The withdrawal of 25.5 is listed as "25.50", and a penalty of type 1 is shown with the
		// typecomm text.
		d.admin("{\"op\":\"exch\",\"userid\":1001,\"point\":25.5}");
		d.admin("{\"op\":\"pena\",\"userid\":1001,\"point\":3,\"type\":1,\"memo\":\"复制他人评论\"}");
		BankActivity bank = d.show("BANK");
		// the start of the range is picked in the date dialog
		bank.findViewById(R.id.exchbegdate).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.DatePicker) dialog.getWindow().findViewById(R.id.dpicker)).updateDate(2026, 0, 2);
		((android.widget.TimePicker) dialog.getWindow().findViewById(R.id.tpicker)).setCurrentHour(8);
		((android.widget.TimePicker) dialog.getWindow().findViewById(R.id.tpicker)).setCurrentMinute(30);
		dialog.getWindow().findViewById(R.id.ok).performClick();
		assertEquals("2026-01-02 08:30:00", text(bank, R.id.exchbegdate));
		d.tapRight();
		d.waitFor("withdrawals", () -> rows(bank, R.id.exchlistview) == 1);
		assertEquals("25.50", ((java.util.Map<?, ?>) ((ListView) bank.findViewById(R.id.exchlistview)).getAdapter().getItem(0)).get("exchpoint"));
		bank.findViewById(R.id.btnpena).performClick();
		assertTrue(shown(bank, R.id.laypena));
		d.tapRight();
		d.waitFor("penalties", () -> rows(bank, R.id.penalistview) == 1);
		java.util.Map<?, ?> row = (java.util.Map<?, ?>) ((ListView) bank.findViewById(R.id.penalistview)).getAdapter().getItem(0);
		assertEquals(d.app.getString(R.string.typecomm_activity_bank), row.get("penatype"));
		assertEquals("复制他人评论", row.get("penamemo"));
		// A further query after both lists have loaded brings the query_tips toast.
		d.tapRight();
		toast(R.string.query_tips);
	}

	@Test
	public void rebateTabShowsTotalsAndDetails() throws Exception {
		d.login("100001", "boss123");
		// The two rebates, 1.5 and 2, total 3.50. Only the first is unused, so the usable amount
		// is 1.50.
		d.admin("{\"op\":\"rebate\",\"account\":\"100001\",\"acco\":\"123456\",\"point\":1.5,\"memo\":\"下级评论分红\"}");
		d.admin("{\"op\":\"rebate\",\"account\":\"100001\",\"acco\":\"123457\",\"point\":2,\"memo\":\"下级投票分红\",\"used\":true}");
		RebateActivity rebate = d.show("REBATE");
		d.tapRight();
		d.waitFor("details", () -> rows(rebate, R.id.detaillistview) == 2);
		assertEquals("3.50", text(rebate, R.id.edtallrebate));
		assertEquals("1.50", text(rebate, R.id.edtuserebate));
		assertFalse(shown(rebate, R.id.detailwaittips));
	}

	@Test
	public void webTabOpensTheChosenTasksPage() {
		d.login("100001", "boss123");
		openTask(1);
		d.waitTab("WRITE");
		// On the write tab, the right button switches to the web tab, which loads the chosen
		// task's page.
		d.tapRight();
		WebActivity web = d.waitTab("WEB");
		android.webkit.WebView webView = (android.webkit.WebView) web.findViewById(R.id.taskweb);
		d.waitFor("page", () -> "http://www.portal.example/task/1".equals(org.robolectric.Shadows.shadowOf(webView).getLastLoadedUrl()));
	}

	@Test
	public void newTasksAreAnnouncedAsTheSettingsSay() throws Exception {
		d.login("100001", "boss123");
		TaskActivity task = d.show("TASK");
		d.waitFor("tasks", () -> rows(task, R.id.tasklistview) == 4);
		org.robolectric.shadows.ShadowNotificationManager nm = org.robolectric.Shadows.shadowOf(
				(android.app.NotificationManager) d.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
		d.admin("{\"op\":\"task\",\"userid\":9003,\"title\":\"新开张的书店\",\"price\":10,\"size\":3,\"descr\":\"说说书店的环境\",\"url\":\"\"}");
		d.waitFor("new task", () -> rows(task, R.id.tasklistview) == 5);
		// The first new task posts one notification and starts the vibrator.
		assertEquals(1, nm.getAllNotifications().size());
		assertTrue(org.robolectric.Shadows.shadowOf((android.os.Vibrator) d.app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
		// status-bar tips switched off in the settings tab: the next new task shows no notification
		ConfActivity conf = d.show("CONF");
		// Clicking checkstatus turns status-bar tips off, so the second new task leaves the
		// notification count at 1.
		conf.findViewById(R.id.checkstatus).performClick();
		d.admin("{\"op\":\"task\",\"userid\":9003,\"title\":\"街角咖啡\",\"price\":10,\"size\":3,\"descr\":\"说说咖啡\",\"url\":\"\"}");
		d.waitFor("second new task", () -> rows(task, R.id.tasklistview) == 6);
		assertEquals(1, nm.getAllNotifications().size());
	}

	@Test
	public void blacklistedOwnersTasksDoNotOpen() throws Exception {
		d.login("100001", "boss123");
		d.admin("{\"op\":\"black\",\"kind\":\"task\",\"userid\":1001,\"taskid\":1}");
		// Push delivery is asynchronous, so opening task 2 is retried inside waitFor until the
		// blacklist toast appears.
		d.waitFor("push stored", () -> {
			openTask(2);
			return d.app.getString(R.string.blacktask_activity_task).equals(ShadowToast.getTextOfLatestToast());
		});
		// A blocked task leaves the TASK tab current.
		assertEquals(d.tab("TASK"), d.main.get().getLocalActivityManager().getCurrentActivity());
		// Task 3 still opens and becomes the current tab.
		assertEquals(openTask(3), d.main.get().getLocalActivityManager().getCurrentActivity());
		d.admin("{\"op\":\"black\",\"kind\":\"wixi\",\"userid\":1001,\"taskid\":2}");
		d.waitFor("push stored", () -> {
			TaskActivity task = d.show("TASK");
			// Each retry switches to the WeChat list and taps the arrow on its first row.
			task.findViewById(R.id.btnweixin).performClick();
			ListView list = (ListView) task.findViewById(R.id.weixinlistview);
			if (list.getAdapter().isEmpty()) {
				return false;
			}
			list.getAdapter().getView(0, null, list).findViewById(R.id.weixinlook).performClick();
			return d.app.getString(R.string.blackweixin_activity_task).equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(d.tab("TASK"), d.main.get().getLocalActivityManager().getCurrentActivity());
	}

	@Test
	public void exitFromTheMenuStopsTheService() {
		d.login("100001", "boss123");
		d.main.get().findViewById(R.id.btnheadleft).performClick();
		android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(d.app).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.menulistview);
		assertEquals(10, list.getAdapter().getCount());
		// The tenth and last menu item requests a stop of MainService and finishes MainActivity.
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		assertEquals(MainService.class.getName(), org.robolectric.Shadows.shadowOf(d.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(d.main.get().isFinishing());
	}

	@Test
	public void anUnreachableServerDoesNotBlockTheNextTry() throws Exception {
		LoginActivity login = d.waitTab("LOGIN");
		// The port is kept so a new server can listen on the one the preferences already point to.
		int nPort = d.server.getPort();
		d.server.stop();
		((EditText) login.findViewById(R.id.txtaccount)).setText("100001");
		((EditText) login.findViewById(R.id.txtpassword)).setText("boss123");
		login.findViewById(R.id.btnlogin).performClick();
		// With the server stopped, the login is answered with the sockerr toast.
		toast(R.string.sockerr_activity_login);
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
		com.example.stub.StubServer server = new com.example.stub.StubServer("stubs/seed.json");
		server.start(nPort, 0, 0);
		try {
			assertNotNull(d.login("100001", "boss123"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aBootLogsInWithTheSavedAccountWhenSetTo() {
		d.login("100001", "boss123");
		ConfActivity conf = d.show("CONF");
		// After this first click, a boot starts no service. After the second click, a boot does
		// start one, and the reopened app reaches HOME without a login.
		conf.findViewById(R.id.checkauto).performClick();
		// The activity and the service are torn down, and service is set to null, so the boot is
		// tested from scratch.
		d.main.pause().stop().destroy();
		d.service.destroy();
		d.service = null;
		new BootReceiver().onReceive(d.app, new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
		assertEquals(null, org.robolectric.Shadows.shadowOf(d.app).peekNextStartedService());
		conf.findViewById(R.id.checkauto).performClick();
		new BootReceiver().onReceive(d.app, new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
		// the app, opened after the boot, comes to the home tab without the user logging in
		d.open();
		d.waitTab("HOME");
	}

	@Test
	public void theBackKeyWalksUpTheTabs() {
		d.login("100001", "boss123");
		WriteActivity write = openTask(2);
		// The event is null because onKeyDown looks only at keyCode.
		write.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		TaskActivity task = d.waitTab("TASK");
		// Back on a focused list: its key-down and key-up make one back message
		task.findViewById(R.id.btnweixin).performClick();
		d.pump();
		// Clearing earlier broadcasts means only the back messages from this loop are counted.
		org.robolectric.Shadows.shadowOf(d.app).clearBroadcastIntents();
		for (int[] arrList : new int[][] {{R.id.btnweixin, R.id.weixinlistview}, {R.id.btntask, R.id.tasklistview}}) {
			task.findViewById(arrList[0]).performClick();
			android.view.View list = task.findViewById(arrList[1]);
			assertTrue(list.requestFocusFromTouch());
			list.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
			list.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		}
		int nBack = 0;
		for (android.content.Intent intent : org.robolectric.Shadows.shadowOf(d.app).getBroadcastIntents()) {
			nBack += (BroadcastMsg.MSG_CODEBACK == intent.getIntExtra(BroadcastMsg.JW_MSG_NAME, 0)) ? 1 : 0;
		}
		// Two lists, each sent a key-down and a key-up, must give one back message each, two in
		// total.
		assertEquals(2, nBack);
		// The earlier back from TASK carries on to HOME.
		d.waitTab("HOME");
	}
}
