// Stand-in for the Braintree 1.x recoverable error (billing client, see Braintree): what the
// Braintree stand-in hands the error listener when it declines a card.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {

    public ErrorWithResponse(String message) {
        super(message);
    }
}
