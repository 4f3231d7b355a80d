/*
 * Decides whether a conditional flow step applies by comparing a decoded form parameter of the
 * current request with the authenticator config. matchCondition reads the parameter name, an
 * optional expected value and the "not" flag from the config. It fetches the first submitted value
 * through retrieve and combines the comparison with the flag. retrieve is protected, so a subclass
 * can supply the value another way. No user is required, and the other hooks do nothing.
 */
package org.keycloak.authentication.user.conditional;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.validation.Validation;

public class ConditionalFormParameterValue implements ConditionalAuthenticator {
    static final ConditionalFormParameterValue SINGLETON = new ConditionalFormParameterValue();
    private static final Logger logger = Logger.getLogger(ConditionalFormParameterValue.class);

    @Override
    public boolean matchCondition(AuthenticationFlowContext context) {
        Map<String, String> config = context.getAuthenticatorConfig().getConfig();
        String parameterName = config.get("parameter_name");
        String parameterExpectedValue = config.get("parameter_expected_value");
        boolean negateOutput = Boolean.parseBoolean(config.get("not"));
        String value = retrieve(context, parameterName);
        // A blank or absent value never matches. With no expected value configured, any non-blank
        // value matches; otherwise the text must be exactly equal, so expected "sms" with sent
        // "SMS" gives false.
        boolean expected = !Validation.isBlank(value) && (parameterExpectedValue == null || parameterExpectedValue.contentEquals(value));
        logger.debug(String.format("matchCondition expected: %s, isBlank: %s, expected valued: %s", expected, Validation.isBlank(value), parameterExpectedValue));
        // Works as an exclusive or: it returns expected when "not" is off and the inverse when
        // "not" is on.
        return negateOutput != expected;
    }

    protected String retrieve(AuthenticationFlowContext context, String key) {
        MultivaluedMap<String, String> inputData = context.getHttpRequest().getDecodedFormParameters();
        // If the parameter is repeated, only its first value is used; getFirst gives null when it
        // is absent.
        return inputData.getFirst(key);
    }

    @Override
    public void action(AuthenticationFlowContext context) {
    }

    @Override
    public boolean requiresUser() {
        return false;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {
    }

    @Override
    public void close() {
    }
}
