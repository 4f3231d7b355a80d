/*
 * Holds one name, built by the Lombok builder or parsed from JSON such as {"name":"x"} by valueOf
 * with Keycloak's shared Jackson mapper. valueOf throws JsonProcessingException on malformed text.
 */
package org.keycloak.authentication.residence.credentials.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.Builder;

import org.keycloak.util.JsonSerialization;

@Builder
public class ComplexAdminNameSecretData {
    private String name;

    public String getName() {
        return name;
    }

    public ComplexAdminNameSecretData() {
    }

    public ComplexAdminNameSecretData(String name) {
        this.name = name;
    }

    public static ComplexAdminNameSecretData valueOf(String json) throws JsonProcessingException {
        return JsonSerialization.mapper.readValue(json, ComplexAdminNameSecretData.class);
    }
}
