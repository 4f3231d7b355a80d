/*
 * Validates the complex-admin-temporary credential and records it on the user. isValid accepts a
 * ComplexAdminNameCredentialInputModel when its name matches the user's first name and the user
 * may administer its complex code. It then builds credential data holding the complex code and
 * secret data holding the name, and passes them to upsertCredential. That method overwrites the
 * first stored credential of this type or, when none exists, goes through createCredential. All
 * stored state lives in the user's credential manager, and the session is used only to build the
 * type metadata.
 */
package org.keycloak.authentication.residence.credentials;

import java.io.IOException;
import java.util.Optional;

import org.jboss.logging.Logger;
import org.keycloak.authentication.residence.UserComplexAdminAttributes;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminNameCredentialData;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminNameSecretData;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.credential.CredentialTypeMetadata;
import org.keycloak.credential.CredentialTypeMetadataContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class ComplexAdminTemporaryCredentialProvider implements CredentialProvider<ComplexAdminNameCredentialModel>, CredentialInputValidator {
    private static final Logger logger = Logger.getLogger(ComplexAdminTemporaryCredentialProvider.class);

    private final KeycloakSession session;

    public ComplexAdminTemporaryCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return getType().equals(credentialType);
    }
    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        if (!supportsCredentialType(credentialType)) {
            return false;
        }
        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType).count() > 0;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // The input must be a ComplexAdminNameCredentialInputModel; any other CredentialInput type
        // fails this cast with a ClassCastException.
        ComplexAdminNameCredentialInputModel credentialInput = (ComplexAdminNameCredentialInputModel)input;
        // The name check ignores case, so a first name of Kim accepts kim or KIM. A user with no
        // first name is always rejected, and the complex code check runs only after the name
        // matches.
        boolean valid = user != null
                // 名字匹配
                && user.getFirstName() != null && user.getFirstName().equalsIgnoreCase(credentialInput.getChallengeResponse())
                && UserComplexAdminAttributes.hasAdminableComplexCodes(user, credentialInput.getComplexCode());
        if(valid) {
            // Only the complex code goes into credential data; the name goes into secret data
            // below.
            ComplexAdminNameCredentialData credentialData = ComplexAdminNameCredentialData.builder()
                    .complexCode(credentialInput.getComplexCode())
                    .build();

            ComplexAdminNameSecretData secretData = ComplexAdminNameSecretData.builder().name(credentialInput.getName()).build();
            try {
                // A serialization failure in the model constructor is printed and reported as an
                // invalid credential, so a matching name can still yield false.
                upsertCredential(realm, user, new ComplexAdminNameCredentialModel(credentialData, secretData));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public String getType() {
        return ComplexAdminNameCredentialModel.TYPE;
    }

    /**
     * When several credentials of this type exist, only the first from the stream is updated. Both
     * credential and secret data are replaced, while id, label and creation time stay as stored.
     * The returned value is the changed stored model, not the typed copy.
     */
    public CredentialModel upsertCredential(RealmModel realm, UserModel user, ComplexAdminNameCredentialModel credential) {
        Optional<CredentialModel> existOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType()).findFirst();
        if(existOptional.isPresent()) {
            logger.info(String.format("Credential Model %s", existOptional.get().getCredentialData()));
            CredentialModel exist = existOptional.get();
            exist.setCredentialData(credential.getCredentialData());
            exist.setSecretData(credential.getSecretData());
            logger.info(String.format("Credential update"));
            // The typed copy keeps the existing id, so the update lands on the same row.
            ComplexAdminNameCredentialModel update = ComplexAdminNameCredentialModel.createFromModel(exist);
            user.credentialManager().updateStoredCredential(update);
            logger.info(String.format("Credential updated"));
            return exist;
        } else {
            return createCredential(realm, user, credential);
        }
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, ComplexAdminNameCredentialModel credential) {
        if (credential.getCreatedDate() == null) {
            credential.setCreatedDate(Time.currentTimeMillis());
        }
        logger.info(String.format("Credential create"));
        return user.credentialManager().createStoredCredential(credential);
    }

    @Override
    public boolean deleteCredential(RealmModel realm, UserModel user, String credentialId) {
        return user.credentialManager().removeStoredCredentialById(credentialId);
    }

    @Override
    public ComplexAdminNameCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ComplexAdminNameCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        return CredentialTypeMetadata.builder()
                .type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName("complex-admin-temporary")
                .createAction("complex-admin-temporary")
                .removeable(true)
                .build(session);
    }
}
