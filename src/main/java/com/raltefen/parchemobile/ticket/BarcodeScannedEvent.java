package com.raltefen.parchemobile.ticket;

/**
 * Posted when the scanner has read a ticket's barcode. ticketId is the scanned text.
 */
public class BarcodeScannedEvent {
    public final String ticketId;

    public BarcodeScannedEvent(String ticketId) {
        this.ticketId = ticketId;
    }
}
