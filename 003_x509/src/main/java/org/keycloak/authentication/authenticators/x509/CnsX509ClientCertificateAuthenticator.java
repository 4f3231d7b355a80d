package org.keycloak.authentication.authenticators.x509;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.models.UserModel;

/**
 * X509 client certificate authenticator that, once the certificate is validated, creates the
 * user the certificate's identity names when no user matches it.
 */
public class CnsX509ClientCertificateAuthenticator extends X509ClientCertificateAuthenticator {

    @Override
    public UserIdentityToModelMapper getUserIdentityToModelMapper(X509AuthenticatorConfigModel config) {
        UserIdentityToModelMapper mapper = super.getUserIdentityToModelMapper(config);
        return new UserIdentityToModelMapper() {
            @Override
            public UserModel find(AuthenticationFlowContext context, Object userIdentity) throws Exception {
                UserModel user = mapper.find(context, userIdentity);
                return user != null ? user : createUser(context, userIdentity.toString().trim(), config);
            }
        };
    }

    private UserModel createUser(AuthenticationFlowContext context, String userIdentity, X509AuthenticatorConfigModel config) {
        logger.debugf("[CnsX509ClientCertificateAuthenticator] creating user \"%s\"", userIdentity);
        UserModel user = context.getSession().users().addUser(context.getRealm(), userIdentity);
        user.setEnabled(true);
        if (config.getUserIdentityMapperType() == X509AuthenticatorConfigModel.IdentityMapperType.USER_ATTRIBUTE) {
            // the custom attribute mapper finds the user again by that attribute
            user.setSingleAttribute(config.getCustomAttributeName(), userIdentity);
        }
        return user;
    }
}
