// Stand-in for the Braintree 1.x recoverable error (billing client, see Braintree): the type the
// app's error listener takes; the Braintree stand-in declines through the server instead.
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {

    public ErrorWithResponse(String message) {
        super(message);
    }
}
