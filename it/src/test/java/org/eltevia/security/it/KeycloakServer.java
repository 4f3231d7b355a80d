package org.eltevia.security.it;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.keycloak.util.JsonSerialization;

/**
 * The Keycloak with the three parts deployed and the stubs that ../start.sh starts before the
 * integration tests, driven over HTTP as a user would.
 */
public class KeycloakServer {

    public static final String URL = "http://127.0.0.1:" + System.getenv().getOrDefault("KC_PORT", "8080");
    public static final String STUBS_URL = "http://127.0.0.1:" + System.getenv().getOrDefault("STUBS_PORT", "8180");

    private static final HttpClient http = HttpClient.newHttpClient();

    /**
     * Sends a request; a Map or List body goes as JSON, a String body as a form.
     */
    public static HttpResponse<String> send(String method, String url, String bearer, Object body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : URL + url));
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        if (body instanceof String) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        } else if (body != null) {
            request.header("Content-Type", "application/json");
            body = JsonSerialization.writeValueAsString(body);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString((String) body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) throws IOException {
        return json(response.body());
    }

    public static JsonNode json(String body) throws IOException {
        return JsonSerialization.mapper.readTree(body);
    }

    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * A call of the admin REST API under /admin/realms, as the master realm's admin; fails unless it succeeds.
     */
    public static HttpResponse<String> admin(String method, String path, Object body) throws IOException, InterruptedException {
        HttpResponse<String> response = send(method, "/admin/realms" + path, adminToken(), body);
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException(method + " " + path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response;
    }

    public static String adminToken() throws IOException, InterruptedException {
        return passwordToken("master", "admin-cli", "admin", "admin");
    }

    /**
     * An access token of the realm's user, by the password grant of that client.
     */
    public static String passwordToken(String realm, String clientId, String username, String password) throws IOException, InterruptedException {
        return json(send("POST", "/realms/" + realm + "/protocol/openid-connect/token", null,
                form("client_id", clientId, "grant_type", "password", "username", username, "password", password)))
                .get("access_token").asText();
    }

    /**
     * Creates the realm anew.
     */
    public static void createRealm(String realm) throws IOException, InterruptedException {
        try {
            admin("DELETE", "/" + realm, null);
        } catch (IllegalStateException absent) {
            // a new realm
        }
        admin("POST", "", Map.of("realm", realm, "enabled", true));
    }

    /**
     * The id of what a POST to the admin API created.
     */
    public static String createdId(HttpResponse<String> created) {
        String location = created.headers().firstValue("Location").orElseThrow();
        return location.substring(location.lastIndexOf('/') + 1);
    }

    /**
     * Creates a user with a password and the given attributes; answers its id.
     */
    public static String createUser(String realm, String username, Map<String, Object> attributes) throws IOException, InterruptedException {
        return createdId(admin("POST", "/" + realm + "/users", Map.of("username", username, "enabled", true,
                "firstName", username, "lastName", username, "email", username + "@example.com",
                "attributes", attributes,
                "credentials", java.util.List.of(Map.of("type", "password", "value", "secret", "temporary", false)))));
    }

    /**
     * Adds a top-level flow and binds it as the realm's flow of that binding (browserFlow, directGrantFlow).
     */
    public static void bindNewFlow(String realm, String flow, String binding) throws IOException, InterruptedException {
        admin("POST", "/" + realm + "/authentication/flows", Map.of("alias", flow, "providerId", "basic-flow", "topLevel", true, "builtIn", false));
        admin("PUT", "/" + realm, Map.of("realm", realm, binding, flow));
    }

    /**
     * Adds a sub-flow, or with a provider an execution of it, to the flow with that requirement and, when
     * given, that config; answers the config's id.
     */
    public static String addExecution(String realm, String flow, String subFlow, String provider, String requirement, Map<String, String> config) throws IOException, InterruptedException {
        String executions = "/" + realm + "/authentication/flows/" + flow + "/executions";
        String id = provider == null
                ? createdId(admin("POST", executions + "/flow", Map.of("alias", subFlow, "type", "basic-flow", "description", subFlow)))
                : createdId(admin("POST", executions + "/execution", Map.of("provider", provider)));
        for (JsonNode execution : json(admin("GET", executions, null))) {
            if (execution.get("id").asText().equals(id) || subFlow != null && provider == null && subFlow.equals(execution.get("displayName").asText())) {
                ((com.fasterxml.jackson.databind.node.ObjectNode) execution).put("requirement", requirement);
                admin("PUT", executions, execution);
                return config == null ? null : createdId(admin("POST", "/" + realm + "/authentication/executions/" + execution.get("id").asText() + "/config",
                        Map.of("alias", flow + "-" + execution.get("id").asText(), "config", config)));
            }
        }
        throw new IllegalStateException("no execution " + id);
    }

    /**
     * A self-signed certificate of that subject, valid from an hour before to the given time, as base64 DER.
     */
    public static String certificate(String subjectDn, long notAfterMillis) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name subject = new X500Name(subjectDn);
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.nanoTime()),
                new Date(notAfterMillis - 7200_000), new Date(notAfterMillis), subject, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256WithRSA").build(keys.getPrivate()));
        return Base64.getEncoder().encodeToString(holder.getEncoded());
    }
}
