// Stand-in for the Braintree 1.x card builder (billing client, see Braintree): keeps the card
// number and expiry the app sets, for the Braintree stand-in to read.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String cardNumber;
    private String expirationMonth;
    private String expirationYear;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    // No stand-in step reads the CVV, so it is not kept.
    public CardBuilder cvv(String cvv) {
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
        return this;
    }

    public String number() {
        return cardNumber;
    }

    public String expirationMonth() {
        return expirationMonth;
    }

    public String expirationYear() {
        return expirationYear;
    }
}
