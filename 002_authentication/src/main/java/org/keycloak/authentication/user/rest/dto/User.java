/*
 * Holds a user's name and a set of Boolean flags. It is built through the constructors or the
 * Lombok-generated builder. With getters only, its values cannot change after construction.
 */
package org.keycloak.authentication.user.rest.dto;

import lombok.Builder;

@Builder
public class User {
    private String name;
    /**
     * Held as a Boolean flag, not as the number's text.
     */
    private Boolean phoneNumber;
    private Boolean phoneNumberVerified;
    /**
     * Also a Boolean flag, not address text.
     */
    private Boolean address;
    private Boolean registered;
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public Boolean getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public Boolean getAddress() {
        return address;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Leaves every field null.
     */
    public User() {
    }

    public User(String name, Boolean phoneNumber, Boolean phoneNumberVerified, Boolean address, Boolean registered, Boolean enabled) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.phoneNumberVerified = phoneNumberVerified;
        this.address = address;
        this.registered = registered;
        this.enabled = enabled;
    }
}
