/*
 * Gson deserializer turning UTC timestamp strings into Date, using a fixed pattern with
 * milliseconds and a literal trailing Z.
 */
package com.raltefen.parchemobile.models.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer<Date> {

    private final DateFormat dateFormat;

    public DateDeserializer() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern treats Z as a plain letter, so UTC must be set here or times would be read
        // in the device's zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            return dateFormat.parse(json.getAsString());
        }
        catch (ParseException e) {
            // Text that does not match, such as a timestamp without its milliseconds, is printed
            // and rethrown as JsonSyntaxException carrying the raw JSON.
            e.printStackTrace();
            throw new JsonSyntaxException(json.toString(), e);
        }
    }
}
