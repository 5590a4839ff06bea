/*
 * Serializes TicketStateUpdate normally, then removes stored_payment_id when it holds -1, so a
 * request without a card sends only the state.
 */
package com.raltefen.parchemobile.models.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.raltefen.parchemobile.models.api.TicketStateUpdate;

import java.lang.reflect.Type;

public class PaymentRequestSerializer implements JsonSerializer<TicketStateUpdate> {

    @Override
    public JsonElement serialize(TicketStateUpdate src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh Gson is used rather than context; it has no custom serializers, so this one is
        // not called again recursively.
        JsonObject jsonRequest = (JsonObject) new Gson().toJsonTree(src);
        if (src.stored_payment_id == -1) {
            jsonRequest.remove("stored_payment_id");
        }

        return jsonRequest;
    }
}
