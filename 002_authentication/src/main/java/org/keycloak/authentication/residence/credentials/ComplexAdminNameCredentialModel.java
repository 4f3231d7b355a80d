/*
 * Credential record for the complex-admin-temporary type, whose credential data is
 * ComplexAdminNameCredentialData and whose secret data is ComplexAdminNameSecretData, both held as
 * JSON strings. Constructors either restore a stored row's id, label and creation time, or stamp
 * the current time and serialize the given data objects. createFromModel copies a stored
 * CredentialModel into this type, and the two getters parse the JSON back, returning null when the
 * field is unset.
 */
package org.keycloak.authentication.residence.credentials;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import org.keycloak.authentication.residence.credentials.data.ComplexAdminNameCredentialData;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminNameSecretData;
import org.keycloak.authentication.residence.credentials.data.EmptySecretData;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

/**
 *  使用临时凭证
 */
public class ComplexAdminNameCredentialModel extends CredentialModel {

    public static final String TYPE = "complex-admin-temporary";
    public ComplexAdminNameCredentialModel(String id, String userLabel, Long createdDate) {
        setId(id);
        setType(TYPE);
        setUserLabel(userLabel);
        setCreatedDate(createdDate);
    }

    /**
     * Secret data is set to a serialized EmptySecretData, so a record built here never has null
     * secret data.
     */
    public ComplexAdminNameCredentialModel(ComplexAdminNameCredentialData credentialData) throws IOException {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        setSecretData(JsonSerialization.writeValueAsString(new EmptySecretData()));
    }

    public ComplexAdminNameCredentialModel(ComplexAdminNameCredentialData credentialData, ComplexAdminNameSecretData secretData) throws IOException {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        setSecretData(JsonSerialization.writeValueAsString(secretData));
    }

    /**
     * The copy always carries TYPE, even when the source model had another type.
     */
    public static ComplexAdminNameCredentialModel createFromModel(CredentialModel credentialModel) {
        ComplexAdminNameCredentialModel credential = new ComplexAdminNameCredentialModel(credentialModel.getId(),
                credentialModel.getUserLabel(),
                credentialModel.getCreatedDate());

        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());
        return credential;
    }

    /**
     * Parse errors propagate as JsonProcessingException; only an unset field yields null.
     */
    public ComplexAdminNameCredentialData getCredentialDataObject() throws JsonProcessingException {
        return getCredentialData() != null ? ComplexAdminNameCredentialData.valueOf(getCredentialData()) : null;
    }

    public ComplexAdminNameSecretData getSecretDataObject() throws JsonProcessingException {
        return getSecretData() != null ? ComplexAdminNameSecretData.valueOf(getSecretData()) : null;
    }
}
