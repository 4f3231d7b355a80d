/*
 * REST resource that greets callers with the realm's name and reports the account state of a user
 * found by phone number. The constructor authenticates the bearer token once for each instance.
 * The state endpoint refuses the call when that produced no result. The reply is built from the
 * user's enabled flag plus three attributes read as booleans, and each flag stays unset when its
 * attribute is missing.
 */
package org.keycloak.authentication.user.rest;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.interus.keycloak.phone.UserPhoneNumberAttributes;

import org.jboss.logging.Logger;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.keycloak.authentication.user.rest.dto.UserPhoneNumber;
import org.keycloak.authentication.user.rest.dto.UserState;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;
import org.keycloak.services.managers.AppAuthManager;
import org.keycloak.services.managers.AuthenticationManager;
import org.keycloak.services.validation.Validation;

public class UserResource {
    private static final Logger logger = Logger.getLogger(UserResource.class);
    private final KeycloakSession session;
    /**
     * Null when the request had no usable bearer token; only the state endpoint checks it, and
     * hello needs no authentication.
     */
    private final AuthenticationManager.AuthResult auth;

    public UserResource(KeycloakSession session) {
        this.session = session;
        // Authentication happens during construction, so the result stays fixed for the life of
        // this object.
        this.auth = new AppAuthManager.BearerTokenAuthenticator(session).authenticate();
    }

    @GET
    @Path("")
    @Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
    public String hello() {
        String name = session.getContext().getRealm().getDisplayName();
        // Uses the realm's internal name when no display name is set.
        if (name == null) {
            name = session.getContext().getRealm().getName();
        }
        return "Hello Phone Identification of " + name;
    }


    @POST
    @NoCache
    @Path("state")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserStateByPhoneNumber(UserPhoneNumber userPhoneNumber) {
        if (auth == null) {
            // "Bearer" becomes the challenge of the 401 response.
            throw new NotAuthorizedException("Bearer");
        }
        if (userPhoneNumber == null) {
            throw new BadRequestException("Wrong parameters");
        }
        // The country code in the body is not used in the lookup; only the phone number is needed.
        if (Validation.isEmpty(userPhoneNumber.getPhoneNumber())) {
            throw new BadRequestException("Must inform a phone number");
        }
        UserModel user = UserPhoneNumberAttributes.findUserByPhone(session, session.getContext().getRealm(), userPhoneNumber.getPhoneNumber());
        if (user == null) {
            // An unknown number gives 204 with no body instead of an error.
            return Response.noContent().build();
        }
        UserState.UserStateBuilder builder = UserState.builder();
        builder.enabled(user.isEnabled());
        // Only the first attribute value counts, and Boolean.valueOf gives true only for "true" in
        // any case, so any other text becomes false.
        if (user.getAttributes().get("registered") != null) {
            builder.registered(Boolean.valueOf(user.getAttributes().get("registered").stream().findFirst().get()));
        }
        if (user.getAttributes().get("phoneNumberVerified") != null) {
            builder.phoneNumberVerified(Boolean.valueOf(user.getAttributes().get("phoneNumberVerified").stream().findFirst().get()));
        }
        if (user.getAttributes().get("hasComplexAdminRole") != null) {
            builder.hasComplexAdminRole(Boolean.valueOf(user.getAttributes().get("hasComplexAdminRole").stream().findFirst().get()));
        }
        // Flags whose attributes were missing stay null in the JSON reply.
        return Response.ok(builder.build(), MediaType.APPLICATION_JSON_TYPE).build();
    }
}
