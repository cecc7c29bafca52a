/*
 * Stand-in for the game's pay server, which is not rebuilt. Reads m, cmd and pm from a POST form or a GET query;
 * answers {"rt":"1"} to a pm whose sd it has not credited before, else {"rt":"4"}.
 */
package payserver;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {
	static final Pattern SD = Pattern.compile("\"sd\"\\s*:\\s*\"([^\"]+)\"");

	/** Starts on a loopback port (0: any free one). */
	public static HttpContext start(int port) throws IOException {
		final Set<String> credited = Collections.synchronizedSet(new HashSet<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		HttpContext context = server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				Matcher sd = SD.matcher(form.containsKey("pm") ? form.get("pm") : "");
				String rt = sd.find() && credited.add(sd.group(1)) ? "1" : "4";
				System.out.println("pay server: m=" + form.get("m") + " cmd=" + form.get("cmd") + " rt=" + rt);
				byte[] answer = ("{\"rt\":\"" + rt + "\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		return context;
	}

	public static void main(String[] args) throws IOException {
		HttpContext context = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("pay server on http://localhost:" + context.getServer().getAddress().getPort() + "/");
	}
}
