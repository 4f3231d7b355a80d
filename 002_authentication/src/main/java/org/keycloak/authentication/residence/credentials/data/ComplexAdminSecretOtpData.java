package org.keycloak.authentication.residence.credentials.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Stored as an empty JSON object.
 */
@JsonAutoDetect
public class ComplexAdminSecretOtpData {
}
