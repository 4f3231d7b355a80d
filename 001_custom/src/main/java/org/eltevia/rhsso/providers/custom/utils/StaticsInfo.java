/*
 * Maps Open Banking Brasil software roles to the scopes they allow, and merges those lists for a
 * given set of roles.
 */
package org.eltevia.rhsso.providers.custom.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticsInfo {

	/**
	 * The scopes each Open Banking Brasil software role permits.
	 */
	public static final Map<String, List<String>> SOFTWARE_ROLE_SCOPES = Map.of(
			"DADOS", Arrays.asList("openid", "accounts", "credit-cards-accounts", "consents", "customers",
					"invoice-financings", "financings", "loans", "unarranged-accounts-overdraft", "resources"),
			"PAGTO", Arrays.asList("openid", "payments", "consents", "resources"),
			"CONTA", Arrays.asList("openid"),
			"CCORR", Arrays.asList("openid"));

	public static List<String> getSoftwareRolePermitedScopes(Object[] softwareRoles) {
		Set<String> scopes = new LinkedHashSet<>();
		// A LinkedHashSet drops repeats but keeps first-seen order. For example, roles DADOS and
		// PAGTO give DADOS' ten scopes followed by payments. Unknown roles add nothing.
		for (Object role : softwareRoles)
			scopes.addAll(SOFTWARE_ROLE_SCOPES.getOrDefault(String.valueOf(role), List.of()));
		return new ArrayList<>(scopes);
	}
}
