/*
 * Test harness that runs the whole app under Robolectric against a StubServer seeded from
 * stubs/seed.json. The constructor starts the server and writes its address and ports into the
 * shared preferences named after the package. pump is what makes the app move: it idles the main
 * looper and hands each started service intent to one MainService, created on first need. waitFor
 * repeats pump until a condition holds, and tab, show and login build on it. close must be called
 * after each test to destroy the service and stop the server.
 */
package com.example.pinglundi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.stub.StubServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

// Runs the app as its host does: the stand-in server on free ports, MainService's settings
// pointed at it, MainActivity started, and each service intent that a screen starts handed
// to the one MainService, as Android would.
public class AppDriver {
	public final StubServer server = new StubServer("stubs/seed.json");
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<MainActivity> main;
	public ServiceController<MainService> service;
	/**
	 * Incremented before each delivery, so every startCommand gets a distinct id starting at 1.
	 */
	private int nStartId = 0;

	public AppDriver() throws Exception {
		server.start(0, 0, 0);
		// The preferences are written after start so they hold the ports the server reports.
		// commit writes them synchronously, before MainActivity is built.
		app.getSharedPreferences(app.getPackageName(), 0).edit()
				.putString("SERVER_IP", "127.0.0.1")
				.putInt("SERVER_PORT", server.getPort())
				.putInt("FILE_PORT", server.getFilePort())
				.commit();
	}

	/** Starts MainActivity and waits out the splash. */
	public MainActivity open() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		pump();
		// Moves the main looper's clock three seconds ahead so delayed splash work runs. The pumps
		// before and after deliver what that work sends.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		pump();
		return main.get();
	}

	/** Delivers queued broadcasts and started services until nothing is left. */
	public void pump() {
		// Capped at 50 rounds, so services that keep starting one another cannot loop forever.
		// Each round idles the looper first, so broadcasts from the previous command are delivered
		// before the next intent is taken.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (service == null) {
				// Built once and reused, so every intent reaches the same service instance.
				service = Robolectric.buildService(MainService.class).create();
			}
			service.withIntent(intent).startCommand(0, ++nStartId);
		}
	}

	/** Pumps, with the server's answers travelling, until the condition holds. */
	public void waitFor(String strWhat, Callable<Boolean> cond) {
		// The deadline is 15 seconds of real time. The 20 ms sleeps give the server's replies, on
		// other threads, time to arrive.
		long lEnd = System.currentTimeMillis() + 15000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > lEnd) {
					fail("timed out waiting for " + strWhat);
				}
				Thread.sleep(20);
				pump();
			}
		} catch (Exception e) {
			// fail throws an AssertionError, which is an Error and not an Exception, so a timeout
			// passes through unwrapped. Exceptions thrown by cond are wrapped.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T tab(String strName) {
		// Tabs are looked up by the id "android.intent.action." + name + "_BROADCAST", and null
		// comes back while the tab does not exist yet. The cast is unchecked, so a wrong T shows
		// up as ClassCastException at the caller.
		return (T) main.get().getLocalActivityManager().getActivity("android.intent.action." + strName + "_BROADCAST");
	}

	public <T extends Activity> T waitTab(final String strName) {
		waitFor("tab " + strName, new Callable<Boolean>() {
			public Boolean call() {
				// The tab must both exist and be the current one.
				return tab(strName) != null && main.get().getLocalActivityManager().getCurrentActivity() == tab(strName);
			}
		});
		return tab(strName);
	}

	/** Logs in on the login tab as a user does and waits for the home tab. */
	public HomeActivity login(String strAccount, String strPassword) {
		LoginActivity login = waitTab("LOGIN");
		((EditText) login.findViewById(R.id.txtaccount)).setText(strAccount);
		((EditText) login.findViewById(R.id.txtpassword)).setText(strPassword);
		login.findViewById(R.id.btnlogin).performClick();
		return waitTab("HOME");
	}

	/** Sends the header's right button, as the user taps it. */
	public void tapRight() {
		main.get().findViewById(R.id.btnheadright).performClick();
		pump();
	}

	/** Switches tabs the way the app's own screens ask MainActivity to. */
	public <T extends Activity> T show(String strName) {
		// Sends the same MSG_SELEVIEW soft broadcast with a TABNAME, built like the ids that tab
		// looks up.
		Intent intent = new Intent(BroadcastMsg.JW_ACTION_SOFT);
		intent.putExtra(BroadcastMsg.JW_MSG_NAME, BroadcastMsg.MSG_SELEVIEW);
		intent.putExtra("TABNAME", "android.intent.action." + strName + "_BROADCAST");
		app.sendBroadcast(intent);
		return waitTab(strName);
	}

	public String admin(String strLine) throws Exception {
		String strReply = server.admin(strLine);
		// Every reply is JSON with an rst field, and any value other than 1 fails the test.
		if (new JSONObject(strReply).getInt("rst") != 1) {
			fail("admin refused " + strLine + ": " + strReply);
		}
		return strReply;
	}

	public static int rows(Activity activity, int nListId) {
		return ((ListView) activity.findViewById(nListId)).getAdapter().getCount();
	}

	public static String text(Activity activity, int nId) {
		return ((TextView) activity.findViewById(nId)).getText().toString();
	}

	public static boolean shown(Activity activity, int nId) {
		return activity.findViewById(nId).getVisibility() == View.VISIBLE;
	}

	public void close() {
		// The service stays null if no screen ever started it.
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}
}
