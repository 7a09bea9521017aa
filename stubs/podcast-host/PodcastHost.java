// Stand-in for the podcast host: a small HTTP file server for this machine only. It serves the files under its
// folder (default: files/ beside this file) with a Content-Type by file ending: each podcast's RSS feed
// (X/feed.xml), small placeholder audio files and the SHOUTcast v1 status page (X/7.html) of a live stream.
// Run: java stubs/podcast-host/PodcastHost.java [port] [folder]   (default port 8089)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PodcastHost {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File folder = new File(args.length > 1 ? args[1] : "stubs/podcast-host/files").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, folder));
		server.start();
		System.out.println("PodcastHost serving " + folder + " on http://localhost:" + port + "/");
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(folder.getPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) return "application/rss+xml";
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".ogg")) return "audio/ogg";
		if (name.endsWith(".wav")) return "audio/wav";
		return "application/octet-stream";
	}
}
