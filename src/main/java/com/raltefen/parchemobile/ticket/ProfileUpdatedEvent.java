package com.raltefen.parchemobile.ticket;

/**
 * Posted when the current user is stored or changed.
 */
public class ProfileUpdatedEvent {

    public ProfileUpdatedEvent() {
    }
}
