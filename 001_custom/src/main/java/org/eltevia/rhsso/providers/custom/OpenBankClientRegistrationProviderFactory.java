/*
 * Registers, under the id openbanking-brasil, an OIDC client registration factory that gives each
 * session a new OpenBankClientRegistrationProvider and inherits everything else from the standard
 * OIDC factory.
 */
package org.eltevia.rhsso.providers.custom;

import org.keycloak.models.KeycloakSession;
import org.keycloak.services.clientregistration.ClientRegistrationProvider;
import org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProviderFactory;

public class OpenBankClientRegistrationProviderFactory extends OIDCClientRegistrationProviderFactory {

	public static final String PROVIDER_ID = "openbanking-brasil";

	@Override
	public ClientRegistrationProvider create(KeycloakSession session) {
		return new OpenBankClientRegistrationProvider(session);
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}
}
