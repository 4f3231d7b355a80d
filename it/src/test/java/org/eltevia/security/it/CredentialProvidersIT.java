/*
 * Exercises the credential providers as their factories create them, using a deep-stubbed session
 * and a mocked user whose credential manager records every call. Each test asks a provider to
 * check or store input, then uses Mockito verification to inspect what reached
 * createStoredCredential, updateStoredCredential or removeStoredCredentialById. The
 * stored-credential lookup answers an empty stream unless a test restubs it for one type. The
 * complex-admin checks depend on what the administration service knows of admin01.
 */
package org.eltevia.security.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.residence.credentials.ComplexAdminCredentialProviderFactory;
import org.keycloak.authentication.residence.credentials.ComplexAdminNameCredentialInputModel;
import org.keycloak.authentication.residence.credentials.ComplexAdminTemporaryCredentialProviderFactory;
import org.keycloak.authentication.residence.credentials.ResidenceCredentialModel;
import org.keycloak.authentication.residence.credentials.ResidenceCredentialProviderFactory;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.credential.CredentialModel;
import org.keycloak.credential.CredentialProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;

/**
 * 002_authentication's credential providers as Keycloak creates them through their factories, for a
 * mocked user; the complex-admin verifier asks the stand-in of the apartment-complex administration
 * service that ../start.sh starts with stubs/complex-admins.txt.
 */
class CredentialProvidersIT {

    /**
     * RETURNS_DEEP_STUBS lets create(session) follow call chains on the session without each link
     * being stubbed.
     */
    final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    final RealmModel realm = mock(RealmModel.class);
    final UserModel user = mock(UserModel.class);
    final SubjectCredentialManager credentials = mock(SubjectCredentialManager.class);

    @BeforeEach
    void user() {
        // JUnit makes a new instance for each test, so these stubs apply to fresh mocks every
        // time.
        when(user.credentialManager()).thenReturn(credentials);
        // thenAnswer makes a new empty stream per call, because a Stream can be consumed only
        // once.
        when(credentials.getStoredCredentialsByTypeStream(any())).thenAnswer(invocation -> Stream.empty());
    }

    /**
     * Type and credential data must match exactly, and a null secret skips the secret-data check.
     * For example, stored(c, "complex-admin-name", "{...}", null) ignores c.getSecretData().
     */
    static boolean stored(CredentialModel credential, String type, String data, String secret) {
        return credential.getType().equals(type) && credential.getCredentialData().equals(data)
                && (secret == null || credential.getSecretData().equals(secret));
    }

    @Test
    void complexAdminIsVerifiedThenStoredThenUpdated() {
        // The cast is needed because isValid belongs to CredentialInputValidator.
        CredentialInputValidator provider = (CredentialInputValidator) new ComplexAdminCredentialProviderFactory().create(session);
        when(user.getUsername()).thenReturn("admin01");
        // No credential of this type is stored yet, so a passing check is expected to create one
        // listing C001 and C002.
        assertTrue(provider.isValid(realm, user, new UserCredentialModel(null, "complex-admin-name", "135790")));
        verify(credentials).createStoredCredential(argThat(c -> stored(c, "complex-admin-name", "{\"complexCodes\":[\"C001\",\"C002\"]}", null)));

        CredentialModel existing = new CredentialModel();
        existing.setId("existing");
        existing.setType("complex-admin-name");
        existing.setCredentialData("{\"complexCodes\":[]}");
        // The lookup now yields existing, whose complex list is empty. The same check is expected
        // to update that credential under its id with the current list, rather than create
        // another.
        when(credentials.getStoredCredentialsByTypeStream("complex-admin-name")).thenAnswer(invocation -> Stream.of(existing));
        assertTrue(provider.isValid(realm, user, new UserCredentialModel(null, "complex-admin-name", "135790")));
        verify(credentials).updateStoredCredential(argThat(c -> c.getId().equals("existing") && stored(c, "complex-admin-name", "{\"complexCodes\":[\"C001\",\"C002\"]}", null)));
    }

    @Test
    void complexAdminWithAWrongCodeOrNoAdminIsRefused() {
        CredentialInputValidator provider = (CredentialInputValidator) new ComplexAdminCredentialProviderFactory().create(session);
        when(user.getUsername()).thenReturn("admin01");
        // The test expects two refusals: a wrong code for a known admin, then the right code for a
        // username not known as an admin. Neither call may store anything.
        assertFalse(provider.isValid(realm, user, new UserCredentialModel(null, "complex-admin-name", "000000")));
        when(user.getUsername()).thenReturn("resident");
        assertFalse(provider.isValid(realm, user, new UserCredentialModel(null, "complex-admin-name", "135790")));
        verify(credentials, never()).createStoredCredential(any());
    }

    @Test
    void temporaryComplexAdminNeedsTheFirstNameAndAnAdministrableComplex() {
        CredentialInputValidator provider = (CredentialInputValidator) new ComplexAdminTemporaryCredentialProviderFactory().create(session);
        // No first name is stubbed yet, so the mock answers null and the check fails.
        assertFalse(provider.isValid(realm, user, new ComplexAdminNameCredentialInputModel("C001", "maria")));
        when(user.getFirstName()).thenReturn("Maria");
        when(user.getAttributeStream("adminableComplexCodes")).thenAnswer(invocation -> Stream.of("C001", "C002"));
        // The test expects maria to match the first name Maria, but joana must not match it, and
        // C003 must fail because it is not among the attribute's codes.
        assertFalse(provider.isValid(realm, user, new ComplexAdminNameCredentialInputModel("C001", "joana")));
        assertFalse(provider.isValid(realm, user, new ComplexAdminNameCredentialInputModel("C003", "maria")));
        // Checked before the passing call, so that the call's create is the only one.
        verify(credentials, never()).createStoredCredential(any());
        assertTrue(provider.isValid(realm, user, new ComplexAdminNameCredentialInputModel("C002", "maria")));
        // The chosen complex goes into the credential data and the name, as typed, into the secret
        // data.
        verify(credentials).createStoredCredential(argThat(c -> stored(c, "complex-admin-temporary", "{\"complexCode\":\"C002\"}", "{\"name\":\"maria\"}")));
    }

    @Test
    void residenceCredentialIsCreatedReadBackAndDeleted() {
        // The assignment to the parameterized provider type is unchecked.
        @SuppressWarnings("unchecked")
        CredentialProvider<ResidenceCredentialModel> provider = new ResidenceCredentialProviderFactory().create(session);
        ResidenceCredentialModel credential = new ResidenceCredentialModel("{\"unit\":\"101\"}");
        provider.createCredential(realm, user, credential);
        // Mockito matches the argument against this same model with equals.
        verify(credentials).createStoredCredential(credential);
        CredentialModel stored = new CredentialModel();
        stored.setType("residence");
        stored.setCredentialData(credential.getCredentialData());
        // A stored model of type residence is expected to come back with its credential data
        // unchanged.
        assertEquals("{\"unit\":\"101\"}", provider.getCredentialFromModel(stored).getCredentialData());
        assertEquals("residence", provider.getCredentialTypeMetadata(null).getType());
        // The id is expected to reach the credential manager as given.
        provider.deleteCredential(realm, user, "residence-1");
        verify(credentials).removeStoredCredentialById("residence-1");
    }
}
