/*
 * Holds a single complex code, built by the Lombok builder or parsed from JSON by valueOf with
 * Keycloak's shared Jackson mapper.
 */
package org.keycloak.authentication.residence.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.Builder;

import org.keycloak.util.JsonSerialization;

@Builder
public class ComplexAdminNameCredentialData {
    private String complexCode;

    public String getComplexCode() {
        return complexCode;
    }

    /**
     * Jackson builds instances through this no-argument constructor.
     */
    public ComplexAdminNameCredentialData() {
    }

    public ComplexAdminNameCredentialData(String complexCode) {
        this.complexCode = complexCode;
    }

    /**
     * Malformed text fails with JsonProcessingException.
     */
    public static ComplexAdminNameCredentialData valueOf(String json) throws JsonProcessingException {
        return JsonSerialization.mapper.readValue(json, ComplexAdminNameCredentialData.class);
    }
}
