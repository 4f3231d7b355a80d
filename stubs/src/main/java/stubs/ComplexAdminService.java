/*
 * Stand-in for the apartment-complex administration service. Its admins come from a file given at
 * its start, a line each: USERNAME CODE COMPLEX_CODE[,COMPLEX_CODE...]
 * GET ?username=&code= answers 200 {"complexCodes": [...]}, 404 for no admin, 403 for a wrong code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ComplexAdminService implements HttpHandler {

    private final Map<String, String[]> admins = new HashMap<>();

    ComplexAdminService(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3)
                admins.put(fields[0], fields);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServers.params(exchange);
        String[] admin = admins.get(params.get("username"));
        if (admin == null) {
            StubServers.respond(exchange, 404, StubServers.error("not_found", "no complex admin"));
        } else if (!admin[1].equals(params.get("code"))) {
            StubServers.respond(exchange, 403, StubServers.error("forbidden", "code refused"));
        } else {
            StubServers.respond(exchange, 200, Map.of("complexCodes", Arrays.asList(admin[2].split(","))));
        }
    }
}
