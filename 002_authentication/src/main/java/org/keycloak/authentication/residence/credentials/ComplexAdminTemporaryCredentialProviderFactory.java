/*
 * Factory registered under complex-admin-temporary that builds a
 * ComplexAdminTemporaryCredentialProvider for each session. Unlike the complex-admin factory, its
 * id equals the credential type that its provider handles.
 */
package org.keycloak.authentication.residence.credentials;

import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialProviderFactory;
import org.keycloak.models.KeycloakSession;

public class ComplexAdminTemporaryCredentialProviderFactory implements CredentialProviderFactory<ComplexAdminTemporaryCredentialProvider> {

    public static final String PROVIDER_ID = "complex-admin-temporary";
    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public CredentialProvider create(KeycloakSession session) {
        return new ComplexAdminTemporaryCredentialProvider(session);
    }
}
