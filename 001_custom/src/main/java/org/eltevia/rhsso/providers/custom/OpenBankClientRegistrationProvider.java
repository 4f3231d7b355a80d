/*
 * Registers and maintains OIDC clients in Keycloak through dynamic client registration. When a
 * software_statement is present it validates the request through ValidationAPIService, creates or
 * updates the Keycloak client and applies a fixed set of client attributes. When both THREESCALE_*
 * properties are set, a new registration also gets an account and an application through
 * ThreeScaleAPIService. Create and update share performBrClienOperarion, which receives the
 * Keycloak call as an ExcuteOidcOperation lambda and wraps each phase in an OpenTracing child
 * span. Identity values such as UID, org_status and OU come from the TLS client certificate, then
 * from a PEM certificate in the ssl-client-cert header, then from a plain header of that name.
 */
package org.eltevia.rhsso.providers.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import io.opentracing.Span;
import io.opentracing.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.common.util.PemException;
import org.keycloak.common.util.PemUtils;
import org.keycloak.models.ClientModel;
import org.keycloak.models.ClientScopeModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.oidc.OIDCClientRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.clientregistration.oidc.DescriptionConverter;
import org.keycloak.services.clientregistration.oidc.OIDCClientRegistrationProvider;
import org.keycloak.services.x509.X509ClientCertificateLookup;
import org.eltevia.rhsso.providers.custom.dto.DCRBRClientRepresentation;
import org.eltevia.rhsso.providers.custom.service.ThreeScaleAPIService;
import org.eltevia.rhsso.providers.custom.service.ValidationAPIService;
import org.eltevia.rhsso.providers.custom.thread.RedirectUriConfigurator;
import org.eltevia.rhsso.providers.custom.trace.SpanProcessor;
import org.eltevia.rhsso.providers.custom.utils.JWTUtil;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;
import org.eltevia.rhsso.providers.custom.utils.StaticsInfo;

public class OpenBankClientRegistrationProvider extends OIDCClientRegistrationProvider {

	/**
	 * Callback that runs the Keycloak create or update on the prepared parameters, so one flow
	 * serves both operations.
	 */
	protected interface ExcuteOidcOperation {
		Response excuteOidcOperation(OIDCClientRepresentation client);
	}

	public static final String CERT_HEADER = "ssl-client-cert";

	/**
	 * Classpath folder for per-auth-method default client configs; loadDefaultClient appends the
	 * method name and ".json", so "private_key_jwt" resolves to "META-INF/private_key_jwt.json".
	 */
	public static final String DEFAULT_CLIENT_CONFIG_FOLDER = "META-INF/";

	/**
	 * Whether or not to allow the caller to suply their own Subject Name.
	 * Otherwise the certificate supplied Subject DN is used.
	 */
	public static final String USE_SUPPLIED_SUBJECT_DN = "USE_SUPPLIED_SUBJECT_DN";
	
	/**
	 * Environment property holding the required prefix of the JWKS URI.
	 */
	public static final String JWKS_URI_PREFIX = "JWKS_URI_PREFIX";

	/**
	 * When "true", the JWKS URI prefix is not validated.
	 */
	public static final String IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD = "IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD";	
	
	public static final String CN_HEADER = "CN";

	static Logger logger = Logger.getLogger(OpenBankClientRegistrationProvider.class);

	/**
	 * Shared by the handlers both to parse the raw JSON body into DCRBRClientRepresentation and to
	 * serialize the response body.
	 */
	Gson gson = new GsonBuilder().create();

	public OpenBankClientRegistrationProvider(KeycloakSession session) {
		super(session);
	}

	/**
	 * Returns the stored client in OIDC form, adding "openid" to the scope string when the
	 * client's scope map lacks it.
	 */
	@GET
	@Path("{clientId}")
	@Produces({ "application/json" })
	public Response getJwtOIDC(@PathParam("clientId") String clientId, @Context HttpRequest request) {

		ClientModel client = this.session.getContext().getRealm().getClientByClientId(clientId);
		ClientRepresentation rep = get(client);
		getFromCertOrHeader("UID", request);
		OIDCClientRepresentation clientOIDC = DescriptionConverter.toExternalResponse(this.session, rep,
				this.session.getContext().getUri().getRequestUri());
		// When the map lacks "openid", the scope string is rebuilt from the scope names plus
		// "openid", so {accounts, payments} becomes "accounts payments openid" in HashSet order;
		// when "openid" is present, the converter's own scope value is returned unchanged.
		if (client.getClientScopes(false) != null) {
			Set<String> scopes = new HashSet<String>(client.getClientScopes(false).keySet());
			if (!scopes.contains("openid")) {
				scopes.add("openid");
				clientOIDC.setScope(StringUtils.join(scopes, " "));
			}
		}

		return Response.ok(clientOIDC).build();
	}

