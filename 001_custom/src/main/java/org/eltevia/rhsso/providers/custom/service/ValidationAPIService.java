package org.eltevia.rhsso.providers.custom.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.opentracing.Span;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.ws.rs.core.Response;

import org.eltevia.rhsso.providers.custom.dto.DCRBRClientRepresentation;
import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;
import org.keycloak.services.ErrorResponseException;

/**
 * Client of the registration validation service, at the URL of the VALIDATION_API_URL setting.
 */
public class ValidationAPIService {

	public static final String VALIDATION_API_URL = "VALIDATION_API_URL";

	static final HttpClient client = HttpClient.newHttpClient();

	private static final Gson gson = new Gson();

	/**
	 * Sends the registration request, with the UID, org_status and OU of the caller's certificate, to
	 * the validation service; answers the validated registration, or throws the service's refusal.
	 */
	public static DCRBRClientRepresentation validateClientRequest(String token, String uid, String orgStatus,
			String ou, Span span) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(PropertyUtils.getEnvProperty(VALIDATION_API_URL)))
				.header("Content-Type", "application/json").header("UID", uid).header("org_status", orgStatus)
				.header("OU", ou).POST(HttpRequest.BodyPublishers.ofString(token)).build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		span.setTag("validation.status", response.statusCode());
		if (response.statusCode() / 100 != 2) {
			JsonObject error = gson.fromJson(response.body(), JsonObject.class);
			throw new ErrorResponseException(error.get("error").getAsString(),
					error.get("error_description").getAsString(), Response.Status.fromStatusCode(response.statusCode()));
		}
		return gson.fromJson(response.body(), DCRBRClientRepresentation.class);
	}
}
