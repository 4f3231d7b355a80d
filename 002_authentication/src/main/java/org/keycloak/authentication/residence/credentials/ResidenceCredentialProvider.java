/*
 * Lets Keycloak create, delete and read residence-type credentials for a user, storing them
 * through the user's credential manager. It also describes the type as a removable two-factor
 * credential named residence.
 */
package org.keycloak.authentication.residence.credentials;

import org.jboss.logging.Logger;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class ResidenceCredentialProvider implements CredentialProvider<ResidenceCredentialModel> {
    private static final Logger logger = Logger.getLogger(ResidenceCredentialProvider.class);

    private final KeycloakSession session;

    public ResidenceCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public String getType() {
        return ResidenceCredentialModel.TYPE;
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, ResidenceCredentialModel credential) {
        // Keeps a creation time the caller already set; only a missing one is stamped with the
        // current time in milliseconds.
        if (credential.getCreatedDate() == null) {
            credential.setCreatedDate(Time.currentTimeMillis());
        }
        logger.info(String.format("Credential create"));
        // Callers get back the stored model that the credential manager returns, not the argument.
        return user.credentialManager().createStoredCredential(credential);
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        // Returns whatever the credential manager reports for removing that id.
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public ResidenceCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ResidenceCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        // The session held since construction is used only here, to build the metadata.
        return CredentialTypeMetadata.builder()
                .type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName("residence")
                .createAction("residence")
                .removeable(true)
                .build(session);
    }
}
