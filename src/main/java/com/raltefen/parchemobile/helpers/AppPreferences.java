/*
 * Keeps the app's persisted session state in one private SharedPreferences file, reached through a
 * lazily created shared instance: the signed-in user and current ticket as Gson JSON, the push
 * registration, a timer expiration, partner and discount data, and several flags. Each setter
 * opens its own editor and calls apply(), so every setter is a separate write and none waits for
 * commit(). Users and tickets go through one static Gson that skips the User auth_token and
 * password fields on write and read, so a stored user never holds them and a loaded user comes
 * back without them. clear() resets each value except the stored-card flag.
 */
package com.raltefen.parchemobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raltefen.parchemobile.models.api.PushToken;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.models.serializers.RoleTypeAdapter;

public class AppPreferences {
    /**
     * Holds the single instance; its prefs come from the Context passed to the first getInstance
     * call.
     */
    private static AppPreferences instance = null;

    public static AppPreferences getInstance(Context context) {
        // Only the first call reads the given Context; later calls return the same instance
        // whatever Context they pass, so the first caller decides which context backs the file.
        if (null == instance) {
            instance = new AppPreferences();
            instance.prefs = context.getSharedPreferences("com.raltefen.parchemobile.sharedprefs", Context.MODE_PRIVATE);
        }
        return instance;
    }

