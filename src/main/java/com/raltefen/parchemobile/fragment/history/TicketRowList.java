/*
 * Flattens a page of tickets into parallel arrays of row items and per-row flags for
 * TicketAdapter. A private iterator yields each ticket followed by a ONE_TIME_EXPANSION marker,
 * or, for overnight tickets, by its sub-tickets after the first and then a TYPE_OVERNIGHT_LINE
 * marker. The constructor walks the iterator twice: once to count rows, then after reset to fill
 * the arrays. Tickets with an establishment name are header rows flagged -1 or -2; every other row
 * stores the index of the latest header.
 */
package com.raltefen.parchemobile.fragment.history;

import android.text.TextUtils;

import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.TicketPage;

/**
 * A wrapper class for an iterable list of tickets that
 * is used by TicketAdapter to manage the flattened list
 * of tickets
 *
 */
public class TicketRowList {

    private Object[] items;
    private int[] flags;

    private boolean lastPage;

    TicketRowList(TicketPage page, TicketAdapter.ExpandedState expandedState) {
        int header = 0;

        // A page with an empty or null next link is treated as the last one.
        lastPage = TextUtils.isEmpty(page.next);

        // Determine the size of everything
        int size = 0;
        final TicketIterator ticketIterator = new TicketIterator(page.results);
        while (ticketIterator.next() != null) {
            size++;
        }

        // Reset Arrays
        if (items == null || items.length != size) {
            items = new Object[size];
            flags = new int[size];
        }

        // Run and copy items
        ticketIterator.reset();
        Object item;
        int i = 0;
        while ((item = ticketIterator.next()) != null) {
            items[i] = item;
            if (item instanceof Ticket) {
                final Ticket ticket = (Ticket) item;
                if (!TextUtils.isEmpty(ticket.establishment_name)) {
                    // -2 marks a header the expanded state reports as expanded, and -1 marks a
                    // collapsed one.
                    flags[i] = expandedState.wasExpanded(ticket.print_id) ? -2 : -1;
                    header = i;
                } else {
                    // Rows before any header keep index 0. Example: header at 0, marker at 1 gets
                    // 0; a new header at 2 gets -1, and its rows get 2.
                    flags[i] = header;
                }
            } else {
                flags[i] = header;
            }
            i++;
        }
    }

    int getFlag(int position) {
        return flags[position];
    }

    Object getItem(int position) {
        return items[position];
    }

    void toggleFlag(int position) {
        final int flag = flags[position];
        // For header flags this switches between -1 and -2: for -1 the masked part is 254 and ~1
        // is -2, so the result is -2; for -2, ~0 is -1, so the result is -1.
        flags[position] = (flag & 0b1111_1110) | (~(flag & 0b1));
    }

    int size() {
        return items.length;
    }

    boolean isLastPage() {
        return lastPage;
    }

    /**
     * An extended iterator for Ticket objects that adds
     * implied rows after each ticket.
     *
     * Visits:
     *  Each ticket
     *   For overnight tickets, the subtickets after the first one,
     *    then TYPE_OVERNIGHT_LINE
     *   For other tickets, ONE_TIME_EXPANSION
     *
     */
    private static class TicketIterator {

        private int index, subIndex;

        private final Ticket[] tickets;

        private TicketIterator(Ticket[] tickets) {
            this.tickets = tickets;
        }

        /**
         * subIndex is 0 before the ticket is returned, a positive index into its sub-tickets, or
         * -1 after the overnight line. Example: an overnight ticket with 3 subs yields the ticket,
         * subs[1], subs[2], then the line.
         */
        private Object next() {
            if (tickets == null || index >= tickets.length) {
                return null;
            }
            final Ticket ticket = tickets[index];
            if (subIndex == 0) {
                subIndex = 1;
                return ticket;
            }
            if (!ticket.is_overnight) {
                subIndex = 0;
                index++;
                return TicketType.ONE_TIME_EXPANSION;
            }
            if (subIndex < 0) {
                subIndex = 0;
                index++;
                // Moves on to the next ticket and returns its first row, or null at the end.
                return next();
            }
            final Ticket[] subs = ticket.sub_tickets;
            if (subs == null || subIndex >= subs.length) {
                subIndex = -1;
                return TicketType.TYPE_OVERNIGHT_LINE;
            }
            return subs[subIndex++];
        }

        private void reset() {
            // Rewinds to the first ticket so the second pass yields the same rows as the counting
            // pass.
            index = subIndex = 0;
        }
    }
}
