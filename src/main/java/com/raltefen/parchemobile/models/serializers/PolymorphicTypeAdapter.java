/*
 * Picks the concrete class for a JSON object by reading a string discriminator field and looking
 * it up in a map filled by registerSubtype, then hands the whole object back to Gson's context to
 * deserialize as that class. RoleTypeAdapter fills the map in its constructor, so mappings exist
 * before any deserialize call.
 */
package com.raltefen.parchemobile.models.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes into the subtype registered for the value of the discriminator field.
 *
 * @param <T>
 */
public class PolymorphicTypeAdapter<T> implements JsonDeserializer<T> {

    Map<String, Class<? extends T>> subtypes;
    String discriminatorField;

    public PolymorphicTypeAdapter(String discriminatorField) {
        this.subtypes = new HashMap<>();
        this.discriminatorField = discriminatorField;
    }

    void registerSubtype(String className, Class<? extends T> subClass) {
        // Registering the same discriminator value again replaces the earlier class.
        subtypes.put(className, subClass);
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String interfaceType = json.getAsJsonObject().get(discriminatorField).getAsString();
        Class<? extends T> objType = subtypes.get(interfaceType);
        return context.deserialize(json, objType);
    }

}
