package com.raltefen.parchemobile.ticket;

/**
 * Posted when the ticket screens should reload their ticket data.
 */
public class ReloadEvent {
    public ReloadEvent() {
    }
}
