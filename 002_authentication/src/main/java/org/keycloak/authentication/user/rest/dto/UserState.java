/*
 * Reply of the state endpoint, with four nullable flags; a null flag means the user lacked the
 * matching attribute. UserResource fills it through the Lombok builder.
 */
package org.keycloak.authentication.user.rest.dto;

import lombok.Builder;

@Builder
public class UserState {
    private Boolean phoneNumberVerified;
    private Boolean registered;
    /**
     * The only flag UserResource always sets, taken from the user's enabled state rather than from
     * an attribute.
     */
    private Boolean enabled;
    private Boolean hasComplexAdminRole;

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getHasComplexAdminRole() {
        return hasComplexAdminRole;
    }

    public UserState() {
    }

    public UserState(Boolean phoneNumberVerified, Boolean registered, Boolean enabled, Boolean hasComplexAdminRole) {
        this.phoneNumberVerified = phoneNumberVerified;
        this.registered = registered;
        this.enabled = enabled;
        this.hasComplexAdminRole = hasComplexAdminRole;
    }
}
