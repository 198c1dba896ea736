// Stand-in for the update host http://updates.example/ (mapped to 127.0.0.1 by stubs/data/hosts)
// that both VersionUpdate classes read: a GET-only static file server over <dataDir>/updates/.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	final File root;
	final HttpServer server;

	public static UpdateServer start(int port, File dataDir) throws Exception {
		return new UpdateServer(port, new File(dataDir, "updates").getCanonicalFile());
	}

	UpdateServer(int port, File root) throws Exception {
		this.root = root;
		server = SeatServer.serve(port, this::handle);
		log("listening on 127.0.0.1:" + port + ", files " + root);
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		if (!x.getRequestMethod().equals("GET")) {
			log(x.getRequestMethod() + " " + path + " -> 405");
			x.sendResponseHeaders(405, -1);
			x.close();
			return;
		}
		File f = new File(root, path).getCanonicalFile();
		int status = 200;
		String type;
		byte[] body;
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			status = 404;
			type = "text/plain; charset=utf-8";
			body = "not found".getBytes(StandardCharsets.UTF_8);
		} else {
			type = f.getName().endsWith(".txt") ? "text/plain; charset=utf-8"
					: f.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
					: "application/octet-stream";
			body = Files.readAllBytes(f.toPath());
		}
		log(x.getRequestMethod() + " " + path + " -> " + status + " (" + body.length + " bytes)");
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	static void log(String s) {
		System.out.println("[update] " + s);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, new File(args.length > 1 ? args[1] : "stubs/data"));
		Thread.currentThread().join();
	}
}
