/*
 * Request body for changing a stored card: makeDefault keeps the card's name and sends the
 * "default" flag as true, while setName keeps the card's current flag and sends a new name.
 * Private constructors leave the factories as the only entry points.
 */
package com.raltefen.parchemobile.models.api;

import com.google.gson.annotations.SerializedName;

public class CardUpdate {
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("default")
    boolean is_default;

    public String name;

    private CardUpdate(CreditCard card){
        is_default = true;
        name = card.name;
    }

    private CardUpdate(CreditCard card, String name) {
        is_default = card.is_default;
        this.name = name;
    }

    public static CardUpdate makeDefault(CreditCard card) {
        return new CardUpdate(card);
    }

    public static CardUpdate setName(CreditCard card, String name) {
        return new CardUpdate(card, name);
    }
}
