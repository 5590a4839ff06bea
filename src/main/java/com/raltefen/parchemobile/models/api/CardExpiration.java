/*
 * Card expiry as text: month such as "11", four-digit year such as "2034".
 */
package com.raltefen.parchemobile.models.api;

public class CardExpiration {
    public String month;
    public String year;

    public CardExpiration(String month, String year){
        this.month = month;
        this.year = year;
    }
}
