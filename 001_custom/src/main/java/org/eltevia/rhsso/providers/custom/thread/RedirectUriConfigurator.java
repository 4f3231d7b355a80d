/*
 * Runs as its own thread and looks the client up by internal id, in a fresh transaction each time.
 * Once the client is found, the thread replaces its redirect URIs with the given list. The retries
 * cover a client that is not yet visible because the creating transaction has not committed.
 */
package org.eltevia.rhsso.providers.custom.thread;

import java.util.HashSet;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.models.ClientModel;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Sets the redirect URIs of a client in a transaction of its own, once the registration that
 * created the client has been committed.
 */
public class RedirectUriConfigurator extends Thread {

	private static final Logger logger = Logger.getLogger(RedirectUriConfigurator.class);

	private static final int ATTEMPTS = 20;

	private final KeycloakSessionFactory sessionFactory;
	private final String realmId;
	private final String clientId;
	private final List<String> redirectUris;

	public RedirectUriConfigurator(KeycloakSessionFactory sessionFactory, String realmId, String clientId,
			List<String> redirectUris) {
		this.sessionFactory = sessionFactory;
		this.realmId = realmId;
		this.clientId = clientId;
		this.redirectUris = redirectUris;
	}

	@Override
	public void run() {
		try {
			// Makes at most 20 lookups with a 500 ms pause after each miss, then gives up silently
			// after about ten seconds.
			for (int attempt = 0; attempt < ATTEMPTS && !configure(); attempt++)
				Thread.sleep(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean configure() {
		// A one-element array, because the lambda cannot assign a local variable. It stays false
		// while the client is not found.
		boolean[] done = { false };
		KeycloakModelUtils.runJobInTransaction(sessionFactory, session -> {
			ClientModel client = session.clients().getClientById(session.realms().getRealm(realmId), clientId);
			if (client != null) {
				client.setRedirectUris(new HashSet<>(redirectUris));
				logger.info("[Redirect URIs configured] " + client.getClientId() + " = " + redirectUris);
				done[0] = true;
			}
		});
		return done[0];
	}
}
