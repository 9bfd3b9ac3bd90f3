// Stand-in for the export service (a REST server of the larger system, not available here) that
// CreateMultipartRequest posts to: saves each part of a multipart POST in a folder and answers
// JSON naming the parts and their sizes.
// Usage: java com.ibm.streamsx.stubs.ExportServer <port> <folder>   (port 0 takes a free port)
package com.ibm.streamsx.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExportServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Export service stand-in listening on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/ saving parts in " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws Exception {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", exchange -> handle(exchange, folder, requests.incrementAndGet()));
		server.start();
		return server;
	}

	// Part files are named <request number>_<part name>, requests counted from 1.
	private static void handle(HttpExchange exchange, File folder, int request) throws IOException {
		try (exchange) {
			byte[] answer;
			int status = 200;
			try (InputStream in = exchange.getRequestBody()) {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				// as a real server, the parts are split only on the boundary that the header names
				if (contentType == null || new ContentType(contentType).getParameter("boundary") == null)
					throw new ParseException("no boundary in Content-Type " + contentType);
				MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(in.readAllBytes(), contentType));
				JSONArray parts = new JSONArray();
				for (int i = 0; i < multipart.getCount(); i++) {
					BodyPart part = multipart.getBodyPart(i);
					String name = new ContentDisposition(part.getHeader("Content-Disposition")[0])
							.getParameter("name");
					File file = new File(folder, request + "_" + name);
					try (InputStream content = part.getInputStream()) {
						Files.write(file.toPath(), content.readAllBytes());
					}
					parts.put(new JSONObject().put("name", name).put("size", file.length())
							.put("file", file.getPath()));
					System.out.println(exchange.getRequestURI() + ": " + name + " (" + file.length()
							+ " bytes) -> " + file);
				}
				answer = new JSONObject().put("parts", parts).toString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
				status = 400;
				answer = new JSONObject().put("error", String.valueOf(e)).toString()
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
	}
}
