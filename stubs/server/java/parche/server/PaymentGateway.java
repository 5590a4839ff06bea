/*
 * Stand-in for the app's REST server, used by tests and the start command: the seam between the
 * server and the payment processor (an outside billing service, not rebuilt here).
 *
 * The app turns card details into a payment nonce with the Braintree client (its stand-in lives in
 * stubs/java as com.braintreepayments.api.Braintree). The server stores that nonce with the card
 * and asks the same stand-in, through this interface, about the card behind a nonce and whether a
 * charge is accepted. The default, BraintreeStandIn, calls by reflection these static methods of
 * com.braintreepayments.api.Braintree when they are on the class path:
 *   boolean  chargeAccepted(String nonce)  - true when the stand-in accepts a payment (it declines
 *                                            unless a test's own call told it to accept);
 *   Map cardDetails(String nonce)          - last_4, card_type, expiration_month and expiration_year
 *                                            of the card it tokenized, or null for an unknown nonce.
 * Absent class or method: every nonce is unknown and every charge is declined. Tests may install
 * their own gateway with ValetServer.setPaymentGateway.
 */
package parche.server;

import java.lang.reflect.Method;
import java.util.Map;

public interface PaymentGateway {

    /** {last_4, card_type, expiration_month, expiration_year}, or null when the nonce is unknown. */
    String[] describe(String nonce);

    /** Charges amount (e.g. "17.50") to the stored payment token; true when accepted. */
    boolean charge(String paymentToken, String amount);

    /** Asks the Braintree client stand-in (same class loader as this server) by reflection. */
    final class BraintreeStandIn implements PaymentGateway {
        private static final String CLASS = "com.braintreepayments.api.Braintree";

        private static Object call(String method, String arg) {
            Method m;
            try {
                Class<?> c = Class.forName(CLASS, true, PaymentGateway.class.getClassLoader());
                m = c.getMethod(method, String.class);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                return null;
            }
            try {
                return m.invoke(null, arg);
            } catch (Exception e) {
                throw new IllegalStateException("payment processor failed: " + e, e);
            }
        }

        @Override
        public String[] describe(String nonce) {
            Object r = call("cardDetails", nonce);
            if (!(r instanceof Map)) {
                return null;
            }
            Map<?, ?> m = (Map<?, ?>) r;
            return new String[]{(String) m.get("last_4"), (String) m.get("card_type"),
                    (String) m.get("expiration_month"), (String) m.get("expiration_year")};
        }

        @Override
        public boolean charge(String paymentToken, String amount) {
            return Boolean.TRUE.equals(call("chargeAccepted", paymentToken));
        }
    }
}
