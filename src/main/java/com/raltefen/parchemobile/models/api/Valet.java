/*
 * User subtype for valets, chosen when the role field is "Valet".
 */
package com.raltefen.parchemobile.models.api;

public class Valet extends User {

    public Valet() {
    }
}
