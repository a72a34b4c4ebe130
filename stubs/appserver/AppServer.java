// Stand-in for the company's server, which can't be had here.
// Users come from stubs/users.txt ("id username password" a line).
package appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Serves one localhost path that checks the user and password query parameters against
 * stubs/users.txt, answering HTML when option is web and otherwise a JSON success array with id
 * and username.
 */
public class AppServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/public/AppRequest/AppRequest.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String[] user = null;
            for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
                String[] fields = line.split(" ");
                if (fields[1].equals(query.get("user")) && fields[2].equals(query.get("password"))) {
                    user = fields;
                }
            }
            String type = "text/html", body;
            if ("web".equals(query.get("option"))) {
                body = user == null ? "<h1>Acceso denegado</h1>" : "<h1>Bienvenido, " + user[1] + "</h1>";
            } else {
                type = "application/json";
                body = user == null ? "[{\"success\":false}]"
                        : "[{\"success\":true,\"id\":\"" + user[0] + "\",\"username\":\"" + user[1] + "\"}]";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
