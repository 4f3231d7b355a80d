package org.keycloak.authentication.residence;

import org.keycloak.models.UserModel;

public class UserComplexAdminAttributes {

    /**
     * User attribute listing the codes of the complexes the user may administer.
     */
    public static final String ADMINABLE_COMPLEX_CODES = "adminableComplexCodes";

    public static boolean hasAdminableComplexCodes(UserModel user, String complexCode) {
        return complexCode != null && user.getAttributeStream(ADMINABLE_COMPLEX_CODES).anyMatch(complexCode::equals);
    }
}