    private static final ExclusionStrategy sensitiveFieldExclusion = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Skips fields named auth_token or password, in any case, when f.getDeclaringClass() is User.class, so
            // this Gson neither writes nor reads them.
            return f.getDeclaringClass() == User.class && (f.getName().equalsIgnoreCase("auth_token") || f.getName().equalsIgnoreCase("password"));
        }

        // No whole class is excluded; only the two User fields checked above are.
        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    };

    // don't expose sensitive fields via this Gson
    private final static Gson gson =
            new GsonBuilder()
                    .registerTypeAdapter(User.class, new RoleTypeAdapter())
                    .setExclusionStrategies(sensitiveFieldExclusion)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .create();

    /**
     * Set only by getInstance right after construction; every read and every editor goes through
     * it.
     */
    private SharedPreferences prefs;

    /**
     * Returns a new Editor on each call, so changes staged on one editor are not seen by another;
     * each setter stages and applies its own.
     */
    private SharedPreferences.Editor editor() {
        return prefs.edit();
    }

    /**
     * Puts each value back to its reader's default: null user, ticket, push token and partner
     * strings, a timer of 0 and false flags, including the partner welcome flag through
     * clearPartnerData. has_stored_card is left unchanged.
     */
    public void clear() {
        setCurrentUser(null);
        setCurrentTicket(null);
        setGcmRegistration(null);
        setTimerExpiration(0);
        setHasViewedRequestVehicle(false);
        setDidReceiveInTransitNotification(false);
        clearPartnerData();
        commit();
    }

    public void commit() {
        // commits a fresh editor; the setters already apply their own changes
        editor().commit();
    }


    //------------------------------------------------------------------------------------------
    // hasViewedRequestVehicle
    public void setHasViewedRequestVehicle(boolean value) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("has_viewed_request_vehicle", value);
        editor.apply();
    }
    public boolean getHasViewedRequestVehicle() {
        return prefs.getBoolean("has_viewed_request_vehicle", false);
    }

    // current user
    //------------------------------------------------------------------------------------------
    public User getCurrentUser() {
        // With nothing stored the key yields null, and Gson's fromJson returns null for a null
        // string, so the caller gets null rather than an empty User.
        String currentUserData = prefs.getString("current_user_json", null);
        return gson.fromJson(currentUserData, User.class);
    }
    public void setCurrentUser(User user) {
        SharedPreferences.Editor editor = editor();
        String userJson = null;
        // A null user stores a null string, which SharedPreferences treats as removing the key;
        // otherwise removeNonStorableFields is invoked on the caller's own object before it is
        // serialized.
        if (user != null) {
            user.removeNonStorableFields();
            userJson = gson.toJson(user);
        }
        editor.putString("current_user_json", userJson);
        editor.apply();
    }


    // current ticket (if any)
    //------------------------------------------------------------------------------------------
    public Ticket getCurrentTicket() {
        String currentTicketData = prefs.getString("current_ticket_json", null);
        return gson.fromJson(currentTicketData, Ticket.class);
    }
    public void setCurrentTicket(Ticket ticket) {
        // There is no null branch here: Gson writes null as the JSON text null, which
        // getCurrentTicket reads back as null.
        String ticketJson = gson.toJson(ticket);
        SharedPreferences.Editor editor = editor();
        editor.putString("current_ticket_json", ticketJson);
        editor.apply();
    }


    // gcm registration token
    //------------------------------------------------------------------------------------------
    public PushToken getGcmRegistration() {
        PushToken pushToken = null;
        // The token string alone marks a stored registration; when it exists, a missing id or
        // version falls back to 0.
        String token = prefs.getString("gcm_reg_token", null);
        if (null != token) {
            int id = prefs.getInt("gcm_reg_id", 0);
            int version = prefs.getInt("app_version", 0);
            pushToken = new PushToken(id, token, version);
        }
        return pushToken;
    }
    public void setGcmRegistration(PushToken token) {
        SharedPreferences.Editor editor = editor();
        // All three keys are written or removed together, so the token check in getGcmRegistration
        // stays in step with the id and version.
        if (null != token) {
            editor.putString("gcm_reg_token", token.token);
            editor.putInt("gcm_reg_id", token.id);
            editor.putInt("app_version", token.version);
        } else {
            editor.remove("gcm_reg_token");
            editor.remove("gcm_reg_id");
            editor.remove("app_version");
        }
        editor.apply();
    }


    // timer expiration
    //------------------------------------------------------------------------------------------
    public void setTimerExpiration(long expiration) {
        SharedPreferences.Editor editor = editor();
        // 0 is also the reader's default, so clear() storing 0 reads the same as never having set
        // a timer.
        editor.putLong("timer_expiration", expiration);
        editor.apply();
    }
    public long getTimerExpiration() {
        return prefs.getLong("timer_expiration", 0);
    }

    // partner info
    //------------------------------------------------------------------------------------------

    public void setPartnerInfo(String partnerKey, String partnerUserId, String discountCode) {
        // A null argument removes that key, which is how clearPartnerData empties all three.
        SharedPreferences.Editor editor = editor();
        editor.putString("partner_key", partnerKey);
        editor.putString("partner_user_id", partnerUserId);
        editor.putString("discount_code", discountCode);
        editor.apply();
    }

    /**
     * Also resets the partner welcome flag, so getHasViewedPartnerWelcome reads false afterwards.
     */
    public void clearPartnerData() {
        setPartnerInfo(null, null, null);
        setHasViewedPartnerWelcome(false);
    }

    public String getPartnerKey() {
        // Each partner getter returns null when its key is absent; TicketPriceUpdater uses a null
        // discount code to decide whether a NOT_FOUND price check is retried.
        return prefs.getString("partner_key", null);
    }
    public String getPartnerUserId() {
        return prefs.getString("partner_user_id", null);
    }
    public String getDiscountCode() {
        return prefs.getString("discount_code", null);
    }

    // credit card info
    //------------------------------------------------------------------------------------------
    public void setHasStoredCard(boolean hasCard) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("has_stored_card", hasCard);
        editor.apply();
    }

    public boolean getHasStoredCard() {
        return prefs.getBoolean("has_stored_card", false);
    }

    // in transit notification
    public void setDidReceiveInTransitNotification(boolean didReceive) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("did_receive_in_transit_notification", didReceive);
        editor.apply();
    }

    public boolean getDidReceiveInTransitNotification() {
        return prefs.getBoolean("did_receive_in_transit_notification", false);
    }

    // whether the partner welcome message has been viewed
    public void setHasViewedPartnerWelcome(boolean value) {
        SharedPreferences.Editor editor = editor();
        editor.putBoolean("has_viewed_partner_welcome", value);
        editor.apply();
    }
    public boolean getHasViewedPartnerWelcome() {
        return prefs.getBoolean("has_viewed_partner_welcome", false);
    }
}
