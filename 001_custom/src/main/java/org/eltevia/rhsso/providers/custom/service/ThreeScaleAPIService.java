/*
 * Wraps the 3scale calls that registration needs: finding or creating an account, then creating or
 * deleting an application under it. Each call starts from params(), which puts the service token
 * first. It encodes the map with form(), sends it through send(), and passes the answer to id().
 * id() throws IOException on any non-2xx status and otherwise reads the id.
 */
package org.eltevia.rhsso.providers.custom.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eltevia.rhsso.providers.custom.utils.PropertyUtils;

/**
 * Client of the 3scale Account Management API at THREESCALE_SERVER_URL, authorized by
 * THREESCALE_SERVICE_TOKEN; applications are created on the plan THREESCALE_APPLICATION_PLAN_ID.
 */
public class ThreeScaleAPIService {

	public static final String THREESCALE_APPLICATION_PLAN_ID = "THREESCALE_APPLICATION_PLAN_ID";

	private static final Gson gson = new Gson();

	/**
	 * The id of the account whose username is the organisation number, or null when there is none.
	 */
	public static Integer find3ScaleAccount(String orgNumber) throws IOException, InterruptedException {
		Map<String, String> params = params();
		params.put("username", orgNumber);
		HttpResponse<String> response = send("GET", "/admin/api/accounts/find.json?" + form(params), null);
		// A 404 means no such account and yields null. Any other status goes through id(), so a
		// 500 throws rather than reading as absent.
		return response.statusCode() == 404 ? null : id(response, "account");
	}

	public static Integer create3ScaleAccount(String token, String orgName, String orgNumber, String orgId)
			throws IOException, InterruptedException {
		Map<String, String> params = params();
		params.put("org_name", orgName);
		params.put("username", orgNumber);
		params.put("org_id", orgId);
		return id(send("POST", "/admin/api/signup.json", form(params)), "account");
	}

	public static Integer create3ScaleApplication(String token, Integer accountId, String orgNumber, String authMethod,
			String clientId, String secret) throws IOException, InterruptedException {
		Map<String, String> params = params();
		params.put("plan_id", PropertyUtils.getEnvProperty(THREESCALE_APPLICATION_PLAN_ID));
		params.put("name", clientId);
		// For example, org number 123 and method tls_client_auth give the description "123
		// tls_client_auth".
		params.put("description", orgNumber + " " + authMethod);
		params.put("application_id", clientId);
		// A null secret drops this parameter entirely, because form() skips null values.
		params.put("application_key", secret);
		return id(send("POST", "/admin/api/accounts/" + accountId + "/applications.json", form(params)),
				"application");
	}

	public static void remove3ScaleApplication(Integer accountId, Integer applicationId)
			throws IOException, InterruptedException {
		// The token goes in the query string because DELETE is sent without a body. A null entity
		// makes id() check the status only.
		id(send("DELETE", "/admin/api/accounts/" + accountId + "/applications/" + applicationId + ".json?"
				+ form(params()), null), null);
	}

	private static Map<String, String> params() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("access_token", PropertyUtils.getEnvProperty("THREESCALE_SERVICE_TOKEN"));
		return params;
	}

	private static String form(Map<String, String> params) {
		// Entries with a null value are left out, and the rest keep insertion order. For example,
		// {access_token=t, username=12 34} gives access_token=t&username=12+34.
		return params.entrySet().stream().filter(e -> e.getValue() != null)
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	private static HttpResponse<String> send(String method, String path, String form)
			throws IOException, InterruptedException {
		HttpRequest request = HttpRequest
				.newBuilder(URI.create(PropertyUtils.getEnvProperty("THREESCALE_SERVER_URL") + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, form == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(form))
				.build();
		// Sends through the package-private client of ValidationAPIService, so both services share
		// one HttpClient.
		return ValidationAPIService.client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The id of the entity the answer holds under the given name; fails on an unsuccessful answer.
	 */
	private static Integer id(HttpResponse<String> response, String entity) throws IOException {
		// Integer division keeps the hundreds digit: 201 passes, while 404 or 422 throws with the
		// body in the message.
		if (response.statusCode() / 100 != 2)
			throw new IOException("3scale answered " + response.statusCode() + ": " + response.body());
		return entity == null ? null
				: gson.fromJson(response.body(), JsonObject.class).getAsJsonObject(entity).get("id").getAsInt();
	}
}
