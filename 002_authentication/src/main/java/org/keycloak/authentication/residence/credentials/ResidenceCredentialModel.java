/*
 * Credential record for the residence type, whose credential data is a string that is either JSON
 * serialized from ResidenceCredentialOtpData or stored as given. Constructors either restore a
 * stored row's id, label and creation time, or stamp the current time. createFromModel copies a
 * stored CredentialModel into this type.
 */
package org.keycloak.authentication.residence.credentials;

import java.io.IOException;

import org.keycloak.authentication.residence.credentials.data.ResidenceCredentialOtpData;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class ResidenceCredentialModel extends CredentialModel {

    public static final String TYPE = "residence";
    public ResidenceCredentialModel(String id, String userLabel, Long createdDate) {
        setId(id);
        setType(TYPE);
        setUserLabel(userLabel);
        setCreatedDate(createdDate);
    }

    /**
     * Only credential data is set and secret data stays unset; an IOException from serialization
     * propagates.
     */
    public ResidenceCredentialModel(ResidenceCredentialOtpData credentialData) throws IOException {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(JsonSerialization.writeValueAsString(credentialData));
    }

    /**
     * Keeps the string unparsed; createFromData is a static shortcut to this constructor.
     */
    public ResidenceCredentialModel(String credentialData) {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(credentialData);
    }

    public ResidenceCredentialModel(String credentialData, String secretData) {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(credentialData);
        setSecretData(secretData);
    }

    public static ResidenceCredentialModel createFromData(String credentialData) {
        return new ResidenceCredentialModel(credentialData);
    }

    /**
     * Copies both data fields from the source and forces the type to residence.
     */
    public static ResidenceCredentialModel createFromModel(CredentialModel credentialModel) {
        ResidenceCredentialModel credential = new ResidenceCredentialModel(credentialModel.getId(),
                credentialModel.getUserLabel(),
                credentialModel.getCreatedDate());

        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());
        return credential;
    }
}