	/**
	 * Without a software_statement the body goes straight to the inherited createOIDC with no
	 * validation, tracing or extra attributes; with one, the full registration flow runs with
	 * isUpdate false.
	 */
	@POST
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response createJwtOIDC(String token, @Context HttpRequest request) {

		// check if the request doesn't have SSA
		DCRBRClientRepresentation clientRegistrationRequest = this.gson.fromJson(token, DCRBRClientRepresentation.class);
		// The whole body is parsed only to test for the statement; the full flow parses it again.
		if (StringUtils.isEmpty(clientRegistrationRequest.getSoftware_statement())) {
			OIDCClientRepresentation clientOIDC = new OIDCClientRepresentation();
			PropertyUtils.copyProperties(clientRegistrationRequest, clientOIDC);
			return createOIDC(clientOIDC);
		}

		// continue the dcr operation creating the sso client
		// Obtain Tracer from OpenTracing utilities class
		Tracer tracer = SpanProcessor.tracer();

		logger.info("Starting DCR for "
				+ this.session.getContext().getRequestHeaders().getHeaderString(HttpHeaders.HOST));
		return this.performBrClienOperarion(token, request, tracer,
				(params) -> createOIDC(params), false);

	}

	/**
	 * Unlike create, update demands a software_statement and returns 400 invalid_client_metadata
	 * before anything is read or changed. The path clientId goes to updateOIDC, while the flow
	 * looks up the stored client by the client_id in the body.
	 */
	@PUT
	@Path("{clientId}")
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response updateJwtOIDC(@Context HttpRequest request, @PathParam("clientId") String clientId, String token) {

		// check if the request has SSA
		DCRBRClientRepresentation clientRegistrationRequest = this.gson.fromJson(token, DCRBRClientRepresentation.class);
		if (StringUtils.isEmpty(clientRegistrationRequest.getSoftware_statement())) {
			return new ErrorResponseException("invalid_client_metadata", "SSA not present",
					Response.Status.BAD_REQUEST).getResponse();

		}

		// continue the update operation
		// Obtain Tracer from OpenTracing utilities class
		Tracer tracer = SpanProcessor.tracer();
		logger.info("Starting OIDC Update for " + clientId + " - "
				+ this.session.getContext().getRequestHeaders().getHeaderString(HttpHeaders.HOST));
		return this.performBrClienOperarion(token, request, tracer,
				(params) -> this.updateOIDC(clientId, params), true);
	}

