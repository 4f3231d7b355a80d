package org.eltevia.rhsso.providers.custom.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.keycloak.jose.jws.JWSInput;
import org.keycloak.jose.jws.JWSInputException;

public class JWTUtil {

	/**
	 * The software_roles claim of the software statement (an SSA JWT); empty when it has none.
	 */
	public ArrayList<String> obtainSoftwareRoleFromSoftwareStatement(String softwareStatement)
			throws JWSInputException {
		Map<?, ?> claims = new JWSInput(softwareStatement).readJsonContent(Map.class);
		ArrayList<String> roles = new ArrayList<>();
		if (claims.get("software_roles") instanceof Collection) {
			for (Object role : (Collection<?>) claims.get("software_roles"))
				roles.add(String.valueOf(role));
		}
		return roles;
	}
}
