/*
 * verify maps the service's answer to three outcomes. A 200 gives a credential model built from
 * the returned complex codes, and a 404 gives null. A missing setting, a transport failure, any
 * other status or an unreadable body gives a ValidatingFailure.
 */
package org.keycloak.authentication.residence.integrated;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import net.interus.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.keycloak.authentication.residence.credentials.ComplexAdminCredentialModel;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminCredentialOtpData;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminSecretOtpData;

/**
 * Asks the apartment-complex administration service, at the URL of the COMPLEX_ADMIN_API_URL setting,
 * whether a user administers complexes and its code is right.
 */
public class APTComplexAdminVerifier {
    private static final Logger logger = Logger.getLogger(APTComplexAdminVerifier.class);

    public static final String COMPLEX_ADMIN_API_URL = "COMPLEX_ADMIN_API_URL";

    /**
     * One HttpClient, shared by every instance and every call.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    public ComplexAdminCredentialModel verify(String username, String code) throws ValidatingFailure {
        String url = System.getenv(COMPLEX_ADMIN_API_URL);
        // Checked before any request, so a missing setting fails the check instead of building a
        // request from a bad URI.
        if (url == null) {
            throw new ValidatingFailure(COMPLEX_ADMIN_API_URL + " is not set");
        }
        // Parameters are appended after ?, so the setting must hold no query of its own. A
        // username "a b" is sent as username=a+b.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "?username=" + encode(username) + "&code=" + encode(code))).GET().build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // An interruption is reported the same way as an I/O failure.
            throw new ValidatingFailure("complex admin service cannot answer: " + e.getMessage());
        }
        logger.debugf("complex admin service answered %d for %s", response.statusCode(), username);
        if (response.statusCode() == 404) {
            // the user administers no complex
            return null;
        }
        // Only 200 succeeds: a 201 or 204 is refused just like a 500.
        if (response.statusCode() != 200) {
            throw new ValidatingFailure("complex admin code refused: " + response.statusCode());
        }
        try {
            // The secret side is always an empty object; all the data comes from the answer body.
            return new ComplexAdminCredentialModel(ComplexAdminCredentialOtpData.valueOf(response.body()), new ComplexAdminSecretOtpData());
        } catch (IOException e) {
            throw new ValidatingFailure("complex admin service answer unreadable: " + e.getMessage());
        }
    }

    private static String encode(String value) {
        // A null value is sent as an empty parameter, for example code=.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
