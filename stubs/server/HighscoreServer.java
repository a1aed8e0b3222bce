/*
 * Accepts a score only when data has 12 characters and the CRC32 of the decimal text of the key in
 * its first six characters equals the key in its last six. The score is placed after every equal
 * or higher one, so ties rank later, and handle is synchronized over the lists that the tests also
 * read.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's highscore server: a small HTTP server on this machine that takes the
 * score that HighScoreMidlet.submitHighscore sends, checks it, keeps it in memory and answers
 * "rank;name;score;name;score..." (the best five), or "0;reason". Start: java
 * stubs/server/HighscoreServer.java PORT
 */
public class HighscoreServer implements HttpHandler {

	static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public final List<String> names = new ArrayList<String>();
	public final List<Integer> scores = new ArrayList<Integer>();
	HttpServer server;

	public HighscoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new HighscoreServer(Integer.parseInt(args[0]));
	}

	public void stop() {
		server.stop(0);
	}

	static int fromBase64(String s) {
		int key = 0;
		for (int i = 0; i < 5; i++) {
			key = key << 6 | BASE64_ALPHABET.indexOf(s.charAt(i));
		}
		return key << 2 | BASE64_ALPHABET.indexOf(s.charAt(5)) >> 4;
	}

	static String parameter(String query, String name) {
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		return "";
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery(), answer;
		// data is sent as it is: its alphabet has '+' and '/'
		String name = URLDecoder.decode(parameter(query, "name"), "ISO-8859-1"), data = parameter(query, "data");
		CRC32 crc = new CRC32();
		if (data.length() == 12) {
			crc.update(String.valueOf(fromBase64(data)).getBytes("ISO-8859-1"));
		}
		if (data.length() != 12 || (int) crc.getValue() != fromBase64(data.substring(6))) {
			answer = "0;The score did not pass the check.";
		} else {
			int score = fromBase64(data) ^ 0xA1BF021, rank = 0;
			while (rank < scores.size() && score <= scores.get(rank)) {
				rank++;
			}
			names.add(rank, name);
			scores.add(rank, score);
			answer = String.valueOf(rank + 1);
			for (int i = 0; i < 5 && i < scores.size(); i++) {
				answer += ";" + names.get(i) + ";" + scores.get(i);
			}
		}
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
