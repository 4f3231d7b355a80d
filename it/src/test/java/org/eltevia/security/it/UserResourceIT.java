/*
 * Creates a realm with one resident whose attributes hold a phone number and flags, gets that
 * user's token, and then calls the phone identification resource. For a known number the state
 * endpoint is expected to answer the user's flags to a bearer of the realm. It should answer no
 * content for an unknown number and 400 without a usable number.
 */
package org.eltevia.security.it;

import static org.eltevia.security.it.KeycloakServer.json;
import static org.eltevia.security.it.KeycloakServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 002_authentication's user REST resource at /realms/{realm}/phone-identification.
 */
class UserResourceIT {

    static final String REALM = "phone";
    static final String RESOURCE = "/realms/" + REALM + "/phone-identification";
    static String token;

    @BeforeAll
    static void realm() throws Exception {
        KeycloakServer.createRealm(REALM);
        // Attribute values are lists of strings, and the state answer is expected to give the
        // flags back as booleans.
        KeycloakServer.createUser(REALM, "resident", Map.of("phoneNumber", List.of("+5511999990000"),
                "registered", List.of("true"), "phoneNumberVerified", List.of("false"), "hasComplexAdminRole", List.of("true")));
        // The password is secret because createUser gives every user that password.
        token = KeycloakServer.passwordToken(REALM, "admin-cli", "resident", "secret");
    }

    @Test
    void hello() throws Exception {
        // The greeting is expected without any token.
        assertEquals("Hello Phone Identification of " + REALM, send("GET", RESOURCE, null, null).body());
    }

    @Test
    void stateOfTheUserWithThatPhoneNumberForABearerOfTheRealmOnly() throws Exception {
        // A call without a bearer token is expected to get 401.
        assertEquals(401, send("POST", RESOURCE + "/state", null, Map.of("phoneNumber", "+5511999990000")).statusCode());
        HttpResponse<String> response = send("POST", RESOURCE + "/state", token, Map.of("phoneNumber", "+5511999990000"));
        assertEquals(200, response.statusCode());
        JsonNode state = json(response);
        assertEquals(true, state.get("enabled").asBoolean());
        assertEquals(true, state.get("registered").asBoolean());
        assertEquals(false, state.get("phoneNumberVerified").asBoolean());
        assertEquals(true, state.get("hasComplexAdminRole").asBoolean());
    }

    @Test
    void noContentForAnUnknownNumberAndBadRequestWithoutOne() throws Exception {
        assertEquals(204, send("POST", RESOURCE + "/state", token, Map.of("phoneNumber", "+5511000000000")).statusCode());
        // A missing number and an empty one are both expected to get 400.
        assertEquals(400, send("POST", RESOURCE + "/state", token, Map.of()).statusCode());
        assertEquals(400, send("POST", RESOURCE + "/state", token, Map.of("phoneNumber", "")).statusCode());
    }
}
