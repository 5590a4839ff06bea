/*
 * Holds the Gson configuration and the single ParcheApi proxy that every service class gets
 * through getApi. authHeader turns a raw token into the Authorization value each authenticated
 * endpoint takes. The same Gson parses responses with its type adapters and serializes request
 * bodies through the exclusion strategy.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.TicketStateUpdate;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.models.serializers.DateDeserializer;
import com.raltefen.parchemobile.models.serializers.PaymentRequestSerializer;
import com.raltefen.parchemobile.models.serializers.RoleTypeAdapter;

import java.util.Date;

import timber.log.Timber;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiClient {

    /**
     * Result interface for every service call; any failure arrives wrapped as a ParcheException.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);

        void onFailure(ParcheException e);
    }

    /**
     * Created by the first getApi call and then reused, so the base URL and client come from the
     * first Context passed.
     */
    private static ParcheApi apiInstance;

    // Leaves ids and server-managed fields out of the JSON that requests send
    private static final ExclusionStrategy sensitiveFieldExclusion = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            Class<?> clazz = fieldAttributes.getDeclaringClass();
            // The case-insensitive id check applies to every class, so an id travels only in the
            // URL path: updateCustomer puts customer.id in the path and the body has none.
            if (fieldAttributes.getName().equalsIgnoreCase("id")) {
                return true;
            } else if (clazz == User.class) {
                return (fieldAttributes.getName().equalsIgnoreCase("auth_token") ||
                        fieldAttributes.getName().equalsIgnoreCase("role") ||
                        fieldAttributes.getName().equalsIgnoreCase("display_name"));
            } else if (clazz == Customer.class) {
                return (fieldAttributes.getName().equalsIgnoreCase("is_suspended") ||
                        fieldAttributes.getName().equalsIgnoreCase("phone_verified"));
            }

            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }
    };

    /**
     * The exclusion is registered for serialization only, so responses still fill id, auth_token,
     * role and the other skipped fields.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(User.class, new RoleTypeAdapter())
            .registerTypeAdapter(TicketStateUpdate.class, new PaymentRequestSerializer())
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .addSerializationExclusionStrategy(sensitiveFieldExclusion)
            .create();

    /**
     * For example "abc123" gives "Token abc123"; a null token gives "Token null".
     */
    public static String authHeader(String auth_token) {
        return "Token " + auth_token;
    }

    static ParcheApi getApi(Context context) {

        if (apiInstance == null) {
            RestAdapter.Log timberLogger = new RestAdapter.Log() {
                @Override
                public void log(String message) {
                    Timber.d(message);
                }
            };

            String apiBaseUrl = context.getString(R.string.api_base_url);

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(apiBaseUrl)
                    .setClient(new ParcheHttpClient(context.getApplicationContext()))
                    .setConverter(new GsonConverter(gson))
                    .setLog(timberLogger);

            RestAdapter api = builder.build();

            apiInstance = api.create(ParcheApi.class);
        }
        return apiInstance;
    }

}
