/*
 * Gives Keycloak's realm resource mechanism a new UserResource on each getResource call, reusing
 * the session it was built with. close has nothing to release.
 */
package org.keycloak.authentication.user.rest;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class UserResourceProvider implements RealmResourceProvider {
    private final KeycloakSession session;

    UserResourceProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public Object getResource() {
        return new UserResource(session);
    }

    @Override
    public void close() {

    }
}
