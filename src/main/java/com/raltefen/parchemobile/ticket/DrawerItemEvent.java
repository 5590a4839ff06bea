package com.raltefen.parchemobile.ticket;

/**
 * Asks the drawer screen to open the drawer item at position, an index into the drawer's item
 * list.
 */
public class DrawerItemEvent {
    public final int position;

    public DrawerItemEvent(int position) {
        this.position = position;
    }
}
