package com.raltefen.parchemobile.ticket;

/**
 * Posted after a partner launch has stored the partner data and discount code in AppPreferences.
 */
public class DiscountStoredEvent {
    public DiscountStoredEvent() {
    }
}
