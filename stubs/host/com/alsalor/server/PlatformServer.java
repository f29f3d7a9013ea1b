// Stand-in for the platform server (accounts, SMS codes, server list, time, pay orders, avatars):
// an in-memory HTTP server on 127.0.0.1 answering the paths HttpRequestAgent and CYHttpHelp name,
// in the JSON shape the SDK reads. Orders stay unpaid; SMS codes are logged, not sent.
package com.alsalor.server;

import com.alsalor.framework.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
	/** The app the game initialises with, and its key. */
	public static final String APP_ID = "1010";
	public static final String APP_KEY = "YOUR_CY_APP_KEY";
	private static final File SERVER_LIST = new File("stubs/host/com/alsalor/server/serverlist.json");

	private static class Account {
		String id, name, password, nick, phone;
		int status, serverId;
	}

	private final HttpServer http;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, String> findCodes = new HashMap<String, String>();
	private final Map<String, String[]> bindCodes = new HashMap<String, String[]>();
	private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private volatile String lastCode;
	private int orders;

	private PlatformServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on a free port and points the SDK's addresses ("cy.platform.host") at it. */
	public static PlatformServer start() throws IOException {
		PlatformServer server = new PlatformServer(0);
		System.setProperty("cy.platform.host", server.url());
		return server;
	}

	public static void main(String[] args) throws IOException {
		PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("platform server on " + server.url() + " (-Dcy.platform.host=" + server.url() + ")");
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		System.clearProperty("cy.platform.host");
	}

	/** An account made beside the SDK's own register call. */
	public synchronized void addAccount(String name, String password, String phone) {
		newAccount(name, password, 0).phone = phone;
	}

	/** The last SMS code the server sent. */
	public String lastCode() {
		return lastCode;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Object answer;
		try {
			if (path.equals("/set_avatar.php")) {
				answer = uploadAvatar(multipart(body, type));
			} else if (path.startsWith("/avatar/")) {
				answer = avatars.get(path.substring("/avatar/".length()));
			} else {
				Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
				answer = route(path, params);
			}
		} catch (JSONException e) {
			answer = null;
		}
		byte[] out = answer instanceof byte[] ? (byte[]) answer
				: answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		if (answer instanceof String) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private Object route(String path, Map<String, String> p) throws JSONException, IOException {
		if (path.equals("/service/sync/time")) {
			return ok(new JSONObject().put("ts", System.currentTimeMillis() / 1000));
		}
		if (path.equals("/service/sync/serverlist")) {
			return serverList(p);
		}
		if (path.startsWith("/mobilepay/")) {
			return pay(path, p);
		}
		if (!path.startsWith("/service/")) {
			return null;
		}
		String key = APP_ID.equals(p.get("appid")) ? APP_KEY : null;
		String sign = p.remove("sign");
		if (key == null || !SignUtil.sign(p, key).equals(sign)) {
			return error("签名错误");
		}
		Account session = sessions.get(p.get("sessionid"));
		Account account = accounts.get(p.get("username"));
		switch (path) {
		case "/service/account/reg":
			if (account != null || isEmpty(p.get("username")) || isEmpty(p.get("password"))) {
				return error(account != null ? "用户名已存在" : "用户名或密码为空");
			}
			account = newAccount(p.get("username"), p.get("password"), 0);
			return login(account, p);
		case "/service/account/login":
			if (account == null || !account.password.equals(p.get("password"))) {
				return error("用户名或密码错误");
			}
			return login(account, p);
		case "/service/account/fastlogin":
			return sdkLogin("guest:" + p.get("uuid"), p, 1);
		case "/service/ucaccount/login":
			return sdkLogin("uc:" + p.get("sid"), p, 0);
		case "/service/xiaomiaccount/login":
			return sdkLogin("xiaomi:" + p.get("uid") + ":" + p.get("session"), p, 0);
		case "/service/oppoaccount/login":
			return sdkLogin("oppo:" + p.get("token") + ":" + p.get("token_secret"), p, 0);
		case "/service/baiduaccount/login":
			return sdkLogin("baidu:" + p.get("token"), p, 0);
		case "/service/account/changepwd":
			if (session == null || isEmpty(p.get("newpwd"))
					|| ((session.status & 1) == 0 && !session.password.equals(p.get("oldpwd")))) {
				return error("密码修改失败");
			}
			session.password = p.get("newpwd");
			return ok(new JSONObject());
		case "/service/account/findpwdsms":
			if (account == null || account.phone == null || !account.phone.equals(p.get("phone"))) {
				return error("帐号与手机号不匹配");
			}
			findCodes.put(account.name, sendCode(account.phone));
			return ok(new JSONObject());
		case "/service/account/findpwdverify":
			return codeMatches(p) ? ok(new JSONObject()) : error("验证码错误");
		case "/service/account/findpwd":
			if (!codeMatches(p) || isEmpty(p.get("password"))) {
				return error("验证码错误");
			}
			account.password = p.get("password");
			findCodes.remove(account.name);
			return ok(new JSONObject());
		case "/service/account/bindphonesms":
			if (session == null || isEmpty(p.get("phone"))) {
				return error("请先登录");
			}
			bindCodes.put(p.get("sessionid"), new String[] { p.get("phone"), sendCode(p.get("phone")) });
			return ok(new JSONObject());
		case "/service/account/bindphone":
			String[] bind = bindCodes.get(p.get("sessionid"));
			if (session == null || bind == null || !bind[1].equals(p.get("code"))) {
				return error("验证码错误");
			}
			session.phone = bind[0];
			bindCodes.remove(p.get("sessionid"));
			return ok(new JSONObject().put("user", user(session)));
		default:
			return null;
		}
	}

	private Object serverList(Map<String, String> p) throws JSONException {
		if (!APP_ID.equals(p.get("appid"))) {
			return error("应用不存在");
		}
		JSONArray all;
		try {
			all = new JSONArray(new String(Files.readAllBytes(SERVER_LIST.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return error("服务器列表不可用");
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if ("1".equals(p.get("sandbox")) || (all.getJSONObject(i).getInt("Type") & 0x80) == 0) {
				list.put(all.getJSONObject(i));
			}
		}
		return new JSONObject().put("ret", 1).put("data", list);
	}

	private Object pay(String path, Map<String, String> p) throws JSONException, IOException {
		Account session = sessions.get(p.get("sessionid"));
		if (path.endsWith("/submit")) {
			String[] needed = path.contains("/mobilemm/") ? new String[] { "productid" }
					: path.contains("/mobilegame/") ? new String[] { "consumecode" }
					: path.contains("/unicomwo/") ? new String[] { "deviceip", "devicemac", "consumecode" }
					: new String[] { "fee" };
			for (String name : needed) {
				if (isEmpty(p.get(name))) {
					return error("缺少参数" + name);
				}
			}
			if (session == null) {
				return error("会话已失效");
			}
			return ok(new JSONObject().put("orderid", "order-" + (++orders)).put("status", "unpaid"));
		}
		if (session == null) {
			// the page tells the SDK to log in again and come back
			return "<html><script>location.href='sccmd://ACCOUNT_SESSION_INVALID/?url="
					+ URLEncoder.encode(url() + path, "UTF-8") + "';</script></html>";
		}
		return "<html><head><title>" + path + "</title></head><body>" + session.name + "</body></html>";
	}

	private Object uploadAvatar(Map<String, byte[]> parts) throws JSONException {
		byte[] sessionId = parts.get("sessionid");
		Account session = sessionId == null ? null : sessions.get(new String(sessionId, StandardCharsets.UTF_8));
		byte[] picture = parts.get("avatarpic");
		if (session == null || picture == null || picture.length == 0) {
			return error("上传失败");
		}
		avatars.put(session.id, picture);
		return ok(new JSONObject());
	}

	private Account newAccount(String name, String password, int status) {
		Account account = new Account();
		account.id = Integer.toString(10000 + accounts.size());
		account.name = name;
		account.nick = name;
		account.password = password;
		account.status = status;
		accounts.put(name, account);
		return account;
	}

	private Object sdkLogin(String token, Map<String, String> p, int status) throws JSONException {
		Account account = accounts.get(token);
		if (account == null) {
			account = newAccount(token, UUID.randomUUID().toString(), status);
			account.nick = (status == 1 ? "游客" : "玩家") + account.id;
		}
		return login(account, p);
	}

	private Object login(Account account, Map<String, String> p) throws JSONException {
		account.serverId = p.containsKey("serverid") ? Integer.parseInt(p.get("serverid")) : 0;
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, account);
		return ok(new JSONObject().put("sessionID", sessionId).put("user", user(account)));
	}

	private JSONObject user(Account account) throws JSONException {
		return new JSONObject().put("UserID", account.id).put("UserName", account.name)
				.put("NickName", account.nick).put("Status", account.status)
				.put("IsBindMobile", account.phone != null).put("Tel", account.phone == null ? "" : account.phone)
				.put("AppID", Integer.parseInt(APP_ID)).put("ServerID", account.serverId);
	}

	private boolean codeMatches(Map<String, String> p) {
		String code = findCodes.get(p.get("username"));
		return code != null && code.equals(p.get("code"));
	}

	private String sendCode(String phone) {
		lastCode = String.format("%06d", random.nextInt(1000000));
		System.out.println("platform server: SMS code " + lastCode + " to " + phone);
		return lastCode;
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("ret", 1).put("data", data);
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("ret", 0).put("error", new JSONObject().put("message", message));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		if (type == null || !type.contains("boundary=")) {
			return parts;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(headerEnd + 4, part.length() - 2);
			parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
