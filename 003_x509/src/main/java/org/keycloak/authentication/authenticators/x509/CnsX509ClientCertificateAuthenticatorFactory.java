/*
 * Registers a variant of the inherited X509 client-certificate authenticator factory with its own
 * id, display name, help text and requirement choices, and hands out one shared
 * CnsX509ClientCertificateAuthenticator instance.
 */
package org.keycloak.authentication.authenticators.x509;

import org.keycloak.authentication.Authenticator;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;

public class CnsX509ClientCertificateAuthenticatorFactory extends X509ClientCertificateAuthenticatorFactory {

    public static final String PROVIDER_ID = "auth-x509-client-create-form";

    /**
     * Created once and returned by every create call, so this one authenticator is shared by all
     * sessions and logins.
     */
    public static final CnsX509ClientCertificateAuthenticator SINGLETON = new CnsX509ClientCertificateAuthenticator();

    public String getHelpText() {
        return "Validates user from X509 client certificate and creates user if not exists.";
    }

    public String getDisplayType() {
        return "X509/Validate/Create Username Form";
    }

    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public Authenticator create(KeycloakSession session) {
        return SINGLETON;
    }

    public String getId() {
        return PROVIDER_ID;
    }
}
