package com.raltefen.parchemobile.ticket;

import com.raltefen.parchemobile.models.api.Ticket;

/**
 * Posted when a push has brought a fresh copy of a ticket.
 */
public class TicketAvailableEvent {
    public final Ticket ticket;

    public TicketAvailableEvent(Ticket ticket) {
        this.ticket = ticket;
    }
}
