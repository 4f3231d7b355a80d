/*
 * Registers a realm REST resource under the id phone-identification and builds a new
 * UserResourceProvider for each session; init, postInit and close do nothing.
 */
package org.keycloak.authentication.user.rest;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class UserResourceProviderFactory implements RealmResourceProviderFactory {

    /**
     * Keycloak serves a realm resource provider under /realms/{realm}/ followed by this id.
     */
    public static final String PROVIDER_ID = "phone-identification";

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {
        return new UserResourceProvider(session);
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }
}
