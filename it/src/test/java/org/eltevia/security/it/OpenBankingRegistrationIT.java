/*
 * Registers clients over HTTP through the Open Banking Brasil registration endpoint and checks
 * three things: the answers, the Keycloak client seen through the admin API, and the applications
 * the 3scale account endpoint lists. A realm with the needed client scopes and an initial access
 * token are made once before all tests and shared by them. Every request sends the certificate and
 * organization status as headers. Requests start from one valid default with a DADOS software
 * statement, and tests change single fields to reach each refusal. The registration test runs
 * create, read, update and delete in order, passing the newest registration access token to each
 * call.
 */
package org.eltevia.security.it;

import static org.eltevia.security.it.KeycloakServer.admin;
import static org.eltevia.security.it.KeycloakServer.certificate;
import static org.eltevia.security.it.KeycloakServer.json;
import static org.eltevia.security.it.KeycloakServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.util.JsonSerialization;

/**
 * 001_custom's Open Banking Brasil client registration at /realms/{realm}/clients-registrations/openbanking-brasil,
 * with the validation service and 3scale stubs that ../start.sh starts.
 */
class OpenBankingRegistrationIT {

    static final String REALM = "openbanking";
    static final String REGISTRATION = "/realms/" + REALM + "/clients-registrations/openbanking-brasil";
    static final String REDIRECT = "https://tpp.example.com.br/callback";
    static final String JWKS_URI = "https://keystore.example.com.br/org-1/software-1.jwks";
    /**
     * The certificate travels in the ssl-client-cert header, so it is PEM-wrapped and URL-encoded.
     * Its UID=software-1 matches the statement's software_id.
     */
    static final String CERT = URLEncoder.encode("-----BEGIN CERTIFICATE-----\n" + certificate("CN=tpp,OU=org-1,UID=software-1") + "\n-----END CERTIFICATE-----", StandardCharsets.UTF_8);
    /**
     * Set by realm() before any test, and shared by every registration in the main realm.
     */
    static String initialAccessToken;