	/**
	 * Deletes the Keycloak client and then, if integration is on, the linked application through
	 * ThreeScaleAPIService.
	 */
	@DELETE
	@Path("{clientId}")
	public void deleteOIDC(@Context HttpRequest request, @PathParam("clientId") String clientId) {
		String applicationId = null;
		ClientModel clientOIDC = null;
		String accountId = null;
		// The ids must be read before the delete, because the client model and its attributes are
		// gone afterwards.
		if (hasThreeScaleIntegration()) {
			clientOIDC = this.session.getContext().getRealm().getClientByClientId(clientId);
			if (clientOIDC != null) {
				applicationId = clientOIDC.getAttribute("three_scale_application_id");
				accountId = clientOIDC.getAttribute("three_scale_account_id");
			}
		}
		try {
			super.deleteOIDC(clientId);
		} catch (WebApplicationException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new ErrorResponseException("bad resquest", "bad resquest", Response.Status.BAD_REQUEST);
		}
		if (hasThreeScaleIntegration()) {
			// Both ids must be present. A failure here, including a non-numeric attribute rejected
			// by Integer.valueOf, surfaces as a RuntimeException after the Keycloak client is
			// already deleted.
			if (applicationId != null && accountId != null) {
				try {
					ThreeScaleAPIService.remove3ScaleApplication(Integer.valueOf(accountId),
							Integer.valueOf(applicationId));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);

				}
			}
		}
	}

	/**
	 * Runs the SSA-based create or update. The raw body is parsed into three objects:
	 * clientRequest, which holds the default config on create and the body on update;
	 * clientAsSent, the body as received; and validatedClient, returned by ValidationAPIService.
	 * The Keycloak operation runs on parameters from clientRequest, with redirect URIs and scopes
	 * from the validated data. Client attributes are then applied, and the response is built from
	 * the created client merged with these values. Any exception becomes an error response through
	 * handleError.
	 */
	private Response performBrClienOperarion(String token, HttpRequest request, Tracer tracer,
			ExcuteOidcOperation operation, boolean isUpdate) {
		Span validationSpan = null;
		Span ssoSpan = null;
		Span scaleSpan = null;
		Span configurationSpan = null;
		// Used in span names, for example "dcr-registration-validation" or
		// "dcr-update-sso-client-creation".
		String operationName = (isUpdate) ? "update" : "registration";

		// start the parent span
		Span mainTracing = tracer.buildSpan("dcr-" + operationName).start();
		try {

			// Each value is "" rather than null when no source has it, and all three go to the
			// validation service.
			String uidHeader = getFromCertOrHeader("UID", request);

			String orgStatusHeader = getFromCertOrHeader("org_status", request);

			String ouHeader = getFromCertOrHeader("OU", request);

			// start the first tracing span - V A L I D A T I O N
			validationSpan = tracer.buildSpan("dcr-" + operationName + "-validation").asChildOf(mainTracing).start();

			// on update the request itself, otherwise the default config for its auth method
			DCRBRClientRepresentation clientRequest = (isUpdate)
					? this.gson.fromJson(token, DCRBRClientRepresentation.class)
					: loadDefaultClient(token);

			logger.info("[OIDC] Executing OIDC Client operation " + operationName + " - "
					+ this.session.getContext().getRequestHeaders().getHeaderString(HttpHeaders.HOST));

			// It contains the original request from DCR
			DCRBRClientRepresentation clientAsSent = this.gson.fromJson(token, DCRBRClientRepresentation.class);
			// Runs on the raw body before the external validation call, so a missing redirect URI
			// or JWKS URI is rejected with 400 without contacting the service.
			validateOidcRules(clientAsSent);

			DCRBRClientRepresentation validatedClient = ValidationAPIService.validateClientRequest(token,
					uidHeader, orgStatusHeader, ouHeader, validationSpan);
			// Captured before later property copies change validatedClient; null skips all scope
			// handling below.
			List<String> validatedClientScopes = validatedClient.getClient_scopes();

			// a new registration must not carry a client id
			if (!isUpdate)
				clientRequest.setClientId(null);

			// log the validated dcr request as a tracing tag
			validatedClient.setRedirectUris(clientAsSent.getRedirectUris());
			// The span records the complete raw body under "token".
			Map<String, String> tracingTags = new HashMap<>();
			tracingTags.put("software_id", clientRequest.getSoftwareId());
			tracingTags.put("token", token);
			validationSpan.log(tracingTags);

			// S S O V A L I D A T I O N
			ssoSpan = tracer.buildSpan("dcr-" + operationName + "-sso-client-creation").asChildOf(mainTracing).start();

			// build the Keycloak client parameters from the request
			OIDCClientRepresentation keycloakParams = new OIDCClientRepresentation();
			// On create, clientRequest holds the default config for the auth method, not the body,
			// so request data reaches Keycloak only through the redirect URIs and scopes set
			// below.
			PropertyUtils.copyProperties(clientRequest, keycloakParams);

			// On update, the jwks.url already stored for the client wins over any jwks_uri in the
			// body; it also goes into validatedClient, so configureClientProperties writes back
			// the same value. If the body's client_id matches no client, the getAttribute call
			// fails and handleError answers 400.
			if (isUpdate) {
				// on update, keep the jwks url already registered for the client
				ClientModel clientByClientId = this.session.getContext().getRealm()
						.getClientByClientId(clientAsSent.getClientId());
				keycloakParams.setJwksUri(clientByClientId.getAttribute("jwks.url"));
				validatedClient.setJwksUri(clientByClientId.getAttribute("jwks.url"));
			}
			// register the client at RHSSO with the validated redirect URIs and scopes
			keycloakParams.setRedirectUris(validatedClient.getRedirectUris());
			// "openid" is always added, so validated scopes [accounts] become "accounts openid",
			// with order set by the HashSet.
			if (validatedClientScopes != null) {
				Set<String> scopes = new HashSet<String>(validatedClientScopes);
				if (!scopes.contains("openid"))
					scopes.add("openid");
				keycloakParams.setScope(StringUtils.join(scopes, " "));
				logger.info("[Validated Scopes] " + keycloakParams.getScope());
			}
			Response clientResponse = operation.excuteOidcOperation(keycloakParams);
			// The inherited create and update put an OIDCClientRepresentation in the entity; its
			// client id locates the model to configure.
			OIDCClientRepresentation keycloakCreatedClient = (OIDCClientRepresentation) clientResponse.getEntity();
			ClientModel clientModel = this.session.getContext().getRealm()
					.getClientByClientId(keycloakCreatedClient.getClientId());

			// configure the existing properties
			PropertyUtils.copyProperties(validatedClient, clientRequest);
			// First pass, logged to the SSO span; the same configuration runs again after the
			// ThreeScaleAPIService step.
			configureClientProperties(clientRequest, validatedClient, clientAsSent, clientModel, request, ssoSpan,
					isUpdate);

			// log this step
			tracingTags = new HashMap<>();
			tracingTags.put("software_id", keycloakCreatedClient.getSoftwareId());
			tracingTags.put("client_id", keycloakCreatedClient.getClientId());
			ssoSpan.log(tracingTags);
			ssoSpan.finish();

			// THREE SCALE INTEGRATION (if three scale envs are set up)
			if (hasThreeScaleIntegration() && !isUpdate) {
				// find three scale account data
				Integer accountId = ThreeScaleAPIService.find3ScaleAccount(validatedClient.getOrg_number());

				// If account does not exist - create it
				if (accountId == null) {
					// An account is created only when none is found for the organisation number.
					accountId = ThreeScaleAPIService.create3ScaleAccount(token, validatedClient.getOrg_name(),
							validatedClient.getOrg_number(), validatedClient.getOrg_id());
				}

				// Stored as string attributes; deleteOIDC parses them back with Integer.valueOf.
				clientModel.setAttribute("three_scale_account_id", String.valueOf(accountId));
				// create three scale application based on account data just retrieved
				Integer applicationId = ThreeScaleAPIService.create3ScaleApplication(token, accountId,
						validatedClient.getOrg_number(), validatedClient.getTokenEndpointAuthMethod(),
						clientModel.getClientId(), clientModel.getSecret());

				clientModel.setAttribute("three_scale_application_id", String.valueOf(applicationId));
				scaleSpan = tracer.buildSpan("dcr-" + operationName + "-3scale-client-creation").asChildOf(mainTracing)
						.start();
				tracingTags = new HashMap<>();
				tracingTags.put("software_id", keycloakCreatedClient.getSoftwareId());
				tracingTags.put("account_id", String.valueOf(accountId));
				tracingTags.put("application_id", String.valueOf(applicationId));
				tracingTags.put("client_id", clientModel.getClientId());
				scaleSpan.log(tracingTags);
				scaleSpan.finish();
			}

			// set the rest of the customized attributes
			configurationSpan = tracer.buildSpan("dcr-" + operationName + "-client-config").asChildOf(mainTracing)
					.start();
			// The model is looked up again by client id before the second configuration pass.
			clientModel = this.session.getContext().getRealm().getClientByClientId(keycloakCreatedClient.getClientId());
			configureClientProperties(clientRequest, validatedClient, clientAsSent, clientModel, request,
					configurationSpan, isUpdate);
			configurationSpan.finish();
			// append more data to the span
			tracingTags = new HashMap<>();
			tracingTags.put("software_id", keycloakCreatedClient.getSoftwareId());
			tracingTags.put("client_id", keycloakCreatedClient.getClientId());
			tracingTags.put("token", token);
			tracingTags.put("software_statement", validatedClient.getSoftware_statement());
			mainTracing.log(tracingTags);

			keycloakCreatedClient = (OIDCClientRepresentation) clientResponse.getEntity();
			// Request path plus client id; on create it becomes the Location header of the 201
			// response.
			URI uri = this.session.getContext().getUri().getAbsolutePathBuilder()
					.path(keycloakCreatedClient.getClientId()).build();
			// First, the client is registred - after that it is possible to fil the blanks
			// with the original values
			PropertyUtils.copyProperties(keycloakCreatedClient, clientRequest);
			// The response scope starts as validated scopes plus "openid". When the body sent a
			// scope, it is narrowed to the requested scopes that the SSA's software roles permit:
			// request "openid accounts payments" with roles permitting openid and accounts gives
			// "openid accounts". "openid" survives only if the role list permits it.
			if (validatedClientScopes != null) {
				Set<String> scopes = new HashSet<String>(validatedClientScopes);
				if (!scopes.contains("openid"))
					scopes.add("openid");
				clientRequest.setClient_scopes(new ArrayList<>(scopes));
				clientRequest.setScope(StringUtils.join(scopes, " "));
				JWTUtil jwtUtil = new JWTUtil();
				ArrayList<String> software_roles = jwtUtil
						.obtainSoftwareRoleFromSoftwareStatement(clientAsSent.getSoftware_statement());
				System.out.println(Arrays.toString(software_roles.toArray()));
				List<String> allRolesPermited = StaticsInfo.getSoftwareRolePermitedScopes(software_roles.toArray());
				// answer only the requested scopes permitted by the software roles
				if (clientAsSent.getScope() != null) {
					Set<String> requestedScopes = Arrays.asList(clientAsSent.getScope().split(" ")).stream()
							.filter(scope -> allRolesPermited.contains(scope)).collect(Collectors.toSet());
					clientRequest.setScope(StringUtils.join(requestedScopes, " "));
					clientRequest.setClient_scopes(new ArrayList<>(requestedScopes));
				}
				logger.info("[Response Scopes] " + keycloakParams.getScope());
			}
			// The configurator gets the realm id, the internal client id and the requested URIs,
			// and the response echoes the URIs exactly as sent.
			if (clientAsSent.getRedirectUris() != null) {
				RedirectUriConfigurator redirectUriConfig = new RedirectUriConfigurator(
						this.session.getKeycloakSessionFactory(), this.session.getContext().getRealm().getId(),
						clientModel.getId(), clientAsSent.getRedirectUris());
				redirectUriConfig.start();
				clientRequest.setRedirectUris(clientAsSent.getRedirectUris());
			}
			// cut the registration URI right after the client id
			if (clientRequest.getRegistrationClientUri() != null
					&& clientRequest.getRegistrationClientUri().indexOf(clientRequest.getClientId()) != -1) {
				// Keeps everything up to the first occurrence of the client id, so
				// ".../openid-connect/abc123/extra" with client id "abc123" becomes
				// ".../openid-connect/abc123".
				clientRequest.setRegistrationClientUri(clientRequest.getRegistrationClientUri()
						.substring(0, clientRequest.getRegistrationClientUri().indexOf(clientRequest.getClientId()))
						+ clientRequest.getClientId());
			}
			// The response reports the subject DN stored by generateSubjectDn, overriding any
			// merged value.
			if (clientModel.getAttribute("tls_client_auth_subject_dn") != null) {
				clientRequest.setTls_client_auth_subject_dn(clientModel.getAttribute("tls_client_auth_subject_dn"));
			}
			// Update answers 200 and create answers 201 with a Location header; both bodies are
			// the merged clientRequest as JSON.
			return (isUpdate) ? Response.ok(this.gson.toJson(clientRequest)).build()
					: Response.created(uri).entity(this.gson.toJson(clientRequest)).build();
		} catch (Exception e) {
			// Validation errors, missing scopes and external-service failures all end here and
			// become a response, never a thrown exception.
			return handleError(e, mainTracing);
		} finally {
			// always close the spans
			finishSpan(validationSpan);
			finishSpan(ssoSpan);
			finishSpan(scaleSpan);
			finishSpan(configurationSpan);
			// Spans already finished earlier are finished again; finishSpan ignores any error, and
			// the parent span closes last, after its children.
			finishSpan(mainTracing);
		}

	}

	/**
	 * Integration counts as on only when both environment properties are non-null; it gates the
	 * create-time provisioning and the delete-time removal.
	 */
	private boolean hasThreeScaleIntegration() {
		return (PropertyUtils.getEnvProperty("THREESCALE_SERVER_URL") != null
				&& PropertyUtils.getEnvProperty("THREESCALE_SERVICE_TOKEN") != null);
	}

	/**
	 * finish the span if present, ignoring any error
	 * 
	 * @param span
	 */
	private void finishSpan(Span span) {
		// Null-safe and silent, so a tracing failure in the finally block cannot replace the
		// response.
		if (span != null) {
			try {
				span.finish();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Applies the fixed client setup to the stored model: redirect URIs, name, description,
	 * service account, a default role, signing and certificate-binding attributes, JWKS URL,
	 * subject DN and client scopes. It writes the assigned scopes back to clientRequest and logs
	 * the result to the given span. It throws when a requested scope cannot be assigned.
	 */
	private void configureClientProperties(DCRBRClientRepresentation clientRequest,
			DCRBRClientRepresentation validatedClient, DCRBRClientRepresentation clientAsSent, ClientModel clientModel,
			HttpRequest request, Span logSpan, boolean isUpdate) throws ErrorResponseException {

		// Requested URIs are added to the URIs already stored, not substituted for them.
		if (clientModel.getRedirectUris() == null || clientModel.getRedirectUris().isEmpty())
			clientModel.setRedirectUris(new HashSet<>());

		if (clientAsSent.getRedirectUris() != null) {
			logger.info("[Setting redirect_uri] redirect_uri = " + clientAsSent.getRedirectUris());
			for (String rdUri : clientAsSent.getRedirectUris())
				clientModel.addRedirectUri(rdUri);
		}
		clientModel.setName(validatedClient.getSoftwareId());
		// Description joins the organisation id and name with a dash, for example "42-Example
		// Org".
		clientModel.setDescription(validatedClient.getOrg_id() + "-" + validatedClient.getOrg_name());
		clientModel.setServiceAccountsEnabled(true);
		clientModel.addDefaultRole("fapi-br-role");

		// Fixed values: PS256 for ID tokens and request objects, a required request object,
		// certificate-bound access tokens, RS256 access tokens, and keys fetched from the JWKS
		// URL.
		clientModel.setAttribute("id.token.signed.response.alg", "PS256");
		clientModel.setAttribute("request.object.signature.alg", "PS256");
		clientModel.setAttribute("request.object.required", "request or request_uri");
		clientModel.setAttribute("tls.client.certificate.bound.access.tokens", "true");
		clientModel.setAttribute("use.jwks.url", "true");
		clientModel.setAttribute("access.token.signed.response.alg", "RS256");
		clientModel.setAttribute("exclude.session.state.from.auth.response", "false"); // add the session state to the
																						// authresponse
		clientModel.setAttribute("jwks.url", validatedClient.getJwksUri());

		// validateOidcRules has already rejected a null or empty list, so toString is safe from
		// null here.
		clientModel.setAttribute("redirect_uris", clientAsSent.getRedirectUris().toString());
		generateSubjectDn(clientRequest, clientModel, request, isUpdate);

		// Returns an empty list when no scopes were requested, which leaves the response scope as
		// an empty string.
		ArrayList<String> clientScopes = setClientScopes(clientRequest, clientModel);

		// the response carries the scopes assigned to the client
		clientRequest.setScope(StringUtils.join(clientScopes, " "));
		Map<String, String> tracingTags = new HashMap<>();
		tracingTags.put("client_id", clientModel.getClientId());
		tracingTags.put("client_name", clientModel.getName());
		tracingTags.put("redirect_uris",
				(clientModel.getRedirectUris() != null) ? clientModel.getRedirectUris().toString() : "[]");
		tracingTags.put("client_description", clientModel.getDescription());
		tracingTags.put("client_scopes", (clientScopes != null) ? clientScopes.toString() : "[]");
		tracingTags.put("client_attributes", clientModel.getAttributes().toString());

		logSpan.log(tracingTags);
	}

	/**
	 * Checks, in order: at least one redirect URI; a non-blank JWKS URI; the JWKS_URI_PREFIX
	 * prefix; no inline JWKS keys; and ".br" somewhere in the JWKS URI. The first failure throws
	 * 400 invalid_client_metadata.
	 */
	private void validateOidcRules(DCRBRClientRepresentation clientRequest) {
		String jwksPrefix = PropertyUtils.getEnvProperty(JWKS_URI_PREFIX);
		if (clientRequest.getRedirectUris() == null || clientRequest.getRedirectUris().isEmpty()) {
			throw new ErrorResponseException("invalid_client_metadata", "the Redirect URI must be a informed ",
					Response.Status.BAD_REQUEST);
		} else if (clientRequest.getJwksUri() == null
				|| StringUtils.isAllEmpty(clientRequest.getJwksUri())
				|| StringUtils.isAllBlank(clientRequest.getJwksUri())) {
			throw new ErrorResponseException("invalid_client_metadata", "the JWKS URI must be a informed ",
					Response.Status.BAD_REQUEST);
		} else {

			// Only the exact string "true" turns the prefix check off, and this is read on every
			// call, for create and update alike.
			boolean ignoreJwksPrefixUpd = Boolean.TRUE.toString().equals(PropertyUtils.getEnvProperty(IGNORE_JWKS_URI_PREFIX_VALIDATION_UPD));
			
			if (!"http://client_jwks_server:3000/".equals(clientRequest.getJwksUri()) 
				&& !ignoreJwksPrefixUpd &&  jwksPrefix != null && clientRequest.getJwksUri() !=null
					&& !clientRequest.getJwksUri().startsWith(jwksPrefix)) {
				throw new ErrorResponseException("invalid_client_metadata",
						"the JWKS URI must be a subdomain of " + jwksPrefix, Response.Status.BAD_REQUEST);

			} else if (clientRequest.getJwks() != null && clientRequest.getJwks().getKeys() != null
					&& clientRequest.getJwks().getKeys().length > 0)
				throw new ErrorResponseException("invalid_client_metadata", "the JWKS must be used as URI ",
						Response.Status.BAD_REQUEST);
			else if (!clientRequest.getJwksUri().contains(".br")) {
				 {
					throw new ErrorResponseException("invalid_client_metadata", "The jwks uri mustbe hosted in brazil ",
							Response.Status.BAD_REQUEST);
				 }
			}

		}

	}

	/**
	 * Assigns realm scopes named in the request plus four fixed ones, fails with 428 when any
	 * cannot be assigned, and returns the client's resulting scope names without "consent:1". For
	 * example, a request for [accounts, payments] in a realm lacking payments gives "missing
	 * required scopes [payments]".
	 */
	private ArrayList<String> setClientScopes(DCRBRClientRepresentation validatedClient, ClientModel clientModel)
			throws ErrorResponseException {
		if (validatedClient.getClient_scopes() == null || validatedClient.getClient_scopes().size() <= 0) {
			return new ArrayList<>();
		} else {

			List<ClientScopeModel> clientScopes = this.session.getContext().getRealm()
					.getClientScopesStream().collect(Collectors.toList());
			Set<String> dcrScopes = new HashSet<String>(validatedClient.getClient_scopes());
			// RHSSO specific scopes (not configurable);
			dcrScopes.add("consent:1");
			dcrScopes.add("profile");
			dcrScopes.add("consents");
			dcrScopes.add("resources");

			Map<String, ClientScopeModel> dcrClientScopesMap = new HashMap<>();
			Map<String, ClientScopeModel> existingScopes = getClientScopes(clientModel);
			// Scopes the client already has count as satisfied and stay in the returned list even
			// when not requested.
			for (ClientScopeModel scope : existingScopes.values()) {
				dcrClientScopesMap.put(scope.getName(), scope);
			}
			for (ClientScopeModel scope : clientScopes) {
				if (dcrScopes.contains(scope.getName())) {
					if (!dcrClientScopesMap.containsKey(scope.getName())) {
						try {
							// Added as an optional, non-default scope.
							clientModel.addClientScope(scope, false);
						} catch (Exception e) {
							// A scope that fails to attach stays out of the map, so it is reported
							// as missing below.
							continue;
						}
					}
					dcrClientScopesMap.put(scope.getName(), scope);
				}
			}
			// if the original set of scopes was not reached, give it back an error
			dcrScopes.removeAll(dcrClientScopesMap.keySet());
			if (dcrScopes.size() > 0) {
				throw new ErrorResponseException("missing required scopes " + dcrScopes, "scope not found",
						Response.Status.PRECONDITION_REQUIRED);
			}
			// remove rhsso specific scopes from the response
			dcrClientScopesMap.remove("consent:1");
			ArrayList<String> client_scopes = new ArrayList<String>(dcrClientScopesMap.keySet());
			validatedClient.setClient_scopes(client_scopes);
			return client_scopes;
		}

	}

	/**
	 * Uses the two-boolean getClientScopes overload if ClientModel has one, invoked with (true,
	 * false); otherwise it falls back to the single-argument call.
	 */
	private Map<String, ClientScopeModel> getClientScopes(ClientModel clientModel) {
		Map<String, ClientScopeModel> existingScopes;
		try {
			Method method = ClientModel.class.getMethod("getClientScopes", boolean.class, boolean.class);
			existingScopes = (Map<String, ClientScopeModel>) method.invoke(clientModel, true, false);
		} catch (Exception e) {
			// only client defined scope
			existingScopes = clientModel.getClientScopes(true);
		}
		return existingScopes;
	}
	/**
	 * Reads only token_endpoint_auth_method from the body and returns the matching classpath
	 * default config. When the method is absent or has no resource, it returns an empty
	 * representation. Other body fields are not carried over.
	 */
	private DCRBRClientRepresentation loadDefaultClient(String token) {
		DCRBRClientRepresentation params = this.gson.fromJson(token, DCRBRClientRepresentation.class);

		if (params != null && params.getTokenEndpointAuthMethod() != null) {
			// load the json - with the default config for each TokenEndpointAuthMethod
			InputStream resource = getClass().getClassLoader()
					.getResourceAsStream(DEFAULT_CLIENT_CONFIG_FOLDER + params.getTokenEndpointAuthMethod() + ".json");
			if (resource != null) {
				try (JsonReader jr = new JsonReader(new InputStreamReader(resource))) {
					return this.gson.fromJson(jr, DCRBRClientRepresentation.class);
				} catch (IOException e) {
					// A read or close failure surfaces unchecked and is turned into an error
					// response by the caller's catch.
					throw new UncheckedIOException(e);
				}
			}
		}
		// in case there is no default config, give it back the standard one
		return new DCRBRClientRepresentation();
	}

	/**
	 * Asks each configured X509ClientCertificateLookup provider in turn and returns the first
	 * non-null chain. A null provider ends the search with null. Security errors are logged and
	 * also give null.
	 */
	protected X509Certificate[] getCertificateChain(HttpRequest request) {
		try {
			// several X509 lookup providers may be configured; use the first chain one of
			// them returns
			Set<X509ClientCertificateLookup> allProviders = this.session
					.getAllProviders(X509ClientCertificateLookup.class);
			for (X509ClientCertificateLookup provider : allProviders) {
				if (provider == null) {
					logger.errorv("\"{0}\" Spi is not available, did you forget to update the configuration?",
							X509ClientCertificateLookup.class);
					return null;
				}
				X509Certificate[] certs = provider.getCertificateChain(request);
				if (certs != null) {
					for (X509Certificate cert : certs) {
						logger.tracev("\"{0}\"", cert.getSubjectDN().getName());
					}
					return certs;
				}
			}
		} catch (GeneralSecurityException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * An ErrorResponseException keeps its own response. Any other exception becomes 400, with its
	 * message as the error and the cause's message, or the same message when there is no cause, as
	 * the description.
	 */
	private Response handleError(Exception e, Span span) throws ErrorResponseException {
		e.printStackTrace();
		logger.info("error: " + e.getLocalizedMessage());
		span.log(e.getLocalizedMessage());
		if (e instanceof ErrorResponseException)
			return ((ErrorResponseException) e).getResponse();
		return new ErrorResponseException(e.getLocalizedMessage(),
				(e.getCause() != null) ? e.getCause().getMessage() : e.getLocalizedMessage(),
				Response.Status.BAD_REQUEST).getResponse();
	}

	/**
	 * Never returns null. For "UID" the order is: the UID RDN of the TLS chain's first
	 * certificate, then the UID RDN of the PEM in ssl-client-cert, then a plain "UID" header, else
	 * "".
	 */
	private String getFromCertOrHeader(String header, HttpRequest request) {
		String param = parameterFromRequestCert(header, request);
		param = (param != null) ? param : paramFromHeaderCert(header);
		param = (param != null) ? param : this.session.getContext().getRequestHeaders().getHeaderString(header);
		return (param != null) ? param : "";
	}

	/**
	 * Returns the first RDN whose type matches case-insensitively. LdapName indexes RDNs from the
	 * rightmost one, so with duplicate types the rightmost value wins. A PEM decoding error is not
	 * caught here and propagates.
	 */
	private String paramFromHeaderCert(String header) {

		String certOnHeader = this.session.getContext().getRequestHeaders().getHeaderString("ssl-client-cert");
		if (!StringUtils.isEmpty(certOnHeader)) {
			try {
				X509Certificate cert = decodeCertificateFromPem(certOnHeader);
				String dn = cert.getSubjectDN().getName();
				logger.info("Certificate DN=" + dn);
				LdapName ldapDN = new LdapName(dn);
				for (Rdn rdn : ldapDN.getRdns()) {
					if (header.equalsIgnoreCase(rdn.getType())) {
						return rdn.getValue().toString();
					}
				}
			} catch (InvalidNameException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Runs only when the servlet cipher_suite attribute is set, that is, on a TLS connection, and
	 * reads only the first certificate of the chain.
	 */
	private String parameterFromRequestCert(String header, HttpRequest request) {
		String cipherSuite = (String) request.getAttribute("javax.servlet.request.cipher_suite");
		if (cipherSuite != null) {
			X509Certificate[] certChain = getCertificateChain(request);
			if (certChain != null) {
				for (int i = 0; i < certChain.length; i++) {
					Logger.getLogger(getClass())
							.debug("Client Certificate [" + i + "] = " + certChain[i].toString());
				}
				X509Certificate cer = certChain[0];
				String dn = cer.getSubjectDN().getName();
				logger.info("Certificate DN=" + dn);
				try {
					LdapName ldapDN = new LdapName(dn);
					for (Rdn rdn : ldapDN.getRdns()) {
						if (header.equalsIgnoreCase(rdn.getType())) {
							return rdn.getValue().toString();
						}
					}
				} catch (InvalidNameException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Always stores the supplied DN as tls_client_auth_subject_dn. On update, or when
	 * USE_SUPPLIED_SUBJECT_DN is "true", the supplied DN becomes x509.subjectdn with regex
	 * comparison off. Otherwise, when a UID is known, the certificate DN must contain "UID=<uid>":
	 * the PEM header is tried first, then the TLS chain. The regex itself is stored. For example,
	 * uid "abc-1" yields "^.*UID=abc-1.*$", which matches "CN=x,UID=abc-1,O=y". A missing
	 * certificate or a mismatch throws 417.
	 */
	private void generateSubjectDn(DCRBRClientRepresentation clientRequest, ClientModel clientModel,
			HttpRequest request, boolean isUpdate) {
		clientModel.setAttribute("tls_client_auth_subject_dn", clientRequest.getTls_client_auth_subject_dn());

		if ("true".equalsIgnoreCase(PropertyUtils.getEnvProperty(USE_SUPPLIED_SUBJECT_DN)) || isUpdate) {
			clientModel.setAttribute("x509.subjectdn", clientRequest.getTls_client_auth_subject_dn());

			clientModel.setAttribute("x509.allow.regex.pattern.comparison", "false");

		} else {
			String uidHeader = getFromCertOrHeader("UID", request);
			// With no UID from any source, x509.subjectdn is left as it was.
			if (!StringUtils.isEmpty(uidHeader)) {
				String cipherSuite = (String) request.getAttribute("javax.servlet.request.cipher_suite");
				X509Certificate[] certChain = null;
				if (cipherSuite != null) {
					certChain = getCertificateChain(request);
				}
				String certOnHeader = request.getHttpHeaders().getHeaderString("ssl-client-cert");
				String cert_dn = null;
				X509Certificate cert = null;

				String uid_pattern = "^.*UID=" + uidHeader + ".*$";

				Pattern subjectDNPattern = Pattern.compile(uid_pattern);

				if (!StringUtils.isEmpty(certOnHeader)) {
					cert = decodeCertificateFromPem(certOnHeader);
					cert_dn = cert.getSubjectDN().getName();
				} else if (certChain != null) {
					cert = certChain[0];
					cert_dn = cert.getSubjectDN().getName();
				}
				if (cert == null || StringUtils.isEmpty(cert_dn)) {
					throw new ErrorResponseException("No subject DN was provided",
							"No subject DN was provided (may be missing MTLS)", Response.Status.EXPECTATION_FAILED);

				}
				Matcher subjectDNMatcher = subjectDNPattern.matcher(cert_dn);
				if (!subjectDNMatcher.matches()) {
					throw new ErrorResponseException("UID could not be found on cert DN",
							"incorrect naming convention on provided CERT", Response.Status.EXPECTATION_FAILED);

				}
				logger.info("Subject Tls_client_auth_subject_dn=" + uid_pattern);
				clientModel.setAttribute("x509.subjectdn", uid_pattern);
			}
		}
	}

	/**
	 * Returns null for a null input. Otherwise it URL-decodes the value, strips the BEGIN/END
	 * markers and line breaks when present, and lets PemUtils decode the base64 body. Input
	 * without the BEGIN marker is passed on as bare base64.
	 */
	protected X509Certificate decodeCertificateFromPem(String pem) throws PemException {

		if (pem == null) {
			logger.warn("End user TLS Certificate is NULL! ");
			return null;
		} else {
			try {
				pem = URLDecoder.decode(pem, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Cannot URL decode the end user TLS Certificate : " + pem, e);
			}
			if (pem.startsWith("-----BEGIN CERTIFICATE-----"))
				pem = removeBeginEnd(pem);
			return PemUtils.decodeCertificate(pem);
		}
	}

	/**
	 * Removes both markers and all CRLF or LF line breaks, then trims, leaving one line of base64
	 * for PemUtils.
	 */
	private String removeBeginEnd(String pem) {
		pem = pem.replace("-----BEGIN CERTIFICATE-----", "");
		pem = pem.replace("-----END CERTIFICATE-----", "");
		pem = pem.replace("\r\n", "");
		pem = pem.replace("\n", "");
		return pem.trim();
	}

}
