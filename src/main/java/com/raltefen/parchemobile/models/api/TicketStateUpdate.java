/*
 * Requests a ticket state by display name; stored_payment_id stays -1 without a card, which
 * PaymentRequestSerializer drops.
 */
package com.raltefen.parchemobile.models.api;

public class TicketStateUpdate {
    public String state;
    public int stored_payment_id = -1;

    public TicketStateUpdate(Ticket.TicketStatus status, CreditCard card){
        state = status.getName();
        if (card != null) {
            stored_payment_id = card.id;
        }
    }
}
