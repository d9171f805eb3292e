/*
 * Stand-in for the school's backend, which can't be had here (stubs/): accepts the app's POSTs to
 * /rfcheck_log.php and /position.php, prints each form it receives and keeps them; a GET answers with
 * what it has kept. Start: java stubs/backend/Backend.java [port] (8114 by default, as service_url names).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Backend implements HttpHandler {
    public final StringBuffer kept = new StringBuffer();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8114);
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend);
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
        return backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String line = exchange.getRequestURI().getPath() + " " + URLDecoder.decode(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            System.out.println(line);
            kept.append(line).append('\n');
        }
        byte[] answer = (exchange.getRequestMethod().equals("POST") ? "OK" : kept.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }
}
