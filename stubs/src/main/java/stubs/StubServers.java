/*
 * Stand-ins for the outside services the parts call, on one HTTP server of 127.0.0.1:
 *   /validation     the registration validation service of 001_custom (ValidationService)
 *   /admin/api/     the 3scale Account Management API of 001_custom (ThreeScaleService)
 *   /complex-admin  the apartment-complex administration service of 002_authentication (ComplexAdminService)
 * Usage: StubServers PORT COMPLEX_ADMINS_FILE; the 3scale access token is THREESCALE_SERVICE_TOKEN.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServers {

    static final Gson gson = new Gson();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/validation", new ValidationService());
        server.createContext("/admin/api/", new ThreeScaleService(System.getenv("THREESCALE_SERVICE_TOKEN")));
        server.createContext("/complex-admin", new ComplexAdminService(Path.of(args[1])));
        server.start();
        System.out.println("stubs listening on 127.0.0.1:" + args[0]);
    }

    static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> error(String error, String description) {
        return Map.of("error", error, "error_description", description);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The query string and, for a form post, the form's fields. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = exchange.getRequestURI().getRawQuery() + "&" + body(exchange);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }
}
