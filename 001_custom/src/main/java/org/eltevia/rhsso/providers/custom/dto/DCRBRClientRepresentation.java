/*
 * Carries one registration between the validation service's JSON and Keycloak's client
 * representation. Gson fills the private fields by their SerializedName member names, and the
 * accessors only read and write those fields, so a member missing from the JSON stays null.
 */
package org.eltevia.rhsso.providers.custom.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.keycloak.jose.jwk.JSONWebKeySet;

/**
 * An Open Banking Brasil dynamic client registration, as gson reads and writes it. The getters and
 * setters named as in OIDCClientRepresentation pass through PropertyUtils.copyProperties.
 */
public class DCRBRClientRepresentation {

	@SerializedName("client_id")
	private String clientId;

	@SerializedName("client_secret")
	private String clientSecret;

	@SerializedName("registration_access_token")
	private String registrationAccessToken;

	@SerializedName("registration_client_uri")
	private String registrationClientUri;

	/**
	 * The accessors hand out and take in this list instance as is, so a caller that changes the
	 * list changes this object.
	 */
	@SerializedName("redirect_uris")
	private List<String> redirectUris;

	@SerializedName("grant_types")
	private List<String> grantTypes;

	@SerializedName("response_types")
	private List<String> responseTypes;

	/**
	 * Held as the raw string received; nothing here checks its value.
	 */
	@SerializedName("token_endpoint_auth_method")
	private String tokenEndpointAuthMethod;

	@SerializedName("jwks_uri")
	private String jwksUri;

	/**
	 * copyProperties copies this only to a target property whose setter accepts a JSONWebKeySet.
	 */
	@SerializedName("jwks")
	private JSONWebKeySet jwks;

	@SerializedName("scope")
	private String scope;

	@SerializedName("software_id")
	private String softwareId;

	/**
	 * The underscore in the field and accessor names makes the bean property name
	 * software_statement, so copyProperties copies it only to a target property of exactly that
	 * name and a String type.
	 */
	@SerializedName("software_statement")
	private String software_statement;

	/**
	 * Kept apart from scope: this is a list, while scope holds a single string as received.
	 */
	@SerializedName("client_scopes")
	private List<String> client_scopes;

	/**
	 * The org_ fields, like tls_client_auth_subject_dn, keep their underscores in the property
	 * name, so they match only a target property with the identical name.
	 */
	@SerializedName("org_id")
	private String org_id;

	@SerializedName("org_name")
	private String org_name;

	@SerializedName("org_number")
	private String org_number;

	@SerializedName("tls_client_auth_subject_dn")
	private String tls_client_auth_subject_dn;

	/**
	 * Camel-case accessors such as this one produce property names like clientId and redirectUris,
	 * which copyProperties matches by name.
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRegistrationAccessToken() {
		return registrationAccessToken;
	}

	public void setRegistrationAccessToken(String registrationAccessToken) {
		this.registrationAccessToken = registrationAccessToken;
	}

	public String getRegistrationClientUri() {
		return registrationClientUri;
	}

	public void setRegistrationClientUri(String registrationClientUri) {
		this.registrationClientUri = registrationClientUri;
	}

	public List<String> getRedirectUris() {
		return redirectUris;
	}

	public void setRedirectUris(List<String> redirectUris) {
		this.redirectUris = redirectUris;
	}

	public List<String> getGrantTypes() {
		return grantTypes;
	}

	public void setGrantTypes(List<String> grantTypes) {
		this.grantTypes = grantTypes;
	}

	public List<String> getResponseTypes() {
		return responseTypes;
	}

	public void setResponseTypes(List<String> responseTypes) {
		this.responseTypes = responseTypes;
	}

	public String getTokenEndpointAuthMethod() {
		return tokenEndpointAuthMethod;
	}

	public void setTokenEndpointAuthMethod(String tokenEndpointAuthMethod) {
		this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
	}

	public String getJwksUri() {
		return jwksUri;
	}

	public void setJwksUri(String jwksUri) {
		this.jwksUri = jwksUri;
	}

	public JSONWebKeySet getJwks() {
		return jwks;
	}

	public void setJwks(JSONWebKeySet jwks) {
		this.jwks = jwks;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	public String getSoftware_statement() {
		return software_statement;
	}

	public void setSoftware_statement(String software_statement) {
		this.software_statement = software_statement;
	}

	public List<String> getClient_scopes() {
		return client_scopes;
	}

	public void setClient_scopes(List<String> client_scopes) {
		this.client_scopes = client_scopes;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrg_name() {
		return org_name;
	}

	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}

	public String getOrg_number() {
		return org_number;
	}

	public void setOrg_number(String org_number) {
		this.org_number = org_number;
	}

	public String getTls_client_auth_subject_dn() {
		return tls_client_auth_subject_dn;
	}

	public void setTls_client_auth_subject_dn(String tls_client_auth_subject_dn) {
		this.tls_client_auth_subject_dn = tls_client_auth_subject_dn;
	}
}
