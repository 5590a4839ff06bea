// Stand-in for the Braintree 1.x Android client (billing): the real one sends card details to a
// payment gateway. Only the members the app calls exist, plus three static hooks. It declines
// every card (the error listener gets an ErrorWithResponse) unless a test has called
// setAcceptCards(true); then it hands a fresh nonce to the nonce listener. The REST server
// stand-in asks chargeAccepted(nonce) for its charge step and cardDetails(nonce) for the card details.
package com.braintreepayments.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Braintree {

    public interface Listener {
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface ErrorListener extends Listener {
        void onUnrecoverableError(Throwable throwable);

        void onRecoverableError(ErrorWithResponse error);
    }

    private static volatile boolean acceptCards = false;
    // Every nonce this stand-in issued, with the card it stands for.
    private static final Map<String, Map<String, String>> issuedNonces =
            new ConcurrentHashMap<String, Map<String, String>>();

    // A set, as in the real client: an object added twice is told once.
    private final Set<Listener> listeners = new LinkedHashSet<Listener>();
    private final Handler listenerHandler = new Handler(Looper.getMainLooper());

    private Braintree() {
    }

    /** Test hook: false (the default) declines every card. */
    public static void setAcceptCards(boolean accept) {
        acceptCards = accept;
    }

    /** For the server stand-in's charge step: true only while accepting, for a nonce issued here. */
    public static boolean chargeAccepted(String nonce) {
        return acceptCards && nonce != null && issuedNonces.containsKey(nonce);
    }

    /**
     * For the server stand-in: the card a nonce issued here stands for (keys last_4, card_type,
     * expiration_month, expiration_year), or null for any other nonce.
     */
    public static Map<String, String> cardDetails(String nonce) {
        return nonce == null ? null : issuedNonces.get(nonce);
    }

    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree();
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Like the real client, results reach the listeners later, on the main thread. */
    public void tokenize(CardBuilder cardBuilder) {
        final boolean accept = acceptCards;
        final String nonce = accept ? "nonce-" + UUID.randomUUID() : null;
        if (accept) {
            Map<String, String> card = new HashMap<String, String>();
            String number = String.valueOf(cardBuilder.number()).replaceAll("\\D", "");
            card.put("last_4", number.substring(Math.max(0, number.length() - 4)));
            card.put("card_type", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                    : number.startsWith("34") || number.startsWith("37") ? "American Express" : "Discover");
            card.put("expiration_month", String.valueOf(cardBuilder.expirationMonth()));
            card.put("expiration_year", String.valueOf(cardBuilder.expirationYear()));
            issuedNonces.put(nonce, card);
        }
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : snapshotListeners()) {
                    if (accept && listener instanceof PaymentMethodNonceListener) {
                        ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(nonce);
                    } else if (!accept && listener instanceof ErrorListener) {
                        ((ErrorListener) listener).onRecoverableError(
                                new ErrorWithResponse("Credit card was declined"));
                    }
                }
            }
        });
    }

    private synchronized List<Listener> snapshotListeners() {
        return new ArrayList<Listener>(listeners);
    }
}
