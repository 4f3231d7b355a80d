/*
 * Registers the conditional-form-parameter-value condition by reusing
 * ConditionalBearerTokenFactory and replacing only its id, labels, settings and singleton.
 */
package org.keycloak.authentication.user.conditional;

import java.util.List;

import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

public class ConditionalFormParameterValueFactory extends ConditionalBearerTokenFactory {

    public static final String PROVIDER_ID = "conditional-form-parameter-value";

    /**
     * This private list hides the parent's. getConfigProperties must be overridden too, or the
     * parent's list, holding only not, would be shown. The integration test relies on these three
     * key names.
     */
    private static final List<ProviderConfigProperty> CONFIG_PROPERTIES = ProviderConfigurationBuilder.create()
            .property().name("parameter_name").label("Parameter name").type(ProviderConfigProperty.STRING_TYPE)
            .helpText("Name of the form parameter to check").add()
            .property().name("parameter_expected_value").label("Expected value").type(ProviderConfigProperty.STRING_TYPE)
            .helpText("Value the parameter must hold; when empty, its presence is enough").add()
            .property().name("not").label("Negate output").type(ProviderConfigProperty.BOOLEAN_TYPE)
            .helpText("Apply a not to the check result").add()
            .build();

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "Condition - form parameter value";
    }

    @Override
    public String getHelpText() {
        return "Flow is executed only if the form parameter is present and, when an expected value is set, equals it.";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return CONFIG_PROPERTIES;
    }

    @Override
    public ConditionalAuthenticator getSingleton() {
        // Shared by every flow that uses this condition, as the parent's is.
        return ConditionalFormParameterValue.SINGLETON;
    }
}
