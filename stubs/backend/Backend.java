/*
 * Stand-in for the school's backend, out of reach here (stubs/): prints and keeps each form that the app
 * POSTs (to /rfcheck_log.php and /position.php); a GET answers with what it kept.
 * Start: java stubs/backend/Backend.java [port], by default 8114, the port that service_url names.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class Backend {
    public static final StringBuffer kept = new StringBuffer();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8114;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String answer = "OK";
        if (exchange.getRequestMethod().equals("POST")) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = exchange.getRequestURI().getPath() + " " + URLDecoder.decode(form, StandardCharsets.UTF_8);
            System.out.println(line);
            kept.append(line).append('\n');
        } else {
            answer = kept.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
