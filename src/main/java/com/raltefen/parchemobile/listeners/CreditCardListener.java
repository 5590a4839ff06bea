package com.raltefen.parchemobile.listeners;

import com.raltefen.parchemobile.models.api.CreditCard;

/**
 * Listener for actions on a credit card.
 */
public interface CreditCardListener {
    /**
     * Called with the card the user picked.
     */
    void onCardSelected(CreditCard creditCard);

    /**
     * Called with the card the user tapped, to offer its options.
     */
    void onCardOptionsRequested(CreditCard creditCard);
}
