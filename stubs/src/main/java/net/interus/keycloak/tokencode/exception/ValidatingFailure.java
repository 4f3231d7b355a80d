/*
 * Stand-in for the token-code extension's ValidatingFailure, which no registry serves.
 */
package net.interus.keycloak.tokencode.exception;

public class ValidatingFailure extends Exception {

    public ValidatingFailure(String message) {
        super(message);
    }
}
