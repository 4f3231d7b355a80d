/*
 * Stand-in for the 3scale Account Management API: accounts and their applications kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps accounts and their applications in memory, numbered from one counter shared by both, and
 * answers only account lookup by username, signup, and listing, creating and deleting an account's
 * applications; the real Account Management API serves many more endpoints, and its access tokens
 * carry scopes and a read or write permission that this stub does not check.
 */
class ThreeScaleService implements HttpHandler {

    private static final Pattern APPLICATIONS = Pattern.compile("/admin/api/accounts/(\\d+)/applications(?:/(\\d+))?\\.json");

    private final String accessToken;
    private final Map<Integer, Map<String, Object>> accounts = new HashMap<>();
    private final Map<Integer, Map<Integer, Map<String, Object>>> applications = new HashMap<>();
    private int lastId;

    ThreeScaleService(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServers.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher applicationPath = APPLICATIONS.matcher(path);
        if (accessToken == null || !accessToken.equals(params.get("access_token"))) {
            StubServers.respond(exchange, 403, StubServers.error("forbidden", "access token invalid"));
        } else if (path.equals("/admin/api/accounts/find.json")) {
            Map<String, Object> account = accounts.values().stream()
                    .filter(a -> a.get("username").equals(params.get("username"))).findFirst().orElse(null);
            StubServers.respond(exchange, account == null ? 404 : 200, account == null ? Map.of() : Map.of("account", account));
        } else if (path.equals("/admin/api/signup.json") && method.equals("POST")) {
            Map<String, Object> account = entity(params, "org_name", "username", "org_id");
            accounts.put((Integer) account.get("id"), account);
            applications.put((Integer) account.get("id"), new LinkedHashMap<>());
            StubServers.respond(exchange, 201, Map.of("account", account));
        } else if (applicationPath.matches() && applications.containsKey(Integer.valueOf(applicationPath.group(1)))) {
            Map<Integer, Map<String, Object>> ofAccount = applications.get(Integer.valueOf(applicationPath.group(1)));
            if (applicationPath.group(2) == null && method.equals("POST")) {
                Map<String, Object> application = entity(params, "plan_id", "name", "description", "application_id");
                application.put("account_id", Integer.valueOf(applicationPath.group(1)));
                ofAccount.put((Integer) application.get("id"), application);
                StubServers.respond(exchange, 201, Map.of("application", application));
            } else if (applicationPath.group(2) == null) {
                List<Object> listed = new ArrayList<>();
                ofAccount.values().forEach(application -> listed.add(Map.of("application", application)));
                StubServers.respond(exchange, 200, Map.of("applications", listed));
            } else if (method.equals("DELETE") && ofAccount.remove(Integer.valueOf(applicationPath.group(2))) != null) {
                StubServers.respond(exchange, 200, Map.of());
            } else {
                StubServers.respond(exchange, 404, StubServers.error("not_found", "no such application"));
            }
        } else {
            StubServers.respond(exchange, 404, StubServers.error("not_found", path));
        }
    }

    private Map<String, Object> entity(Map<String, String> params, String... fields) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("id", ++lastId);
        for (String field : fields)
            entity.put(field, params.get(field));
        return entity;
    }
}
