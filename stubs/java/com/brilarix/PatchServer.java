// Stand-in for the program's instrument-patch server, which cannot be had here: it serves the
// files of a folder (Tone_000/contents.txt and the .pat files it names) over HTTP on this
// machine. Point the app at it with -Dbrilarix.patches.url=http://localhost:PORT/
// Run: java -cp target/classes com.brilarix.PatchServer FOLDER PORT
package com.brilarix;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PatchServer {

	public static HttpServer serve(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		serve(new File(args[0]), Integer.parseInt(args[1]));
	}
}
