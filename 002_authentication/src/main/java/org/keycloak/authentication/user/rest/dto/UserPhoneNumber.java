/*
 * Request body of the state endpoint, holding a phone number and a country code; UserResource
 * reads only getPhoneNumber.
 */
package org.keycloak.authentication.user.rest.dto;

import lombok.Builder;

@Builder
public class UserPhoneNumber {
    private String phoneNumber;
    private String phoneCountryCode;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    /**
     * Leaves both fields null, which the state endpoint rejects as a missing phone number.
     */
    public UserPhoneNumber() {
    }

    public UserPhoneNumber(String phoneNumber, String phoneCountryCode) {
        this.phoneNumber = phoneNumber;
        this.phoneCountryCode = phoneCountryCode;
    }
}
