/*
 * Stand-in for the song server, which can't be had here. Run from the project folder:
 *   java stubs/SongServer.java [folder] [port]
 * Listens on localhost (port 8642 unless given, the port in R.string.playlist), answers 401 without
 * the Basic credentials of R.string.username and R.string.password, serves /playlist as a plist
 * built at each request from songs.txt, and serves each song's file under /songs/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.Executors;

public class SongServer {

	static final String CREDENTIALS = "listener:sing4me";

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args.length > 0 ? args[0] : "stubs");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/playlist", ex -> {
			if (authorized(ex)) {
				send(ex, 200, playlist(folder, port).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/songs/", ex -> {
			if (authorized(ex)) {
				Path file = folder.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName());
				if (Files.isRegularFile(file)) {
					send(ex, 200, Files.readAllBytes(file));
				} else {
					send(ex, 404, new byte[0]);
				}
			}
		});
		// Each request on its own thread, as a real server answers them: an abandoned download must not hold up the next.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("SongServer::main serving " + folder.toAbsolutePath() + " on http://localhost:" + port + "/playlist");
	}

	static boolean authorized(HttpExchange ex) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(CREDENTIALS.getBytes(StandardCharsets.UTF_8));
		boolean ok = expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
		System.out.println("SongServer::authorized " + ex.getRequestURI() + (ok ? "" : " refused"));
		if (!ok) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"songs\"");
			send(ex, 401, new byte[0]);
		}
		return ok;
	}

	/** One dict a song in an array under the root dict; the plist starts at its root tag. */
	static String playlist(Path folder, int port) throws IOException {
		StringBuilder xml = new StringBuilder("<plist version=\"1.0\">\n<dict>\n<key>Songs</key>\n<array>\n");
		for (String line : Files.readAllLines(folder.resolve("songs.txt"), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			xml.append("<dict>\n");
			entry(xml, "SongID", "integer", f[0]);
			entry(xml, "SongTitle", "string", f[1]);
			entry(xml, "ActivateAfterUnixTime", "integer", f[2]);
			if (!f[3].isEmpty()) {
				entry(xml, "GooglePlayLink", "string", f[3]);
			}
			entry(xml, "RemoteSongLocation", "string", "http://localhost:" + port + "/songs/" + f[4]);
			xml.append("</dict>\n");
		}
		return xml.append("</array>\n</dict>\n</plist>\n").toString();
	}

	static void entry(StringBuilder xml, String key, String type, String value) {
		String escaped = value.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append("<key>").append(key).append("</key><").append(type).append('>')
				.append(escaped).append("</").append(type).append(">\n");
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
