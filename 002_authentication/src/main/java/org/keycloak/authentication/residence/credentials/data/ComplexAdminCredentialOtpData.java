/*
 * A JSON-readable holder of complex codes. valueOf parses text such as
 * {"complexCodes":["A1","B2"]} with Keycloak's shared Jackson mapper, and the Lombok builder
 * offers a second way to build one.
 */
package org.keycloak.authentication.residence.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import lombok.Builder;

import org.keycloak.util.JsonSerialization;

/**
 * The complexes a verified complex admin administers.
 */
@Builder
public class ComplexAdminCredentialOtpData {
    private List<String> complexCodes;

    public List<String> getComplexCodes() {
        return complexCodes;
    }

    public ComplexAdminCredentialOtpData() {
    }

    public ComplexAdminCredentialOtpData(List<String> complexCodes) {
        this.complexCodes = complexCodes;
    }

    /**
     * Throws JsonProcessingException when the text is not valid JSON for this class.
     */
    public static ComplexAdminCredentialOtpData valueOf(String json) throws JsonProcessingException {
        return JsonSerialization.mapper.readValue(json, ComplexAdminCredentialOtpData.class);
    }
}
