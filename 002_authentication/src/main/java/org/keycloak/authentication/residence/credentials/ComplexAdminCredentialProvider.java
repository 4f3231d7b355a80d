/*
 * Validates and stores the complex-admin-name credential for a user. isValid hands the username
 * and the submitted challenge response to an APTComplexAdminVerifier. A non-null model from the
 * verifier means success, and upsertCredential saves it by overwriting the credential data of the
 * user's first stored credential of this type, or by creating a new one. Lookup, update, creation
 * and removal all go through the user's credential manager, and the session is used only to build
 * the type metadata.
 */
package org.keycloak.authentication.residence.credentials;

import java.util.Optional;

import net.interus.keycloak.tokencode.exception.ValidatingFailure;

import org.jboss.logging.Logger;
import org.keycloak.authentication.residence.integrated.APTComplexAdminVerifier;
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

public class ComplexAdminCredentialProvider implements CredentialProvider<ComplexAdminCredentialModel>, CredentialInputValidator {
    private static final Logger logger = Logger.getLogger(ComplexAdminCredentialProvider.class);

    private final KeycloakSession session;

    public ComplexAdminCredentialProvider(KeycloakSession session) {
        this.session = session;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        // Exact, case-sensitive match against ComplexAdminCredentialModel.TYPE.
        return getType().equals(credentialType);
    }
    /**
     * True only for this type and only when the user has at least one stored credential of it; any
     * other type returns false without a lookup.
     */
    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        if (!supportsCredentialType(credentialType)) {
            return false;
        }
        return user.credentialManager().getStoredCredentialsByTypeStream(credentialType).count() > 0;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // A fresh verifier is made on each call, so no verifier state is kept between validations.
        APTComplexAdminVerifier verifier = new APTComplexAdminVerifier();
        try {
            ComplexAdminCredentialModel credential;
            // A null result means the verifier rejected the username and response pair, and
            // nothing is stored.
            if((credential = verifier.verify(user.getUsername(), input.getChallengeResponse())) == null) {
                return false;
            }
            // A successful check stores or refreshes the credential, so validation changes the
            // user's stored credentials as a side effect.
            upsertCredential(realm, user, credential);
            return true;
        } catch (ValidatingFailure validatingFailure) {
            validatingFailure.printStackTrace();
            return false;
        }
    }

    @Override
    public String getType() {
        return ComplexAdminCredentialModel.TYPE;
    }

    /**
     * When several credentials of this type exist, only the first one is touched. On update only
     * the credential data is copied across; the existing secret data, id, label and creation time
     * stay as stored. Returns the changed stored model, or the result of createCredential when
     * none exists.
     */
    public CredentialModel upsertCredential(RealmModel realm, UserModel user, ComplexAdminCredentialModel credential) {
        Optional<CredentialModel> existOptional = user.credentialManager().getStoredCredentialsByTypeStream(getType()).findFirst();
        if(existOptional.isPresent()) {
            logger.info(String.format("Credential Model %s", existOptional.get().getCredentialData()));
            CredentialModel exist = existOptional.get();
            exist.setCredentialData(credential.getCredentialData());
            logger.info(String.format("Credential update"));
            // Wraps the changed row in a typed copy that keeps its id, so the credential manager
            // updates that row instead of adding one.
            ComplexAdminCredentialModel update = ComplexAdminCredentialModel.createFromModel(exist);
            user.credentialManager().updateStoredCredential(update);
            logger.info(String.format("Credential updated"));
            return exist;
        } else {
            return createCredential(realm, user, credential);
        }
    }

    @Override
    public CredentialModel createCredential(RealmModel realm, UserModel user, ComplexAdminCredentialModel credential) {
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
    public ComplexAdminCredentialModel getCredentialFromModel(CredentialModel credentialModel) {
        return ComplexAdminCredentialModel.createFromModel(credentialModel);
    }

    @Override
    public CredentialTypeMetadata getCredentialTypeMetadata(CredentialTypeMetadataContext credentialTypeMetadataContext) {
        return CredentialTypeMetadata.builder()
                .type(getType())
                .helpText("")
                .category(CredentialTypeMetadata.Category.TWO_FACTOR)
                .displayName("complex-admin")
                .createAction("phone-identification-otp")
                .removeable(true)
                .build(session);
    }
}
