package com.pellalia.stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's push server, which can't be had here. It answers the form posts the app
 * sends to /JsonApi.action with JSON whose "code" is 1 on success and 0 on a request it can't
 * take, keeps per phone what it was told and records each push sent to a phone that accepts them.
 * Modes: 3002 receive push on/off, 3003 send a push to a phone, 3005 language, 3007 a master's
 * change of a Bluetooth key. Run by hand with: java PushServer.java [port] (80 by default).
 */
public class PushServer implements HttpHandler {

	/** What the server knows of one phone. */
	public static class Phone {
		public boolean acceptsPush;
		public String language;
		public final Map<String, String> moduleLanguages = new LinkedHashMap<String, String>();
		public final List<String> masterChanges = new ArrayList<String>();
		public final List<String> pushes = new ArrayList<String>();
	}

	public final Map<String, Phone> phones = new HashMap<String, Phone>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/JsonApi.action", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** A phone by its Bluetooth address, which is hex and so taken in any case. */
	public synchronized Phone phone(String address) {
		Phone phone = phones.get(address.toUpperCase());
		if (phone == null) {
			phone = new Phone();
			phones.put(address.toUpperCase(), phone);
		}
		return phone;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestBody());
		int code = answer(form) ? 1 : 0;
		byte[] body = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized boolean answer(Map<String, String> form) {
		String phoneAddress = form.get("blenPhoneAddr");
		String module = form.get("blenModuleAddr");
		if (phoneAddress == null || phoneAddress.isEmpty() || form.get("mode") == null) {
			return false;
		}
		switch (form.get("mode")) {
		case "3002":
			String accept = form.get("blenAcceptPush");
			if (!"Y".equals(accept) && !"N".equals(accept)) {
				return false;
			}
			phone(phoneAddress).acceptsPush = "Y".equals(accept);
			phone(phoneAddress).language = form.get("blenLang");
			return true;
		case "3003":
			if (module == null || !phones.containsKey(phoneAddress.toUpperCase())) {
				return false;
			}
			if (phone(phoneAddress).acceptsPush) {
				phone(phoneAddress).pushes.add(module + " " + form.get("blenUserNickName"));
			}
			return true;
		case "3005":
			if (module == null || form.get("blenLang") == null) {
				return false;
			}
			phone(phoneAddress).moduleLanguages.put(module, form.get("blenLang"));
			return true;
		case "3007":
			if (module == null) {
				return false;
			}
			phone(phoneAddress).masterChanges.add(module);
			return true;
		default:
			return false;
		}
	}

	private static Map<String, String> parse(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("Push server stand-in listening on /JsonApi.action");
	}
}
