package com.raltefen.parchemobile.fragment.history;

/**
 * Special adapter types that are not tickets.
 */
enum TicketType {

    /**
     * Follows an overnight ticket's rows; ONE_TIME_EXPANSION follows every other ticket.
     */
    TYPE_OVERNIGHT_LINE,
    ONE_TIME_EXPANSION

}
