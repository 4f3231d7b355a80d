/*
 * Keycloak credential record for the complex-admin-name type. Its constructors stamp the type and
 * then either take the id, label and creation time of a stored row, or fill the credential and
 * secret data, serializing typed data objects to JSON or storing given strings as they are.
 * createFromModel turns a stored CredentialModel into this type, and getCredentialDataObject
 * parses the credential data back into ComplexAdminCredentialOtpData.
 */
package org.keycloak.authentication.residence.credentials;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import org.keycloak.authentication.residence.credentials.data.ComplexAdminCredentialOtpData;
import org.keycloak.authentication.residence.credentials.data.ComplexAdminSecretOtpData;
import org.keycloak.common.util.Time;
import org.keycloak.credential.CredentialModel;
import org.keycloak.util.JsonSerialization;

public class ComplexAdminCredentialModel extends CredentialModel {

    public static final String TYPE = "complex-admin-name";
    /**
     * Rebuilds a record for an existing row, leaving credential and secret data unset so that
     * createFromModel can fill them afterwards; createdDate may be null here.
     */
    public ComplexAdminCredentialModel(String id, String userLabel, Long createdDate) {
        setId(id);
        setType(TYPE);
        setUserLabel(userLabel);
        setCreatedDate(createdDate);
    }

    /**
     * Serializes both objects to JSON with JsonSerialization, and an IOException from that
     * propagates to the caller; no id is set.
     */
    public ComplexAdminCredentialModel(ComplexAdminCredentialOtpData credentialData, ComplexAdminSecretOtpData secretData) throws IOException {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(JsonSerialization.writeValueAsString(credentialData));
        setSecretData(JsonSerialization.writeValueAsString(secretData));
    }

    /**
     * Stores the given string unparsed as credential data and leaves secret data unset; the
     * creation time is the current clock in milliseconds.
     */
    public ComplexAdminCredentialModel(String credentialData) {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(credentialData);
    }

    public ComplexAdminCredentialModel(String credentialData, String secretData) {
        setType(TYPE);
        setCreatedDate(Time.currentTimeMillis());
        setCredentialData(credentialData);
        setSecretData(secretData);
    }

    public static ComplexAdminCredentialModel createFromData(String credentialData) {
        return new ComplexAdminCredentialModel(credentialData);
    }

    /**
     * Copies id, label, creation time, credential data and secret data from any CredentialModel;
     * the type is forced to TYPE whatever the source type was.
     */
    public static ComplexAdminCredentialModel createFromModel(CredentialModel credentialModel) {
        ComplexAdminCredentialModel credential = new ComplexAdminCredentialModel(credentialModel.getId(),
                credentialModel.getUserLabel(),
                credentialModel.getCreatedDate());

        credential.setCredentialData(credentialModel.getCredentialData());
        credential.setSecretData(credentialModel.getSecretData());
        return credential;
    }

    /**
     * Returns null instead of throwing when the stored JSON cannot be parsed, after printing the
     * stack trace, so callers must check for null.
     */
    public ComplexAdminCredentialOtpData getCredentialDataObject() {
        try {
            return ComplexAdminCredentialOtpData.valueOf(getCredentialData());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
