/*
 * Builds a realm whose direct grant flow checks the username, runs two conditional sub-flows, then
 * checks the password. Each sub-flow requires an OTP the test never sends. A grant therefore
 * returns 200 when neither condition holds and 401 when one does. Each test changes a condition's
 * config and restores it in a finally block, so the other test sees the original setup in any
 * order.
 */
package org.eltevia.security.it;

import static org.eltevia.security.it.KeycloakServer.addExecution;
import static org.eltevia.security.it.KeycloakServer.admin;
import static org.eltevia.security.it.KeycloakServer.form;
import static org.eltevia.security.it.KeycloakServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 002_authentication's two conditions, each guarding a conditional sub-flow that asks for an OTP the requests lack, in the
 * realm's direct grant flow.
 */
class ConditionalAuthenticatorsIT {

    static final String REALM = "conditions";
    static final String TOKEN = "/realms/" + REALM + "/protocol/openid-connect/token";
    /**
     * Config ids returned by addExecution, used later to rewrite each condition's settings.
     */
    static String bearerConfig;
    static String formConfig;

    @BeforeAll
    static void realm() throws Exception {
        KeycloakServer.createRealm(REALM);
        for (String username : List.of("alice", "bob")) {
            // Both users get the same password and an OTP credential.
            admin("POST", "/" + REALM + "/users", Map.of("username", username, "enabled", true, "credentials", List.of(
                    Map.of("type", "password", "value", "secret", "temporary", false),
                    Map.of("type", "otp", "secretData", "{\"value\":\"JBSWY3DPEHPK3PXP\"}",
                            "credentialData", "{\"subType\":\"totp\",\"digits\":6,\"period\":30,\"algorithm\":\"HmacSHA1\"}"))));
        }
        // A public client with direct access grants, so the password grant needs no client secret.
        admin("POST", "/" + REALM + "/clients", Map.of("clientId", "app", "publicClient", true, "directAccessGrantsEnabled", true));
        KeycloakServer.bindNewFlow(REALM, "conditional-grant", "directGrantFlow");
        addExecution(REALM, "conditional-grant", null, "direct-grant-validate-username", "REQUIRED", null);
        addExecution(REALM, "conditional-grant", "bearer-check", null, "CONDITIONAL", null);
        bearerConfig = addExecution(REALM, "bearer-check", null, "conditional-bearer-token", "REQUIRED", Map.of("not", "false"));
        addExecution(REALM, "bearer-check", null, "direct-grant-validate-otp", "REQUIRED", null);
        addExecution(REALM, "conditional-grant", "form-check", null, "CONDITIONAL", null);
        // This condition holds only when deny_me equals yes.
        formConfig = addExecution(REALM, "form-check", null, "conditional-form-parameter-value", "REQUIRED",
                Map.of("parameter_name", "deny_me", "parameter_expected_value", "yes", "not", "false"));
        addExecution(REALM, "form-check", null, "direct-grant-validate-otp", "REQUIRED", null);
        addExecution(REALM, "conditional-grant", null, "direct-grant-validate-password", "REQUIRED", null);
    }

    static int grant(String username, String bearer, String... extraForm) throws Exception {
        String body = form("client_id", "app", "grant_type", "password", "username", username, "password", "secret");
        // Extra form pairs are appended after &, and only the status code is returned.
        return send("POST", TOKEN, bearer, extraForm.length == 0 ? body : body + "&" + form(extraForm)).statusCode();
    }

    static void configure(String configId, Map<String, String> config) throws Exception {
        // The PUT replaces the whole config map, so every key the condition needs must be sent
        // again.
        admin("PUT", "/" + REALM + "/authentication/config/" + configId, Map.of("id", configId, "alias", configId, "config", config));
    }

    @Test
    void formParameterValueCondition() throws Exception {
        assertEquals(200, grant("alice", null));
        assertEquals(200, grant("alice", null, "deny_me", "no"));
        assertEquals(401, grant("alice", null, "deny_me", "yes"));
        // Without an expected value only presence counts, and not=true inverts the result. No
        // parameter now triggers the OTP step, and any value lets the grant through.
        configure(formConfig, Map.of("parameter_name", "deny_me", "not", "true"));
        try {
            assertEquals(401, grant("alice", null));
            assertEquals(200, grant("alice", null, "deny_me", "anything"));
        } finally {
            configure(formConfig, Map.of("parameter_name", "deny_me", "parameter_expected_value", "yes", "not", "false"));
        }
    }

    @Test
    void bearerTokenCondition() throws Exception {
        String alicesToken = KeycloakServer.passwordToken(REALM, "app", "alice", "secret");
        // The token belongs to the flow's user alice, so the condition holds and the OTP step
        // fails. Bob's grant and a malformed token both pass.
        assertEquals(401, grant("alice", alicesToken));
        assertEquals(200, grant("bob", alicesToken));
        assertEquals(200, grant("alice", "not-a-token"));
        configure(bearerConfig, Map.of("not", "true"));
        try {
            // Negated, alice's own token passes, and a request with no token is stopped.
            assertEquals(200, grant("alice", alicesToken));
            assertEquals(401, grant("alice", null));
        } finally {
            configure(bearerConfig, Map.of("not", "false"));
        }
    }
}
