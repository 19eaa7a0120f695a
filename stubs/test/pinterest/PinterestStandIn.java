// Stand-in for the Pinterest site, which can't be reached here: the JDK's HTTP server on 127.0.0.1
// serves the boards of a folder, <folder>/<user>/<board>/<image files>, each answer computed from
// that folder.
package pinterest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PinterestStandIn {

	private final File folder;
	private final HttpServer server;

	/** Starts serving folder on the given port, 0 for any free one */
	public PinterestStandIn(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The site's address, ending with a slash */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
		boolean get = exchange.getRequestMethod().equals("GET");
		byte[] body = null;
		String type = "application/octet-stream";
		if (get && parts.length == 2 && new File(folder, parts[0] + "/" + parts[1]).isDirectory()) {
			body = boardPage(parts[0], parts[1]).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else if (get && parts.length == 4 && parts[0].equals("originals")) {
			File file = new File(folder, parts[1] + "/" + parts[2] + "/" + parts[3]);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	// The pin count in a meta tag, and a pin image div for each file; a GIF is listed as .jpg with
	// the word GIF beside it.
	private String boardPage(String user, String board) {
		String[] files = new File(folder, user + "/" + board).list((dir, name) -> name.matches("(?i).+\\.(jpe?g|png|gif)"));
		Arrays.sort(files);
		StringBuilder page = new StringBuilder("<html><head><meta name=\"pinterestapp:pins\" content=\"")
				.append(files.length).append("\"></head><body>\n");
		for (String file : files) {
			boolean gif = file.toLowerCase().endsWith(".gif");
			page.append("<div class=\"GrowthUnauthPinImage\">").append(gif ? "GIF" : "")
					.append("<img src=\"").append(url()).append("236x/").append(user).append('/').append(board).append('/')
					.append(gif ? file.substring(0, file.length() - 4) + ".jpg" : file).append("\"></div>\n");
		}
		return page.append("</body></html>").toString();
	}
}
