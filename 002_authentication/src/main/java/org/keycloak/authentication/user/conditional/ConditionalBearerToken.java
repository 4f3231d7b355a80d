/*
 * Decides whether a conditional authentication flow step applies by checking that the request
 * carries an active bearer token whose user agrees with the flow's user. matchCondition returns
 * true on a match and false otherwise, and the "not" config entry swaps both outcomes.
 * requiresUser returns false, so the check can run before a user is identified. The other hooks do
 * nothing.
 */
package org.keycloak.authentication.user.conditional;

import java.util.Map;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.authenticators.conditional.ConditionalAuthenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;

public class ConditionalBearerToken implements ConditionalAuthenticator {
    /**
     * One shared instance is enough because the class has no fields.
     */
    static final ConditionalBearerToken SINGLETON = new ConditionalBearerToken();

    @Override
    public boolean matchCondition(AuthenticationFlowContext context) {
        Map<String, String> config = context.getAuthenticatorConfig().getConfig();
        // parseBoolean gives false for a missing entry or any text other than "true" (any case),
        // so negation is off unless it is set explicitly.
        boolean negateOutput = Boolean.parseBoolean(config.get("not"));
        AuthenticationManager.AuthResult authResult = new AppAuthManager.BearerTokenAuthenticator(context.getSession()).authenticate();
        // No token result, or a token that is no longer active, counts as no match.
        if (authResult == null || !authResult.getToken().isActive()) {
            return negateOutput;
        } else {
            UserModel authUser = authResult.getUser();
            if (authUser == null) {
                return negateOutput;
            }
            // When the flow already has a user, the token must carry the same id; with no flow
            // user, any token user matches. Example: flow user id "a" and token user id "b" gives
            // false, or true when "not" is set.
            if (context.getUser() != null && !context.getUser().getId().equals(authUser.getId())) {
                return negateOutput;
            }
            return !negateOutput;
        }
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
