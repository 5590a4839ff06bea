/*
 * One page of tickets, with next pointing to the following page.
 */
package com.raltefen.parchemobile.models.api;

public class TicketPage {
    public String next;
    public Ticket[] results;
}
