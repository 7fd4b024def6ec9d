/*
 * Answers the connector's paths from memory on the loopback address, one request at a time. A
 * request without the configured Basic header gets 401; reset clears everything, a transaction
 * opens a project and drops its targets and messages, load stores each path=text line with its
 * messages, and message queries filter by kind, owner prefix and optional target. Unknown
 * projects, and loads without a transaction, get 404.
 */
package com.vd.cc.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import com.vd.communication.data.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.stream.Collectors;

/** Stand-in for the Cloud-Connector server; a model holds a target a line as path=text. */
public class CloudConnectorServer {

	private final HttpServer server;
	private final String authorization;
	private final ProjectList projects = new ProjectList();
	private final Set<Long> transactions = new HashSet<>();
	/** targets by "project/generator/path"; messages as { kind, "project/generator/", path, text } */
	private final Map<String, String> targets = new HashMap<>();
	private final List<String[]> messages = new ArrayList<>();
	public volatile int watchdogCalls;

	public CloudConnectorServer(int port, String user, String password, String... projects) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
		for (String project : projects) {
			this.projects.put(Long.valueOf(project.split("=")[0]), project.split("=")[1]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ccdelegate/1.0/jaxrs/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Cloud-Connector stand-in on port " + new CloudConnectorServer(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String query = uri.getRawQuery(), body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		Object answer = 401;
		if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer = answer(uri.getPath().substring(22).split("/"), query == null ? "" : URLDecoder.decode(query.substring(7), UTF_8), body);
		} else {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (answer instanceof byte[] bytes) {
			out.write(bytes);
		} else if (answer != null && !(answer instanceof Integer)) {
			new ObjectOutputStream(out).writeObject(answer);
		}
		exchange.sendResponseHeaders(answer instanceof Integer status ? status : 200, out.size() == 0 ? -1 : out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	/** @return the object to send, a content's bytes, or the status of a refusal */
	private Object answer(String[] path, String target, String body) {
		if (path[0].equals("reset")) {
			transactions.clear();
			targets.clear();
			messages.clear();
			return null;
		} else if (path[0].equals("watchdog")) {
			watchdogCalls++;
			return null;
		} else if (path.length == 1) {
			return projects;
		}
		Long project = Long.valueOf(path[1]);
		String owner = project + "/" + (path.length > 4 ? path[3] + "/" : "");
		String action = path[path.length - 1];
		String content = targets.get(owner + target);
		if (!projects.containsKey(project) || action.equals("load") && !transactions.contains(project)) {
			return 404;
		} else if (action.equals("transaction")) {
			transactions.add(project);
			targets.keySet().removeIf(key -> key.startsWith(owner));
			messages.removeIf(message -> message[1].startsWith(owner));
		} else if (action.equals("load")) {
			LoadResultList loaded = new LoadResultList();
			for (String line : body.split("\r?\n")) {
				String[] pathText = line.split("=", 2);
				if (pathText.length < 2) {
					messages.add(new String[] { "errors", owner, "", "no target in line " + line });
					continue;
				}
				targets.put(owner + pathText[0], pathText[1]);
				loaded.add(URI.create(pathText[0]));
				messages.add(new String[] { "infos", owner, pathText[0], "generated " + pathText[0] });
				if (pathText[1].isEmpty()) {
					messages.add(new String[] { "warnings", owner, pathText[0], "empty target " + pathText[0] });
				}
			}
			return loaded;
		} else if (action.equals("transform")) {
			return content == null ? 410 : new TransformationResult(content.getBytes(UTF_8));
		} else if (action.equals("content")) {
			return content == null ? 404 : content.getBytes(UTF_8);
		} else {
			return messages.stream().filter(message -> message[0].equals(action) && message[1].startsWith(owner) && (target.isEmpty() || target.equals(message[2])))
					.map(message -> message[3]).collect(Collectors.toCollection(Messages::new));
		}
		return null;
	}
}
