/*
 * Parking ticket as returned by the API, with pricing, timestamps and nested sub-tickets. The raw
 * status string maps to TicketStatus by display name, and hasBeenRequested splits those states
 * into requested or not. Local timing methods count down two minutes from retrieved_at, and
 * currentTicket and setAsCurrentTicket read and write the ticket saved in AppPreferences.
 */
package com.raltefen.parchemobile.models.api;

import android.content.Context;

import com.raltefen.parchemobile.helpers.AppPreferences;

import java.util.Date;

public class Ticket extends BaseModel {

    public enum TicketStatus {
        UNUSED("Unused"),
        CHECKED_IN("Checked In"),
        REQUESTED("Requested"),
        IN_TRANSIT("In Transit"),
        DELIVERED("Delivered"),
        REFUNDED("Refunded"),
        UNKNOWN("");

        private final String name;

        TicketStatus(String s) {
            name = s;
        }

        /**
         * Exact, case-sensitive match on display names such as "In Transit"; null or unmatched
         * text gives UNKNOWN.
         */
        public static TicketStatus forStatus(String statusName) {
            if (statusName != null) {
                for (TicketStatus status : TicketStatus.values()) {
                    if (status.name.equals(statusName)) {
                        return status;
                    }
                }
            }

            return UNKNOWN;
        }

        public String getName() {
            return name;
        }
    }

    public float base_price;
    public String company_name;
    public String establishment_name;
    public float service_charge;
    public String duration;
    public String status;
    public String discount;
    public String tip;
    public Date checked_in_at;
    public Date requested_at;
    public Date retrieved_at;
    public float total_price;
    public int place_in_line;
    public String print_id;
    public String ticket_type;
    public boolean is_active;
    public boolean is_overnight;
    public Ticket[] sub_tickets;

    //Local only fields
    private transient long mInTransitExpiredMillis;

    public TicketStatus getCurrentState() {
        return TicketStatus.forStatus(status);
    }

    /**
     * Just because this ticket HAS been requested, doesn't mean that it WAS also retrieved.
     * @return True if *somebody* has requested your car
     */
    public boolean hasBeenRequested() {
        boolean result = false;

        switch (getCurrentState()) {
            // Statuses where car ISN'T requested
            case UNUSED:
            case UNKNOWN:
            case CHECKED_IN:
                result = false;
                break;
            // Statuses where car IS requested
            case REQUESTED:
            case IN_TRANSIT:
            case DELIVERED:
            case REFUNDED:
                result = true;
                break;
            // Unrecognized status
            default:
                // Every current constant is listed above, so this only fires if a constant is
                // added to TicketStatus without being placed in one group.
                throw new UnsupportedOperationException("Unknown state " + status);
        }

        return result;
    }

    public long inTransitExpiredMillis() {
        // Computed once and cached, e.g. retrieved_at at epoch millis 1000 gives 121000; later
        // changes to retrieved_at do not update it, and without retrieved_at it stays 0.
        if(mInTransitExpiredMillis == 0 && retrieved_at != null) {
            long TWO_MINUTES_MS = 2 * 60 * 1000;
            mInTransitExpiredMillis = retrieved_at.getTime() + TWO_MINUTES_MS;
        }

        return mInTransitExpiredMillis;
    }

    public long getInTransitMillisRemaining() {
        // Goes negative once the two-minute window has passed; with no retrieved_at it equals
        // minus the current time.
        return inTransitExpiredMillis() - System.currentTimeMillis();
    }

    public boolean isInTransitWaitExpired() {
        // retrieved_at is required, since otherwise the remaining time would always be negative.
        return retrieved_at != null && getInTransitMillisRemaining() < 0;
    }

    public static Ticket currentTicket(Context context) {
        return AppPreferences.getInstance(context).getCurrentTicket();
    }

    public void setAsCurrentTicket(Context context) {
        AppPreferences.getInstance(context).setCurrentTicket(this);
    }
}
