// Stand-in for the upload and trial servers that Campro's uploadFrame and AppTrial post to, which
// are not part of this project: a small HTTP server on this machine's loopback. A POST whose form
// holds TrialPeriod is a trial registration, which it always refuses; any other POST is an
// uploaded frame, which it stores under its folder, answering with the number of bytes stored.
// Run: java stubs/server/standin/StandInServer.java <port> <folder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		AtomicInteger frames = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (!exchange.getRequestMethod().equals("POST")) {
				answer(exchange, 405, "POST only");
			} else if (isTrialRegistration(exchange, body)) {
				answer(exchange, 403, "trial refused");
			} else {
				Files.write(new File(folder, "frame-" + frames.incrementAndGet()).toPath(), body);
				answer(exchange, 200, String.valueOf(body.length));
			}
		});
		server.start();
		return server;
	}

	private static boolean isTrialRegistration(HttpExchange exchange, byte[] body) {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("application/x-www-form-urlencoded")) return false;
		for (String field : new String(body, StandardCharsets.US_ASCII).split("&")) {
			String name = field.split("=", 2)[0];
			if (URLDecoder.decode(name, StandardCharsets.UTF_8).equals("TrialPeriod")) return true;
		}
		return false;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on " + server.getAddress());
	}
}
