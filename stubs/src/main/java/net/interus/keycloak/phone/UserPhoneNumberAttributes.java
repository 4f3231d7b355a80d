/*
 * Stand-in for the phone-number extension's UserPhoneNumberAttributes, which no registry serves:
 * only the member that 002_authentication calls.
 */
package net.interus.keycloak.phone;

import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class UserPhoneNumberAttributes {

    public static final String PHONE_NUMBER = "phoneNumber";

    public static UserModel findUserByPhone(KeycloakSession session, RealmModel realm, String phoneNumber) {
        return session.users().searchForUserByUserAttributeStream(realm, PHONE_NUMBER, phoneNumber)
                .findFirst().orElse(null);
    }
}
