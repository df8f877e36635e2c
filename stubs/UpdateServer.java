/*
 * Stand-in for the app's update server (http://update.example/), which can't be had here.
 * Run: java stubs/UpdateServer.java VERSION UPDATEYN MARKETURL MESSAGE
 * On 127.0.0.1 port 80 it answers the app's request (view=action, action=init, actionType=updateInfo)
 * with {"result":[{"version","updateYN","marketUrl","updateMsg"}]} from its arguments; others get 400.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		start(args);
	}

	public static HttpServer start(String... args) throws Exception {
		String[] names = {"version", "updateYN", "marketUrl", "updateMsg"};
		StringBuilder answer = new StringBuilder("{\"result\":[{");
		for (int i = 0; i < names.length; i++) {
			answer.append(i > 0 ? ",\"" : "\"").append(names[i]).append("\":\"").append(args[i]).append('"');
		}
		byte[] body = answer.append("}]}").toString().getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			List<String> form = Arrays.asList(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"));
			boolean update = form.containsAll(List.of("view=action", "action=init", "actionType=updateInfo"));
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(update ? 200 : 400, update ? body.length : -1);
			if (update) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
