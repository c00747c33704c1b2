/*
 * Stand-in for the store's servers, which can't be had here. It serves the files under DIR by path
 * (messages XML, recommendations JSON, APKs, icons); a file PATH.redirect beside a path answers a
 * redirect to the location it holds; a GET with a query to any other path is a report (metadata,
 * usage, events), printed and answered 200; a POST stores the uploaded file under DIR/uploads/ and
 * answers with its name and size. Start: java stubs/server/store/StoreServer.java PORT DIR
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreServer {
	/** Each request received, as METHOD HOST URI, for the tests that start it in-process. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Store stand-in listening on port " + args[0] + ", serving " + args[1]);
	}

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dir);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File dir) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String request = exchange.getRequestMethod() + " " + host + exchange.getRequestURI();
		requests.add(request);
		System.out.println("STORE " + request);
		File file = new File(dir, path);
		File redirect = new File(dir, path + ".redirect");
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int nameAt = text.indexOf("filename=\"") + 10;
			String name = new File(text.substring(nameAt, text.indexOf('"', nameAt))).getName();
			int start = text.indexOf("\r\n\r\n", nameAt) + 4;
			int end = text.lastIndexOf("\r\n--");
			File uploads = new File(dir, "uploads");
			uploads.mkdirs();
			Files.write(new File(uploads, name).toPath(), Arrays.copyOfRange(body, start, end));
			answer(exchange, 200, "uploaded " + name + " " + (end - start));
		} else if (redirect.isFile()) {
			exchange.getResponseHeaders().set("Location", new String(Files.readAllBytes(redirect.toPath())).trim());
			exchange.sendResponseHeaders(302, -1);
		} else if (file.isFile()) {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} else if (exchange.getRequestURI().getRawQuery() != null) {
			answer(exchange, 200, "OK");
		} else {
			answer(exchange, 404, "not found");
		}
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
