/*
 * Stand-in for the registration validation service: checks a registration against its software
 * statement (SSA) and answers the validated registration built from the request and the SSA's claims.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class ValidationService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = StubServers.gson.fromJson(StubServers.body(exchange), JsonObject.class);
        JsonObject ssa;
        try {
            String[] parts = request.get("software_statement").getAsString().split("\\.");
            ssa = StubServers.gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            StubServers.respond(exchange, 400, StubServers.error("invalid_software_statement", "the software statement cannot be read"));
            return;
        }
        if (!"Active".equals(exchange.getRequestHeaders().getFirst("org_status"))) {
            StubServers.respond(exchange, 403, StubServers.error("unapproved_software_statement", "the organisation is not active"));
            return;
        }
        JsonArray redirectUris = request.has("redirect_uris") ? request.getAsJsonArray("redirect_uris") : new JsonArray();
        for (var uri : redirectUris) {
            if (!ssa.has("software_redirect_uris") || !ssa.getAsJsonArray("software_redirect_uris").contains(uri)) {
                StubServers.respond(exchange, 400, StubServers.error("invalid_redirect_uri", uri.getAsString() + " is not in the software statement"));
                return;
            }
        }
        JsonObject validated = new JsonObject();
        validated.add("redirect_uris", redirectUris);
        validated.add("jwks_uri", ssa.get("software_jwks_uri"));
        for (String claim : new String[] { "software_id", "org_id", "org_name", "org_number" })
            validated.add(claim, ssa.get(claim));
        JsonArray scopes = new JsonArray();
        if (request.has("scope"))
            for (String scope : request.get("scope").getAsString().split(" "))
                scopes.add(scope);
        validated.add("client_scopes", scopes);
        validated.add("token_endpoint_auth_method", request.get("token_endpoint_auth_method"));
        validated.add("software_statement", request.get("software_statement"));
        StubServers.respond(exchange, 200, validated);
    }
}
