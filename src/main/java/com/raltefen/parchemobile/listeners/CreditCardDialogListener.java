package com.raltefen.parchemobile.listeners;

import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.fragment.payment.CreditCardListFragment;
import com.raltefen.parchemobile.models.api.CreditCard;

/**
 * Passes the alert dialog results for a card on to the
 * {@link com.raltefen.parchemobile.fragment.payment.CreditCardListFragment}.
 */
public class CreditCardDialogListener implements AlertDialogFragment.AlertDialogListener {

    private CreditCard card;
    private CreditCardListFragment fragment;

    /**
     * Ties one card to the dialog so the button result can act on that card.
     */
    public CreditCardDialogListener(CreditCardListFragment listFragment, CreditCard card) {
        this.fragment = listFragment;
        this.card = card;
    }

    @Override
    public void onCancelled() {
        fragment.showCards();
    }

    @Override
    public void onButtonClicked(int buttonType) {
        // Button type 1 deletes the card. Any other button only refreshes the list fragment's
        // cards.
        if(buttonType == 1) {
            fragment.deleteCard(card);
        } else {
            fragment.showCards();
        }
    }
}