    /**
     * Wraps the checked exception so that the static field initializer can call it.
     */
    static String certificate(String dn) {
        try {
            // The certificate ends one hour from now, and KeycloakServer.certificate starts it
            // 7200000 ms (two hours) before that end, so it is valid from one hour ago.
            return KeycloakServer.certificate(dn, System.currentTimeMillis() + 3600_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void realm() throws Exception {
        // consent:1 is included because every registration gets it, as the realm-lacking test
        // shows.
        initialAccessToken = realmWithScopes(REALM, List.of("openid", "accounts", "payments", "consents", "resources", "consent:1"));
    }

    /** Creates the realm with these client scopes; answers an initial access token for registrations in it. */
    static String realmWithScopes(String realm, List<String> scopes) throws Exception {
        // createRealm deletes any realm of that name first, so objects from an earlier run do not
        // remain.
        KeycloakServer.createRealm(realm);
        for (String scope : scopes) {
            // realm optional scopes, which the registration policy "Allowed Client Scopes" lets clients have
            String id = KeycloakServer.createdId(admin("POST", "/" + realm + "/client-scopes", Map.of("name", scope, "protocol", "openid-connect")));
            // The scope id in the path is enough; the PUT has no body.
            admin("PUT", "/" + realm + "/default-optional-client-scopes/" + id, null);
        }
        // An expiration of 0 gives the token no time limit, and a count of 100 allows enough
        // registrations for all tests sharing it.
        return json(admin("POST", "/" + realm + "/clients-initial-access", Map.of("expiration", 0, "count", 100))).get("token").asText();
    }

    /** A software statement: an SSA of the directory, with these claims. */
    static String softwareStatement(List<String> roles) throws Exception {
        // The claims reuse the class constants, so the client name, certificate UID, jwks URL and
        // redirect URI checks all line up with them.
        Map<String, Object> claims = Map.of("software_id", "software-1", "org_id", "org-1", "org_name", "Org One",
                "org_number", "12345678000199", "software_jwks_uri", JWKS_URI,
                "software_redirect_uris", List.of(REDIRECT), "software_roles", roles);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Joins a base64url header and claims with a fixed third segment; no signature is computed
        // over the first two.
        return base64.encodeToString("{\"alg\":\"PS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(JsonSerialization.writeValueAsBytes(claims)) + ".c2lnbmF0dXJl";
    }

    /** A registration request with a software statement of the DADOS role; changes replace or, with null, remove fields. */
    static Map<String, Object> request(Object... changes) throws Exception {
        // The default is copied into a HashMap because Map.of is immutable and refuses changes and
        // nulls.
        Map<String, Object> request = new HashMap<>(Map.of("software_statement", softwareStatement(List.of("DADOS")),
                "redirect_uris", List.of(REDIRECT), "jwks_uri", JWKS_URI,
                "token_endpoint_auth_method", "private_key_jwt", "scope", "openid accounts payments"));
        for (int i = 0; i < changes.length; i += 2) {
            // changes alternate names and values; an odd count throws on changes[i + 1].
            request.put((String) changes[i], changes[i + 1]);
            // HashMap keeps null values, so removing null right after each put drops the field
            // just set. For example, request("software_statement", null) yields a request without
            // a statement.
            request.values().remove(null);
        }
        return request;
    }

    static HttpResponse<String> send(String method, String path, String token, Map<String, Object> body, String certificate, String orgStatus) throws Exception {
        // The trailing strings are name-value header pairs passed on to
        // HttpRequest.Builder.headers.
        return KeycloakServer.send(method, REGISTRATION + path, token, body, "ssl-client-cert", certificate, "org_status", orgStatus);
    }

    static HttpResponse<String> register(Map<String, Object> request) throws Exception {
        // The default registration uses the shared token, the valid certificate and status Active.
        return send("POST", "", initialAccessToken, request, CERT, "Active");
    }

    /** The client ids of the 3scale applications of the account. */
    static List<String> applications(String accountId) throws Exception {
        List<String> clientIds = new java.util.ArrayList<>();
        // Reads the account's applications from the 3scale admin API at STUBS_URL and collects
        // each application_id.
        json(KeycloakServer.send("GET", KeycloakServer.STUBS_URL + "/admin/api/accounts/" + accountId + "/applications.json?access_token=stub-token", null, null))
                .get("applications").forEach(application -> clientIds.add(application.get("application").get("application_id").asText()));
        return clientIds;
    }

    @Test
    void registerReadUpdateAndDeleteWithASoftwareStatement() throws Exception {
        HttpResponse<String> created = register(request());
        assertEquals(201, created.statusCode(), created.body());
        JsonNode registration = json(created);
        String clientId = registration.get("client_id").asText();
        // Only the first answered redirect URI is compared.
        assertEquals(List.of(REDIRECT), List.of(registration.get("redirect_uris").get(0).asText()));
        assertTrue(registration.get("registration_client_uri").asText().endsWith(REGISTRATION + "/" + clientId));
        // payments is validated, but the DADOS role does not permit it
        assertEquals(Set.of("openid", "accounts"), Set.of(registration.get("scope").asText().split(" ")));
        assertTrue(registration.has("registration_access_token"));

        JsonNode client = json(admin("GET", "/" + REALM + "/clients?clientId=" + clientId, null)).get(0);
        assertEquals(REDIRECT, client.get("redirectUris").get(0).asText());
        // The client is expected to bind mutual TLS through a subject DN pattern built from the
        // certificate's UID.
        assertEquals("^.*UID=software-1.*$", client.get("attributes").get("x509.subjectdn").asText());
        assertEquals(JWKS_URI, client.get("attributes").get("jwks.url").asText());
        assertEquals("software-1", client.get("name").asText());
        // The account id stored on the client is used to look up the 3scale applications after
        // creation and again after deletion.
        String accountId = client.get("attributes").get("three_scale_account_id").asText();
        assertTrue(applications(accountId).contains(clientId));

        // Reading uses the registration access token from the creation answer.
        HttpResponse<String> read = send("GET", "/" + clientId, registration.get("registration_access_token").asText(), null, CERT, "Active");
        assertEquals(200, read.statusCode(), read.body());
        assertTrue(List.of(json(read).get("scope").asText().split(" ")).contains("openid"));

        // A read answer may carry a new registration access token; if not, the creation token is
        // kept.
        String token = json(read).has("registration_access_token") ? json(read).get("registration_access_token").asText()
                : registration.get("registration_access_token").asText();
        HttpResponse<String> updated = send("PUT", "/" + clientId, token, request("client_id", clientId), CERT, "Active");
        assertEquals(200, updated.statusCode(), updated.body());
        token = json(updated).get("registration_access_token").asText();
        // Each successful update answers a fresh token, used from here on. An update without a
        // software statement is expected to fail with 400 and that description.
        HttpResponse<String> noSsa = send("PUT", "/" + clientId, token, request("client_id", clientId, "software_statement", null), CERT, "Active");
        assertEquals(400, noSsa.statusCode());
        assertEquals("SSA not present", json(noSsa).get("error_description").asText());

        // Deleting uses the token from the successful update.
        assertEquals(204, send("DELETE", "/" + clientId, token, null, CERT, "Active").statusCode());
        assertEquals(0, json(admin("GET", "/" + REALM + "/clients?clientId=" + clientId, null)).size());
        // Deletion is expected to remove both the Keycloak client and its 3scale application.
        assertFalse(applications(accountId).contains(clientId));
    }

    @Test
    void softwareRolesLimitTheAnsweredScopes() throws Exception {
        HttpResponse<String> created = register(request("software_statement", softwareStatement(List.of("PAGTO"))));
        assertEquals(201, created.statusCode(), created.body());
        // With the PAGTO role the answer keeps openid and payments and drops the requested
        // accounts.
        assertEquals(Set.of("openid", "payments"), Set.of(json(created).get("scope").asText().split(" ")));
    }

    @Test
    void registerWithoutSoftwareStatement() throws Exception {
        // Without a software statement the registration is expected to succeed as a plain client
        // holding a client secret.
        HttpResponse<String> created = register(Map.of("redirect_uris", List.of(REDIRECT)));
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(json(created).has("client_secret"));
        JsonNode client = json(admin("GET", "/" + REALM + "/clients?clientId=" + json(created).get("client_id").asText(), null)).get(0);
        assertEquals(REDIRECT, client.get("redirectUris").get(0).asText());
    }

    @Test
    void invalidClientMetadataIsRefused() throws Exception {
        Map<String, Object> jwks = Map.of("keys", List.of(Map.of("kty", "RSA", "kid", "k1", "use", "sig", "e", "AQAB", "n", "qwerty")));
        // Each request differs from the valid default in one field: redirect URIs missing or
        // empty; jwks_uri missing, blank or on another host; or an inline jwks added beside
        // jwks_uri. All are expected to fail with invalid_client_metadata. The request text is the
        // assertion message, so a failure shows which case broke.
        for (Map<String, Object> request : List.of(request("redirect_uris", null), request("redirect_uris", List.of()),
                request("jwks_uri", null), request("jwks_uri", " "), request("jwks_uri", "https://elsewhere.example.com.br/software-1.jwks"),
                request("jwks", jwks), request("jwks_uri", "https://keystore.example.com/software-1.jwks"))) {
            HttpResponse<String> refused = register(request);
            assertEquals(400, refused.statusCode(), request.toString());
            assertEquals("invalid_client_metadata", json(refused).get("error").asText());
        }
    }

    @Test
    void scopeTheRealmLacksIsAPreconditionRequired() throws Exception {
        // the realm lacks consent:1, which every registration gets
        String token = realmWithScopes(REALM + "-lacking", List.of("openid", "accounts", "payments", "consents", "resources"));
        // The path for the second realm is made by replacing the realm segment of REGISTRATION. A
        // realm lacking consent:1 is expected to answer 428 Precondition Required.
        HttpResponse<String> refused = KeycloakServer.send("POST", REGISTRATION.replace("/" + REALM + "/", "/" + REALM + "-lacking/"), token, request(),
                "ssl-client-cert", CERT, "org_status", "Active");
        assertEquals(428, refused.statusCode(), refused.body());
    }

    @Test
    void certificateWithoutTheUidOfTheHeaderIsAnExpectationFailed() throws Exception {
        // This certificate is neither PEM-wrapped nor given a UID, while the UID header names
        // software-1, so the expected answer is 417.
        String noUid = URLEncoder.encode(certificate("CN=tpp,OU=org-1"), StandardCharsets.UTF_8);
        HttpResponse<String> refused = KeycloakServer.send("POST", REGISTRATION, initialAccessToken, request(),
                "ssl-client-cert", noUid, "org_status", "Active", "UID", "software-1");
        assertEquals(417, refused.statusCode(), refused.body());
        assertEquals("UID could not be found on cert DN", json(refused).get("error").asText());
    }

    @Test
    void validationServiceRefusalIsAnswered() throws Exception {
        // An organization status of Inactive is expected to give 403 with
        // unapproved_software_statement.
        HttpResponse<String> refused = send("POST", "", initialAccessToken, request(), CERT, "Inactive");
        assertEquals(403, refused.statusCode());
        assertEquals("unapproved_software_statement", json(refused).get("error").asText());
        // This redirect URI differs from the statement's only one, so the expected answer is 400
        // with invalid_redirect_uri.
        refused = register(request("redirect_uris", List.of("https://tpp.example.com.br/elsewhere")));
        assertEquals(400, refused.statusCode());
        assertEquals("invalid_redirect_uri", json(refused).get("error").asText());
    }
}
