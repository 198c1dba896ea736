// Stand-in for the cloud-desktop seat server that CloudServiceInfoActivity polls for a desktop:
// POST /module/seat/remoteLogin (inner network) or /web/seat/remoteLogin (through the gateway's
// /rjweb/ forwarding), body {"userName":..,"passwd":..}. Its accounts are <dataDir>/seat/accounts.txt.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SeatServer {
	final File accounts;
	final HttpServer server;
	final Map<String, Integer> polls = new ConcurrentHashMap<String, Integer>(); // user -> polls so far

	public static SeatServer start(int port, File dataDir) throws Exception {
		return new SeatServer(port, new File(dataDir, "seat/accounts.txt"));
	}

	SeatServer(int port, File accounts) throws Exception {
		this.accounts = accounts;
		server = serve(port, this::handle);
		log("listening on 127.0.0.1:" + port + ", data " + accounts);
	}

	public void stop() {
		server.stop(0);
	}

	/** A plain HTTP server on 127.0.0.1 whose threads don't keep the JVM alive. */
	static HttpServer serve(int port, HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		// The server's dispatcher thread takes its daemon flag from the thread that starts it.
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		t.join();
		return server;
	}

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String user = field(body, "userName");
		int status = 200;
		String answer;
		if (!x.getRequestMethod().equals("POST")
				|| !(path.equals("/module/seat/remoteLogin") || path.equals("/web/seat/remoteLogin"))) {
			status = 404;
			answer = "{\"result\":\"-10\"}";
		} else {
			answer = login(user, field(body, "passwd"));
		}
		log(x.getRequestMethod() + " " + path + " user=" + user + " -> " + answer);
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	/** The codes CloudServiceInfoActivity knows: 0 ready, -8 desktop starting, -1/-2/-3/-4 refusals. */
	String login(String user, String password) throws IOException {
		if (user == null || password == null) {
			return "{\"result\":\"-10\"}";
		}
		if (user.isEmpty()) {
			return "{\"result\":\"-3\"}";
		}
		String[] a = null; // user, password, vmIP, osUser, access, startPolls
		for (String line : Files.readAllLines(accounts.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (!line.trim().startsWith("#") && f[0].equals(user)) {
				a = f;
			}
		}
		if (a == null) {
			return "{\"result\":\"-1\"}";
		}
		if (!a[1].equals(password)) {
			return "{\"result\":\"-2\"}";
		}
		if (a[4].equals("restricted")) {
			return "{\"result\":\"-4\"}";
		}
		if (polls.merge(user, 1, Integer::sum) <= Integer.parseInt(a[5])) {
			return "{\"result\":\"-8\"}";
		}
		return "{\"result\":\"0\",\"vmIP\":\"" + a[2] + "\",\"osUser\":\"" + a[3] + "\"}";
	}

	/** A string member of a flat JSON object, unescaped, or null. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return null;
		}
		String v = m.group(1);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\') {
				c = v.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	static void log(String s) {
		System.out.println("[seat] " + s);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, new File(args.length > 1 ? args[1] : "stubs/data"));
		Thread.currentThread().join();
	}
}
