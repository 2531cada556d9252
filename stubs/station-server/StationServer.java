// Stand-in for the station's content server, which is not available: a small JDK HttpServer on
// 127.0.0.1 that serves the station's data files from stubs/station-server/data (written in the
// JSON formats of the app's models), computes the weather answer for the given lat/lon and stores
// POSTed uploads. "{base}" in served JSON files becomes this server's http://127.0.0.1:<port>.
// Run: java stubs/station-server/StationServer.java <port>   (0 = a free port; the port is printed)
// In-process (tests): stationserver.StationServer.start(port), then server.stop(0).
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getAddress().getPort());
	}

	/**
	 * Starts serving on 127.0.0.1:port (0 = a free port). The data folder is the system property
	 * "station.data", else stubs/station-server/data or data under the working directory.
	 */
	public static HttpServer start(int port) throws IOException {
		String dir = System.getProperty("station.data");
		File data = new File(dir != null ? dir : new File("stubs/station-server/data").isDirectory() ? "stubs/station-server/data" : "data");
		File uploads = new File(System.getProperty("java.io.tmpdir"), "station-server-uploads");
		AtomicInteger count = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, data, uploads, count);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File data, File uploads, AtomicInteger count) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			byte[] body = read(exchange.getRequestBody());
			String answer;
			if (body.length == 0) {
				answer = "{\"resultCode\":1,\"resultDescription\":\"Empty upload\"}";
			} else {
				uploads.mkdirs();
				File file = new File(uploads, "upload-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".txt");
				Files.write(file.toPath(), body);
				answer = "{\"resultCode\":0,\"resultDescription\":\"Stored " + file.getName() + " (" + body.length + " bytes)\"}";
			}
			send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/weather") || path.equals("/weather.html")) {
			String forecast = forecast(query.get("lat"), query.get("lon"));
			boolean html = path.endsWith(".html");
			String answer;
			if (forecast == null) {
				answer = html ? page("Weather", "Location is required (lat and lon).") : "{\"error\":\"Location is required (lat and lon).\"}";
			} else {
				answer = html ? page("Weather", forecast) : "{\"forecastAudio\":\"" + base + "/audio/tone.wav?lat=" + query.get("lat") + "&lon="
						+ query.get("lon") + "\"}";
			}
			send(exchange, 200, html ? "text/html" : "application/json", answer.getBytes(StandardCharsets.UTF_8));
		} else {
			File file = new File(data, path);
			if (path.contains("..") || !file.isFile()) {
				if (path.startsWith("/pages/") && path.endsWith(".html")) {
					String name = path.substring(7, path.length() - 5);
					send(exchange, 200, "text/html", page(name, "The station's " + name + " page.").getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			String type = path.endsWith(".json") ? "application/json" : path.endsWith(".html") ? "text/html"
					: path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
			if (type.equals("application/json")) {
				content = new String(content, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
			}
			send(exchange, 200, type, content);
		}
	}

	/**
	 * A made-up forecast that depends on the coordinates; null when they are missing or bad.
	 */
	private static String forecast(String lat, String lon) {
		try {
			double latitude = Double.parseDouble(lat);
			double longitude = Double.parseDouble(lon);
			if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
				return null;
			}
			long temperature = Math.round(30 - Math.abs(latitude) / 2);
			String sky = (int) Math.abs(latitude + longitude) % 2 == 0 ? "Sunny" : "Cloudy";
			return sky + ", " + temperature + " C at " + lat + ", " + lon;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String page(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
