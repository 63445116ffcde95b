// Stand-in for the iStoryBooks content server: serves a folder over HTTP on localhost, answers
// 404 for what the folder lacks, and gives a request that brings no JSESSIONID cookie a new one,
// which the app keeps as its device id. Run it with: ContentServer [folder [port]]
// (defaults: stubs/site and 8080, where the app's baseUrl points).
package com.caldavel.istorybooks.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

public class ContentServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8080;

	private final File root;
	private final HttpServer server;
	private volatile Headers lastRequestHeaders;

	public ContentServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The headers of the latest request, as the server received them. */
	public Headers getLastRequestHeaders() {
		return lastRequestHeaders;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		lastRequestHeaders = exchange.getRequestHeaders();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
		}
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
		System.out.println("ContentServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (found ? " 200" : " 404"));
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/site");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		new ContentServer(folder, port).start();
		System.out.println("ContentServer: serving " + folder + " on http://localhost:" + port + "/");
	}
}
