// Stand-in for the app's own server (not the real one): a small in-memory server that speaks the
// app's line protocol (GBK JSON lines ending "\r\n") on a main port (SockThread) and a file port
// (FileUpThread), plus an admin port (UTF-8 JSON lines) through which an operator or a test changes
// the state: tasks, verdicts, blacklists, earnings. State starts from a seed file and lives in memory.
package com.example.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static final Charset GBK = Charset.forName("GBK");
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	// commands whose answer carries an array in "val"
	private static final Set<Integer> ARRAY_CMDS = Set.of(4, 9, 10, 11, 15, 21, 23, 24, 25, 38, 41, 42, 51, 52);

	// typed fields of a comment task and of a WeChat task
	private static final String[] TASK_INT = {"userid", "size"};
	private static final String[] TASK_DBL = {"price"};
	private static final String[] TASK_STR = {"title", "descr", "url"};
	private static final String[] WIXI_INT = {"userid", "price", "size", "apply", "tasktype"};
	private static final String[] WIXI_DBL = {};
	private static final String[] WIXI_STR = {"title", "acco", "addr", "send", "descr", "url"};

	private static class User {
		int id, able = 1;
		String account, pswd, nickname, mobile, bankacco = "", bankuser = "", boss = "";
		double useprice = 4.0;
		long regdate = now();
	}

	private static class Comm {
		int userid, taskid, commid, succe, type;
		String content;
		long newdate, typedate;
	}

	private static class Vote {
		int userid, taskid, voteid, price, succe, type;
		String wixiacco;
		long newdate;
	}

	private static class Acco {
		int userid, verify;
		String wixiacco, wixinick;
	}

	// a withdrawal, a penalty or a rebate (userid: the user it belongs to; for a rebate, the boss)
	private static class Money {
		final int userid;
		final long date;
		final double point;
		int type;
		String memo = "", acco = "";
		boolean used;

		Money(int userid, long date, double point) {
			this.userid = userid;
			this.date = date;
			this.point = point;
		}
	}

	private static class Upload {
		int uid, type, taskid;
		String name;
		long size;
		boolean used;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private record Push(int target, int cmd, JSONObject val) { // target 0: every logged-in session
	}

	private static class Session {
		final Socket sock;
		final Writer out;
		volatile int userid;

		Session(Socket sock) throws IOException {
			this.sock = sock;
			this.out = new OutputStreamWriter(sock.getOutputStream(), GBK);
		}

		synchronized void send(String line) {
			try {
				out.write(line + "\r\n");
				out.flush();
			} catch (IOException e) {
				closeQuietly(sock);
			}
		}
	}

	// ---- state (guarded by this) ----
	private int minver;
	private String url;
	private int weixinmin;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> tasks = new TreeMap<>();
	private final Map<Integer, JSONObject> wixis = new TreeMap<>();
	private final List<Comm> comms = new ArrayList<>();
	private final List<Vote> votes = new ArrayList<>();
	private final Map<String, Acco> accos = new LinkedHashMap<>();
	private final List<Money> exchs = new ArrayList<>();
	private final List<Money> penas = new ArrayList<>();
	private final List<Money> rebates = new ArrayList<>();
	private final List<Money> wixiExchs = new ArrayList<>();
	private final List<Upload> uploads = new ArrayList<>();
	private final Set<String> applies = new HashSet<>(); // "userid|taskid|wixiacco" of running applications
	private final List<Push> pending = new ArrayList<>();
	private int nextUserId = 1001, nextTaskId = 1, nextWixiId = 1, nextCommId = 1, nextVoteId = 1;

	// ---- network ----
	private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int port, filePort, adminPort;

	public StubServer(String seedPath) {
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
			minver = seed.optInt("minver", 37);
			url = seed.optString("url", "");
			weixinmin = seed.optInt("weixinmin", 1000);
			JSONArray arr = seed.optJSONArray("users");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				User u = new User();
				u.id = o.optInt("userid", nextUserId);
				nextUserId = Math.max(nextUserId, u.id + 1);
				u.account = o.getString("account");
				u.pswd = md5(o.getString("password"));
				u.nickname = o.optString("nickname", "");
				u.mobile = o.optString("mobile", "");
				u.bankacco = o.optString("bankacco", "");
				u.bankuser = o.optString("bankuser", "");
				u.boss = o.optString("boss", "");
				u.useprice = o.optDouble("useprice", 4.0);
				u.able = o.optInt("able", 1);
				u.regdate = o.has("regdate") ? parseDate(o.getString("regdate"), false) : now();
				users.put(u.id, u);
			}
			arr = seed.optJSONArray("tasks");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				putTask(tasks, arr.getJSONObject(i), true);
			}
			arr = seed.optJSONArray("wixis");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				putTask(wixis, arr.getJSONObject(i), false);
			}
			pending.clear();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad seed " + seedPath + ": " + e.getMessage(), e);
		}
	}

	public void start(int port, int filePort, int adminPort) throws IOException {
		this.port = listen(port, this::serveMain);
		this.filePort = listen(filePort, this::serveFile);
		this.adminPort = listen(adminPort, this::serveAdmin);
	}

	public int getPort() { return port; }
	public int getFilePort() { return filePort; }
	public int getAdminPort() { return adminPort; }

	public void stop() {
		for (ServerSocket ss : servers) {
			try {
				ss.close();
			} catch (IOException e) { // closing anyway
			}
		}
		servers.clear();
		for (Socket c : clients) {
			closeQuietly(c);
		}
		clients.clear();
	}

	public static void main(String[] args) throws Exception {
		String seed = args.length > 0 ? args[0] : "stubs/seed.json";
		int p = args.length > 1 ? Integer.parseInt(args[1]) : 8861;
		int f = args.length > 2 ? Integer.parseInt(args[2]) : 8862;
		int a = args.length > 3 ? Integer.parseInt(args[3]) : 8863;
		StubServer server = new StubServer(seed);
		server.start(p, f, a);
		System.out.println("StubServer (stand-in, not the real server) on 127.0.0.1: main port " + server.getPort()
				+ ", file port " + server.getFilePort() + ", admin port " + server.getAdminPort());
		Thread.currentThread().join();
	}

	// ---- sockets ----

	private int listen(int port, Consumer<Socket> handler) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(ss);
		daemon(() -> {
			try {
				while (!ss.isClosed()) {
					Socket c = ss.accept();
					clients.add(c);
					daemon(() -> {
						try {
							handler.accept(c);
						} finally {
							clients.remove(c);
							closeQuietly(c);
						}
					});
				}
			} catch (IOException e) { // server socket closed
			}
		});
		return ss.getLocalPort();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stub");
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) { // nothing to do
		}
	}

	private void serveMain(Socket s) {
		Session ss = null;
		try {
			ss = new Session(s);
			sessions.add(ss);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), GBK));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				synchronized (this) {
					try {
						ss.send(handle(ss, new JSONObject(line)).toString());
					} catch (JSONException | RuntimeException e) {
						pending.clear(); // not a JSON object (or a fault here): no answer
						System.err.println("StubServer: no answer to " + line + ": " + e);
					}
					flushPushes();
				}
			}
		} catch (IOException e) { // connection gone
		} finally {
			if (ss != null) {
				sessions.remove(ss);
			}
		}
	}

	private void serveFile(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), GBK));
			Writer out = new OutputStreamWriter(s.getOutputStream(), GBK);
			Upload up = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				boolean ok = false;
				try {
					JSONObject req = new JSONObject(line);
					JSONObject v = valOf(req);
					int cmd = req.optInt("cmd");
					if (cmd == 1) {
						up = new Upload();
						up.uid = req.optInt("uid");
						up.type = v.optInt("fltype");
						up.name = v.optString("flname", "");
						up.size = v.optLong("flsize");
						up.taskid = v.optInt("taskid");
						synchronized (this) {
							ok = users.containsKey(up.uid);
						}
						ok = ok && (up.type == 1 || up.type == 2) && up.size > 0 && !up.name.isEmpty();
						if (!ok) {
							up = null;
						}
					} else if (cmd == 2 && up != null) {
						byte[] b = Base64.getMimeDecoder().decode(v.optString("dataval", ""));
						int len = v.optInt("datalen", -1);
						if (len >= 0 && len <= b.length && v.optLong("datapos", -1) == up.data.size()
								&& up.data.size() + len <= up.size) {
							up.data.write(b, 0, len);
							ok = true;
						}
					} else if (cmd == 3 && up != null) {
						ok = up.data.size() == up.size;
						if (ok) {
							synchronized (this) {
								uploads.add(up);
							}
						}
						up = null;
					}
				} catch (JSONException | IllegalArgumentException e) {
					ok = false;
				}
				out.write("{\"rst\":" + (ok ? 1 : 0) + "}\r\n");
				out.flush();
			}
		} catch (IOException e) { // connection gone
		}
	}

	private void serveAdmin(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					out.write(admin(line) + "\r\n");
					out.flush();
				}
			}
		} catch (IOException e) { // connection gone
		}
	}

	private void push(int target, int cmd, JSONObject val) throws JSONException {
		pending.add(new Push(target, cmd, new JSONObject(val.toString())));
	}

	// sends the pushes queued by the last change; called with the lock held, so pushes keep the order of changes
	private void flushPushes() {
		for (Push p : pending) {
			for (Session ss : sessions) {
				int uid = ss.userid;
				if (uid != 0 && (p.target == 0 || p.target == uid)) {
					try {
						ss.send(new JSONObject().put("uid", uid).put("cmd", p.cmd).put("ver", minver).put("seq", 0)
								.put("flg", 0).put("cmp", 0).put("rst", 1).put("val", p.val).toString());
					} catch (JSONException e) { // cannot happen with these values
					}
				}
			}
		}
		pending.clear();
	}

	// ---- main port commands ----

	private JSONObject handle(Session ss, JSONObject req) throws JSONException {
		int cmd = req.optInt("cmd");
		JSONObject v = valOf(req);
		JSONObject ans = new JSONObject().put("uid", ss.userid).put("cmd", cmd).put("ver", req.optInt("ver"))
				.put("seq", req.optInt("seq")).put("flg", req.optInt("flg")).put("cmp", req.optInt("cmp"));
		User u = users.get(ss.userid);
		if (u == null && cmd != 1 && cmd != 2 && cmd != 33) {
			return answer(ans, 0, ARRAY_CMDS.contains(cmd) ? new JSONArray() : new JSONObject());
		}
		long[] range = range(v);
		JSONArray list = new JSONArray();
		switch (cmd) {
		case 1:
			return answer(ans, 1, new JSONObject());
		case 33:
			return register(ans, v);
		case 2:
			return login(ans, ss, req, v);
		case 13:
			return answer(ans, 1, userJson(u));
		case 3:
			for (String k : new String[] {"nickname", "mobile", "bankacco", "bankuser"}) {
				if (v.optString(k, "").isEmpty()) {
					return answer(ans, 2, new JSONObject());
				}
			}
			u.nickname = v.getString("nickname");
			u.mobile = v.getString("mobile");
			u.bankacco = v.getString("bankacco");
			u.bankuser = v.getString("bankuser");
			return answer(ans, 1, userJson(u));
		case 14:
			if (u.pswd.equalsIgnoreCase(v.optString("oldpswd", ""))) {
				u.pswd = v.optString("newpswd", "").toUpperCase();
				return answer(ans, 1, new JSONObject());
			}
			return answer(ans, 2, new JSONObject());
		case 4:
			return answer(ans, 1, openTasks(tasks));
		case 9:
			for (Comm c : comms) {
				if (c.userid == u.id && c.taskid == v.optInt("taskid")) {
					list.put(commJson(c));
				}
			}
			return answer(ans, 1, list);
		case 7:
			return saveComm(ans, u, v);
		case 11:
			for (Comm c : comms) {
				if (c.userid == u.id && in(c.newdate, range)) {
					list.put(commJson(c));
				}
			}
			return answer(ans, 1, list);
		case 12:
			return deleComm(ans, u, v);
		case 21:
			for (Comm c : comms) {
				if (c.userid == u.id && c.succe == 2 && in(c.newdate, range)) {
					list.put(new JSONObject().put("content", c.content).put("newdate", fmt(c.newdate)).put("type", c.type));
				}
			}
			return answer(ans, 1, list);
		case 10:
			for (Money m : exchs) {
				if (m.userid == u.id && in(m.date, range)) {
					list.put(new JSONObject().put("exchdate", fmt(m.date)).put("exchpoint", m.point));
				}
			}
			return answer(ans, 1, list);
		case 15:
			for (Money m : penas) {
				if (m.userid == u.id && in(m.date, range)) {
					list.put(new JSONObject().put("penadate", fmt(m.date)).put("penapoint", m.point)
							.put("penatype", m.type).put("penamemo", m.memo));
				}
			}
			return answer(ans, 1, list);
		case 22: {
			double all = 0, used = 0;
			for (Money m : rebates) {
				if (m.userid == u.id) {
					all += m.point;
					used += m.used ? m.point : 0;
				}
			}
			return answer(ans, 1, new JSONObject().put("allrebate", all).put("userebate", all - used));
		}
		case 24:
			for (Money m : rebates) {
				if (m.userid == u.id && in(m.date, range)) {
					list.put(new JSONObject().put("detaildate", fmt(m.date)).put("detailacco", m.acco)
							.put("detailpoint", m.point).put("detailmemo", m.memo));
				}
			}
			return answer(ans, 1, list);
		case 37:
			return answer(ans, 1, wixiInfo(u));
		case 38:
			for (Acco a : accos.values()) {
				if (a.userid == u.id) {
					list.put(new JSONObject().put("wixiacco", a.wixiacco).put("wixinick", a.wixinick).put("verify", a.verify));
				}
			}
			return answer(ans, 1, list);
		case 39:
			return addAcco(ans, u, v);
		case 40: {
			String name = v.optString("wixiacco", "");
			Acco a = accos.get(name);
			int rst = a == null || a.userid != u.id ? 3 : a.verify == 1 ? 2 : 1;
			if (rst == 1) {
				accos.remove(name);
			}
			return answer(ans, rst, new JSONObject().put("wixiacco", name));
		}
		case 42:
			return answer(ans, 1, openTasks(wixis));
		case 56:
			return apply(ans, u, v);
		case 45:
			return saveVote(ans, u, v);
		case 47: {
			int rst = 2;
			for (Iterator<Vote> it = votes.iterator(); it.hasNext();) {
				Vote x = it.next();
				if (x.userid == u.id && x.taskid == v.optInt("taskid") && x.voteid == v.optInt("voteid") && x.succe == 0) {
					it.remove();
					rst = 1;
					break;
				}
			}
			return answer(ans, rst, new JSONObject().put("taskid", v.optInt("taskid")).put("voteid", v.optInt("voteid")));
		}
		case 51:
			for (Vote x : votes) {
				if (x.userid == u.id && in(x.newdate, range)) {
					JSONObject t = wixis.get(x.taskid);
					list.put(new JSONObject().put("voteid", x.voteid).put("taskid", x.taskid)
							.put("title", t == null ? "" : t.optString("title", "")).put("wixiacco", x.wixiacco)
							.put("newdate", fmt(x.newdate)).put("comit", 1).put("succe", x.succe).put("again", 0));
				}
			}
			return answer(ans, 1, list);
		case 52:
			for (Vote x : votes) {
				if (x.userid == u.id && x.succe == 2 && in(x.newdate, range)) {
					list.put(new JSONObject().put("wixiacco", x.wixiacco).put("newdate", fmt(x.newdate)).put("type", x.type));
				}
			}
			return answer(ans, 1, list);
		case 58: {
			long use = wixiInfo(u).getLong("useweixin");
			if (use < weixinmin) {
				return answer(ans, 2, new JSONObject().put("weixinmin", weixinmin));
			}
			wixiExchs.add(new Money(u.id, now(), use));
			return answer(ans, 1, new JSONObject().put("exchwixi", use));
		}
		case 41:
			for (Money m : wixiExchs) {
				if (m.userid == u.id && in(m.date, range)) {
					list.put(new JSONObject().put("exchdate", fmt(m.date)).put("exchwixi", (long) m.point));
				}
			}
			return answer(ans, 1, list);
		default:
			// 23 and 25 are read as arrays by the app; everything else unknown gets an object
			return answer(ans, 0, ARRAY_CMDS.contains(cmd) ? new JSONArray() : new JSONObject());
		}
	}

	private JSONObject register(JSONObject ans, JSONObject v) throws JSONException {
		String acco = v.optString("regacco", "");
		JSONObject val = new JSONObject().put("regacco", acco);
		if (byAccount(acco) != null) {
			return answer(ans, 2, val);
		}
		if (byAccount(v.optString("bossacco", "")) == null) {
			return answer(ans, 3, val);
		}
		User u = new User();
		u.id = nextUserId++;
		u.account = acco;
		u.pswd = md5(v.optString("regpswd", ""));
		u.nickname = v.optString("regnick", "");
		u.mobile = v.optString("regmobile", "");
		u.boss = v.getString("bossacco");
		users.put(u.id, u);
		return answer(ans, 1, val.put("userid", u.id));
	}

	private JSONObject login(JSONObject ans, Session ss, JSONObject req, JSONObject v) throws JSONException {
		ss.userid = 0;
		ans.put("uid", 0);
		if (req.optInt("ver") < minver) {
			ans.put("url", url);
			return answer(ans, 4, new JSONObject());
		}
		User u = byAccount(v.optString("acco", ""));
		if (u == null) {
			return answer(ans, 3, new JSONObject());
		}
		if (!u.pswd.equalsIgnoreCase(v.optString("pswd", ""))) {
			return answer(ans, 2, new JSONObject());
		}
		ss.userid = u.id;
		ans.put("uid", u.id);
		ans.put("wxn", wixiInfo(u));
		return answer(ans, 1, userJson(u));
	}

	private JSONObject saveComm(JSONObject ans, User u, JSONObject v) throws JSONException {
		int taskid = v.optInt("taskid");
		String content = v.optString("content", "");
		JSONObject t = tasks.get(taskid);
		JSONObject fail = new JSONObject().put("taskid", taskid);
		if (t == null || t.getInt("size") <= 0) {
			return answer(ans, 2, fail);
		}
		if (content.trim().isEmpty()) {
			return answer(ans, 3, fail);
		}
		for (Comm c : comms) {
			if (c.userid == u.id && c.taskid == taskid && c.content.equals(content)) {
				return answer(ans, 4, fail);
			}
		}
		Comm c = new Comm();
		c.userid = u.id;
		c.taskid = taskid;
		c.commid = nextCommId++;
		c.content = content;
		c.newdate = now();
		comms.add(c);
		t.put("size", t.getInt("size") - 1);
		push(0, 5, t);
		return answer(ans, 1, commJson(c));
	}

	private JSONObject deleComm(JSONObject ans, User u, JSONObject v) throws JSONException {
		int taskid = v.optInt("taskid"), commid = v.optInt("commid");
		int rst = 2;
		for (Iterator<Comm> it = comms.iterator(); it.hasNext();) {
			Comm c = it.next();
			if (c.userid == u.id && c.taskid == taskid && c.commid == commid && c.succe == 0) {
				it.remove();
				rst = 1;
				break;
			}
		}
		return answer(ans, rst, new JSONObject().put("taskid", taskid).put("commid", commid));
	}

	private JSONObject addAcco(JSONObject ans, User u, JSONObject v) throws JSONException {
		String name = v.optString("wixiacco", ""), nick = v.optString("wixinick", "");
		JSONObject val = new JSONObject().put("wixiacco", name).put("wixinick", nick);
		if (accos.containsKey(name)) {
			return answer(ans, 3, val);
		}
		Upload pic = null;
		for (Upload up : uploads) {
			if (up.uid == u.id && up.type == 1 && !up.used) {
				pic = up; // the latest one wins
			}
		}
		if (pic == null) {
			return answer(ans, 2, val);
		}
		pic.used = true;
		Acco a = new Acco();
		a.userid = u.id;
		a.wixiacco = name;
		a.wixinick = nick;
		accos.put(name, a);
		return answer(ans, 1, val.put("verify", 0));
	}

	private JSONObject apply(JSONObject ans, User u, JSONObject v) throws JSONException {
		int taskid = v.optInt("taskid"), want = v.optInt("apply");
		String name = v.optString("wixiacco", "");
		JSONObject val = new JSONObject().put("taskid", taskid).put("wixiacco", name).put("apply", want);
		JSONObject t = wixis.get(taskid);
		String key = u.id + "|" + taskid + "|" + name;
		if (want != 1) {
			int dropped = dropApplies(u.id + "|" + taskid + "|");
			if (t != null && dropped > 0) {
				t.put("apply", Math.max(0, t.getInt("apply") - dropped));
				push(0, 43, t);
			}
			return answer(ans, 1, val);
		}
		if (t == null) {
			return answer(ans, 6, val);
		}
		if (applies.contains(key)) {
			return answer(ans, 2, val);
		}
		if (t.getInt("apply") >= t.getInt("size")) {
			return answer(ans, 3, val);
		}
		Acco a = accos.get(name);
		if (a == null || a.userid != u.id || a.verify != 1) {
			return answer(ans, 4, val);
		}
		for (Vote x : votes) {
			if (x.taskid == taskid && x.wixiacco.equals(name)) {
				return answer(ans, 5, val);
			}
		}
		applies.add(key);
		t.put("apply", t.getInt("apply") + 1);
		push(0, 43, t);
		return answer(ans, 1, val);
	}

	private int dropApplies(String prefix) {
		int n = 0;
		for (Iterator<String> it = applies.iterator(); it.hasNext();) {
			if (it.next().startsWith(prefix)) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	private JSONObject saveVote(JSONObject ans, User u, JSONObject v) throws JSONException {
		int taskid = v.optInt("taskid");
		String name = v.optString("wixiacco", "");
		JSONObject fail = new JSONObject().put("taskid", taskid);
		String key = u.id + "|" + taskid + "|" + name;
		JSONObject t = wixis.get(taskid);
		if (t == null || !applies.contains(key)) {
			return answer(ans, 2, fail);
		}
		JSONArray names = v.optJSONArray("names");
		List<Upload> pics = new ArrayList<>();
		for (int i = 0; names != null && i < names.length(); i++) {
			Upload pic = null;
			for (Upload up : uploads) {
				if (up.uid == u.id && up.type == 2 && !up.used && up.taskid == taskid
						&& up.name.equals(names.optString(i)) && !pics.contains(up)) {
					pic = up;
				}
			}
			if (pic == null) {
				return answer(ans, 3, fail);
			}
			pics.add(pic);
		}
		if (pics.isEmpty()) {
			return answer(ans, 3, fail);
		}
		for (Upload pic : pics) {
			pic.used = true;
		}
		Vote x = new Vote();
		x.userid = u.id;
		x.taskid = taskid;
		x.voteid = nextVoteId++;
		x.wixiacco = name;
		x.price = (int) Math.round(v.optDouble("price", 0));
		x.newdate = now();
		votes.add(x);
		applies.remove(key);
		t.put("apply", Math.max(0, t.getInt("apply") - 1));
		t.put("size", t.getInt("size") - 1);
		push(0, 43, t);
		return answer(ans, 1, new JSONObject().put("userid", u.id).put("taskid", taskid).put("voteid", x.voteid)
				.put("wixiacco", name).put("newdate", (int) x.newdate).put("comit", 1).put("again", 0).put("succe", 0));
	}

	// ---- admin ----

	public String admin(String jsonLine) {
		synchronized (this) {
			String reply;
			try {
				reply = adminOp(new JSONObject(jsonLine)).toString();
			} catch (JSONException | RuntimeException e) {
				pending.clear();
				reply = "{\"rst\":0,\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
			}
			flushPushes();
			return reply;
		}
	}

	private JSONObject adminOp(JSONObject o) throws JSONException {
		JSONObject ok = new JSONObject().put("rst", 1);
		String op = o.getString("op");
		switch (op) {
		case "task":
			return ok.put("taskid", putTask(tasks, o, true));
		case "wixi":
			return ok.put("taskid", putTask(wixis, o, false));
		case "deltask":
		case "delwixi": {
			boolean wixi = op.equals("delwixi");
			int taskid = o.getInt("taskid");
			if ((wixi ? wixis : tasks).remove(taskid) == null) {
				throw new IllegalArgumentException("no task " + taskid);
			}
			if (wixi) {
				for (User u : users.values()) {
					dropApplies(u.id + "|" + taskid + "|");
				}
			}
			push(0, wixi ? 44 : 6, new JSONObject().put("taskid", taskid));
			return ok.put("taskid", taskid);
		}
		case "verify": {
			Acco a = accos.get(o.getString("wixiacco"));
			if (a == null) {
				throw new IllegalArgumentException("no WeChat account " + o.getString("wixiacco"));
			}
			a.verify = o.getInt("verify");
			return ok;
		}
		case "comm": {
			int succe = o.getInt("succe");
			for (Comm c : comms) {
				if (c.commid == o.getInt("commid")) {
					c.succe = succe;
					c.type = o.optInt("type", 0);
					c.typedate = now();
					return ok;
				}
			}
			throw new IllegalArgumentException("no comment " + o.getInt("commid"));
		}
		case "vote": {
			int succe = o.getInt("succe");
			for (Vote x : votes) {
				if (x.voteid == o.getInt("voteid")) {
					x.succe = succe;
					x.type = o.optInt("type", 0);
					return ok;
				}
			}
			throw new IllegalArgumentException("no vote " + o.getInt("voteid"));
		}
		case "black": {
			boolean wixi = "wixi".equals(o.getString("kind"));
			if (!wixi && !"task".equals(o.getString("kind"))) {
				throw new IllegalArgumentException("kind must be task or wixi");
			}
			int taskid = o.getInt("taskid");
			JSONObject t = (wixi ? wixis : tasks).get(taskid);
			if (t == null) {
				throw new IllegalArgumentException("no task " + taskid);
			}
			int userid = user(o.getInt("userid")).id;
			push(userid, wixi ? 53 : 16, new JSONObject().put("userid", userid).put("taskid", taskid)
					.put("tsusid", t.getInt("userid")).put("bkdate", now()));
			return ok;
		}
		case "exch":
		case "pena": {
			Money m = money(o, user(o.getInt("userid")).id);
			if (op.equals("pena")) {
				m.type = o.optInt("type", 0);
				m.memo = o.optString("memo", "");
				penas.add(m);
			} else {
				exchs.add(m);
			}
			return ok;
		}
		case "rebate": {
			User boss = byAccount(o.getString("account"));
			if (boss == null) {
				throw new IllegalArgumentException("no account " + o.getString("account"));
			}
			Money m = money(o, boss.id);
			m.acco = o.optString("acco", "");
			m.memo = o.optString("memo", "");
			m.used = o.optBoolean("used", false);
			rebates.add(m);
			return ok;
		}
		case "user": {
			User u = byAccount(o.getString("account"));
			if (u == null) {
				throw new IllegalArgumentException("no account " + o.getString("account"));
			}
			u.able = o.optInt("able", u.able);
			u.useprice = o.optDouble("useprice", u.useprice);
			return ok.put("userid", u.id);
		}
		default:
			throw new IllegalArgumentException("unknown op " + op);
		}
	}

	private Money money(JSONObject o, int userid) throws JSONException {
		return new Money(userid, o.has("date") ? parseDate(o.getString("date"), false) : now(), o.getDouble("point"));
	}

	// adds or changes a task from the given fields (a new id when taskid is absent) and queues its push
	private int putTask(Map<Integer, JSONObject> map, JSONObject o, boolean comment) throws JSONException {
		int id = o.has("taskid") ? o.getInt("taskid") : comment ? nextTaskId : nextWixiId;
		JSONObject t = map.containsKey(id) ? new JSONObject(map.get(id).toString()) : null; // a copy: no half changes
		if (t == null) {
			t = new JSONObject().put("taskid", id).put("userid", 0).put("title", "").put("price", comment ? 0.0 : 0)
					.put("size", 0).put("descr", "").put("url", "");
			if (!comment) {
				t.put("apply", 0).put("tasktype", 1).put("acco", "").put("addr", "").put("send", "");
			}
		}
		for (String k : comment ? TASK_INT : WIXI_INT) {
			if (o.has(k)) {
				t.put(k, o.getInt(k));
			}
		}
		for (String k : comment ? TASK_DBL : WIXI_DBL) {
			if (o.has(k)) {
				t.put(k, o.getDouble(k));
			}
		}
		for (String k : comment ? TASK_STR : WIXI_STR) {
			if (o.has(k)) {
				t.put(k, o.getString(k));
			}
		}
		map.put(id, t);
		if (comment) {
			nextTaskId = Math.max(nextTaskId, id + 1);
		} else {
			nextWixiId = Math.max(nextWixiId, id + 1);
		}
		push(0, comment ? 5 : 43, t);
		return id;
	}

	// ---- helpers ----

	private static JSONObject valOf(JSONObject req) {
		JSONObject v = req.optJSONObject("val");
		return v == null ? new JSONObject() : v;
	}

	private static JSONObject answer(JSONObject ans, int rst, Object val) throws JSONException {
		return ans.put("rst", rst).put("val", val);
	}

	private User byAccount(String account) {
		for (User u : users.values()) {
			if (u.account.equals(account)) {
				return u;
			}
		}
		return null;
	}

	private User user(int userid) {
		User u = users.get(userid);
		if (u == null) {
			throw new IllegalArgumentException("no user " + userid);
		}
		return u;
	}

	private static JSONObject userJson(User u) throws JSONException {
		return new JSONObject().put("userid", u.id).put("account", u.account).put("nickname", u.nickname)
				.put("mobile", u.mobile).put("bankacco", u.bankacco).put("bankuser", u.bankuser)
				.put("useprice", u.useprice).put("regdate", fmt(u.regdate)).put("able", u.able);
	}

	private static JSONObject commJson(Comm c) throws JSONException {
		return new JSONObject().put("userid", c.userid).put("taskid", c.taskid).put("commid", c.commid)
				.put("content", c.content).put("newdate", fmt(c.newdate)).put("comit", 1).put("again", 0)
				.put("succe", c.succe);
	}

	private JSONObject wixiInfo(User u) throws JSONException {
		long all = 0, out = 0;
		for (Vote x : votes) {
			if (x.userid == u.id && x.succe == 1) {
				all += x.price;
			}
		}
		for (Money m : wixiExchs) {
			if (m.userid == u.id) {
				out += (long) m.point;
			}
		}
		return new JSONObject().put("allweixin", all).put("useweixin", all - out).put("able", u.able)
				.put("weixinmin", weixinmin);
	}

	private static JSONArray openTasks(Map<Integer, JSONObject> map) throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject t : map.values()) {
			if (t.getInt("size") > 0) {
				arr.put(t);
			}
		}
		return arr;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// dates are kept as epoch seconds and shown as local "yyyy-MM-dd HH:mm:ss"
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String fmt(long seconds) {
		return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()).format(FMT);
	}

	// "yyyy-MM-dd HH:mm:ss", or a bare "yyyy-MM-dd" meaning the start (or, for an end, the last second) of that day
	private static long parseDate(String s, boolean endOfDay) {
		s = s.trim();
		try {
			LocalDateTime t = s.length() > 10 ? LocalDateTime.parse(s, FMT)
					: endOfDay ? LocalDate.parse(s, DAY).atTime(23, 59, 59) : LocalDate.parse(s, DAY).atStartOfDay();
			return t.atZone(ZoneId.systemDefault()).toEpochSecond();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("bad date " + s);
		}
	}

	// [begin, end] of a request; a missing or unreadable bound is open
	private static long[] range(JSONObject v) {
		return new long[] {bound(v.optString("begin", ""), false), bound(v.optString("end", ""), true)};
	}

	private static long bound(String s, boolean end) {
		try {
			return parseDate(s, end);
		} catch (IllegalArgumentException e) {
			return end ? Long.MAX_VALUE : Long.MIN_VALUE;
		}
	}

	private static boolean in(long t, long[] range) {
		return t >= range[0] && t <= range[1];
	}
}
