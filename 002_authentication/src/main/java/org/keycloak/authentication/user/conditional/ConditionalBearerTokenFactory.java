/*
 * Offers the conditional-bearer-token condition to the flow editor, with one boolean setting, not,
 * and gives every flow the shared ConditionalBearerToken.SINGLETON.
 * ConditionalFormParameterValueFactory extends this class. The requirement choices, the user-setup
 * answer and the empty lifecycle methods here therefore apply to both conditions.
 */
package org.keycloak.authentication.user.conditional;

import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

public class ConditionalBearerTokenFactory implements ConditionalAuthenticatorFactory {

    public static final String PROVIDER_ID = "conditional-bearer-token";

    /**
     * Saved execution configs and the integration test use the key not, so the name must stay as
     * it is.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = ProviderConfigurationBuilder.create()
            .property().name("not").label("Negate output").type(ProviderConfigProperty.BOOLEAN_TYPE)
            .helpText("Apply a not to the check result").add()
            .build();

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "Condition - bearer token";
    }

    @Override
    public String getHelpText() {
        return "Flow is executed only if the request carries an active bearer token of the flow's user.";
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // The choices that the ConditionalAuthenticatorFactory interface defines for conditions.
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return CONFIG_PROPERTIES;
    }

    @Override
    public ConditionalAuthenticator getSingleton() {
        // The same instance serves every session; no per-session object is created.
        return ConditionalBearerToken.SINGLETON;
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
