/*
 * Exercises SockThread and FileUpThread directly. A Handler on the main looper records each
 * message as "what:arg1" in lsReply, and waitFor polls that list while idling the looper so that
 * messages posted from worker threads get delivered. One test shows a login that failed because
 * the server was down getting through once the server is back on the same port. The other shows an
 * upload keeping its file after a refused piece and deleting it after a full upload to StubServer.
 */
package com.example.sock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.stub.StubServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The connection and the file upload as MainService drives them, against the stand-in server.
@RunWith(RobolectricTestRunner.class)
public class SockTest {
	private final List<String> lsReply = new ArrayList<String>();
	private final Handler hndServer = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			lsReply.add(msg.what + ":" + msg.arg1);
		}
	};

	private void waitFor(String strReply) throws Exception {
		// Gives up after 15 s, failing with every reply seen so far; each round idles the main
		// looper so messages posted by other threads reach handleMessage.
		long lEnd = System.currentTimeMillis() + 15000;
		while (!lsReply.contains(strReply)) {
			if (System.currentTimeMillis() > lEnd) {
				fail("no " + strReply + " in " + lsReply);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aLoginAfterAFailedConnectionConnects() throws Exception {
		StubServer server = new StubServer("stubs/seed.json");
		// Port 0 picks a free port; stopping at once leaves that port with no listener, so the
		// first login fails and reports 10008:0.
		server.start(0, 0, 0);
		int nPort = server.getPort();
		server.stop();
		SockThread sockThread = new SockThread();
		sockThread.userLogin(hndServer, "127.0.0.1", nPort, "100001", "boss123", "", new JSONArray());
		waitFor("10008:0");
		Thread.sleep(1000);
		// Restarts on the same port, so the second login reaches it, returns 1 and posts 2:1.
		server.start(nPort, 0, 0);
		try {
			assertEquals(1, sockThread.userLogin(hndServer, "127.0.0.1", nPort, "100001", "boss123", "", new JSONArray()));
			waitFor("2:1");
		} finally {
			// Logout and stop run even when an assertion fails, so no connection or port outlives
			// the test.
			sockThread.userLogout();
			server.stop();
		}
	}

	@Test
	public void anUploadKeepsItsFileUntilTheServerTakesItWhole() throws Exception {
		File fImage = File.createTempFile("wx_1_1001_wxid01_1", ".jpg");
		// 2000 zero bytes: only the file's size and presence matter, not its content.
		Files.write(fImage.toPath(), new byte[2000]);
		JSONObject jsnFile = new JSONObject().put("type", 1).put("taskid", 1)
				.put("filename", fImage.getName()).put("filepath", fImage.getPath());
		// a server that takes the start and refuses the first piece
		try (final ServerSocket ssRefuse = new ServerSocket(0)) {
			Thread thServer = new Thread(() -> {
				try (Socket client = ssRefuse.accept()) {
					BufferedReader inReader = new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK"));
					Writer outWriter = new OutputStreamWriter(client.getOutputStream(), "GBK");
					// Reads one line per reply, answering the start with rst 1 and the first piece
					// with rst 0, and then closes the socket.
					for (String strRst : new String[] {"1", "0"}) {
						inReader.readLine();
						outWriter.write("{\"rst\":" + strRst + "}\r\n");
						outWriter.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thServer.start();
			// run() executes on the test thread, so the upload is over before join; it reports
			// 20003:-4 and leaves the file in place.
			new FileUpThread("127.0.0.1", ssRefuse.getLocalPort(), 1001, hndServer, jsnFile).run();
			thServer.join();
		}
		waitFor("20003:-4");
		assertTrue(fImage.exists());
		// the stand-in server takes it whole: then the file goes
		StubServer server = new StubServer("stubs/seed.json");
		server.start(0, 0, 0);
		try {
			new FileUpThread("127.0.0.1", server.getFilePort(), 1001, hndServer, jsnFile).run();
			waitFor("20003:1");
			assertFalse(fImage.exists());
		} finally {
			server.stop();
		}
	}
}
