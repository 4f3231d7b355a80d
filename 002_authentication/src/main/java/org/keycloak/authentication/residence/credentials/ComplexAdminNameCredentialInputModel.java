/*
 * Carries a complex code and a name as credential input for the complex-admin-temporary type. The
 * complex code is returned as the credential id and the name as the challenge response, and
 * ComplexAdminTemporaryCredentialProvider.isValid compares that response with the user's first
 * name.
 */
package org.keycloak.authentication.residence.credentials;

import org.keycloak.credential.CredentialInput;

public class ComplexAdminNameCredentialInputModel implements CredentialInput {
    // complex code
    private String complexCode;
    // name
    private String name;

    public ComplexAdminNameCredentialInputModel(String complexCode, String name) {
        this.complexCode = complexCode;
        this.name = name;
    }

    @Override
    public String getCredentialId() {
        return complexCode;
    }

    @Override
    public String getType() {
        return ComplexAdminNameCredentialModel.TYPE;
    }

    @Override
    public String getChallengeResponse() {
        return name;
    }

    public String getComplexCode() {
        return complexCode;
    }

    public String getName() {
        return name;
    }
}
