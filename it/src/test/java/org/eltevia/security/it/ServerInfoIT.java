/*
 * Fetches the server info as the master admin and checks that each expected provider id is listed
 * under its SPI.
 */
package org.eltevia.security.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The providers of the three parts, as Keycloak's server info lists them once ../start.sh deployed them.
 */
class ServerInfoIT {

    @Test
    void everyProviderOfThePartsIsListed() throws Exception {
        JsonNode providers = KeycloakServer.json(KeycloakServer.send("GET", "/admin/serverinfo", KeycloakServer.adminToken(), null)).get("providers");
        Map<String, String> expected = Map.of("openbanking-brasil", "client-registration", "complex-admin", "credential",
                "complex-admin-temporary", "credential", "residence", "credential", "conditional-bearer-token", "authenticator",
                "conditional-form-parameter-value", "authenticator", "phone-identification", "realm-restapi-extension",
                "auth-x509-client-create-form", "authenticator");
        // Each pair is checked on its own, and a failure names the SPI and the id.
        expected.forEach((id, spi) -> assertTrue(providers.get(spi).get("providers").has(id), spi + " " + id));
    }
}
