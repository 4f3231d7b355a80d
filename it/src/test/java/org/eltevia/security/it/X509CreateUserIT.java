/*
 * Sets up one realm whose browser flow offers certificate login that can create a missing user,
 * with the username and password form as the alternative, then checks three cases through signIn:
 * a known user, an unknown user created on first sign-in, and a missing or expired certificate
 * that falls back to the form. signIn follows the authorization-code flow to a token and reads the
 * username from its payload, while users counts accounts through the admin API. All tests share
 * the realm, so the names dave and erin must stay unused elsewhere.
 */
package org.eltevia.security.it;

import static org.eltevia.security.it.KeycloakServer.admin;
import static org.eltevia.security.it.KeycloakServer.certificate;
import static org.eltevia.security.it.KeycloakServer.form;
import static org.eltevia.security.it.KeycloakServer.json;
import static org.eltevia.security.it.KeycloakServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 003_x509's authenticator in the realm's browser flow, the certificate reaching Keycloak in the
 * ssl-client-cert header through the reverse-proxy certificate lookup that ../start.sh configures.
 */
class X509CreateUserIT {

    static final String REALM = "x509";
    static final String REDIRECT = "http://127.0.0.1/callback";
    static final String AUTH = "/realms/" + REALM + "/protocol/openid-connect/auth?client_id=web&response_type=code&scope=openid&redirect_uri=" + REDIRECT;
    /**
     * Computed once at class load, so every certificate built with it expires at the same instant,
     * one hour after loading.
     */
    static final long IN_AN_HOUR = System.currentTimeMillis() + 3600_000;

    @BeforeAll
    static void realm() throws Exception {
        KeycloakServer.createRealm(REALM);
        KeycloakServer.createUser(REALM, "carol", Map.of());
        // A public client needs no secret, so signIn can exchange the code with only client_id;
        // the redirect URI must match REDIRECT exactly.
        admin("POST", "/" + REALM + "/clients", Map.of("clientId", "web", "publicClient", true, "redirectUris", java.util.List.of(REDIRECT)));
        KeycloakServer.bindNewFlow(REALM, "x509-browser", "browserFlow");
        // The common name becomes the lookup key, so CN=carol finds carol; timestamp validation
        // makes an expired certificate fail, and with the confirmation page disallowed success
        // redirects at once, which signIn expects.
        KeycloakServer.addExecution(REALM, "x509-browser", null, "auth-x509-client-create-form", "ALTERNATIVE", Map.of(
                "x509-cert-auth.mapping-source-selection", "Subject's Common Name",
                "x509-cert-auth.mapper-selection", "Username or Email",
                "x509-cert-auth.timestamp-validation-enabled", "true",
                "x509-cert-auth.confirmation-page-disallowed", "true"));
        // Both executions are ALTERNATIVE, so when certificate login does not succeed the flow
        // shows this form instead.
        KeycloakServer.addExecution(REALM, "x509-browser", null, "auth-username-password-form", "ALTERNATIVE", null);
    }

    /** The username signed in with that certificate, or null when the login form is shown instead. */
    static String signIn(String certificate) throws Exception {
        HttpResponse<String> response = certificate == null ? send("GET", AUTH, null, null)
                : send("GET", AUTH, null, null, "ssl-client-cert", certificate);
        // A 200 page with the login form marks the fallback; anything else must be the redirect,
        // and no Location header makes orElseThrow fail the test.
        if (response.statusCode() == 200 && response.body().contains("kc-form-login")) {
            return null;
        }
        String location = response.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(REDIRECT), location);
        String code = location.replaceAll(".*[?&]code=([^&]+).*", "$1");
        String token = json(send("POST", "/realms/" + REALM + "/protocol/openid-connect/token", null,
                form("grant_type", "authorization_code", "client_id", "web", "redirect_uri", REDIRECT, "code", code)))
                .get("access_token").asText();
        // The second dot-separated part of the token is its base64url JSON payload, read here
        // without checking the signature.
        return json(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).get("preferred_username").asText();
    }

    static int users(String username) throws Exception {
        // exact=true counts only that exact username, so the result is 0 or 1.
        return json(admin("GET", "/" + REALM + "/users?exact=true&username=" + username, null)).size();
    }

    @Test
    void existingUserSignsIn() throws Exception {
        assertEquals("carol", signIn(certificate("CN=carol,O=Security", IN_AN_HOUR)));
        assertEquals(1, users("carol"));
    }

    @Test
    void missingUserIsCreatedAndSignsIn() throws Exception {
        assertEquals(0, users("dave"));
        assertEquals("dave", signIn(certificate("CN=dave,O=Security", IN_AN_HOUR)));
        assertEquals(1, users("dave"));
        // The second sign-in must find the user the first one created.
        assertEquals("dave", signIn(certificate("CN=dave,O=Security", IN_AN_HOUR)));
    }

    @Test
    void noCertificateOrAnExpiredOneGoesToTheLoginForm() throws Exception {
        assertEquals(null, signIn(null));
        assertEquals(null, signIn(certificate("CN=erin,O=Security", System.currentTimeMillis() - 60_000)));
        // Neither failed attempt may create a user.
        assertEquals(0, users("erin"));
    }
}
