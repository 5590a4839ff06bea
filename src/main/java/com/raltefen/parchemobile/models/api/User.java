/*
 * Signed-in account shared by customers and valets. The auth token is kept in AccountCredentials
 * under the email while the user object is saved in AppPreferences, so setAsCurrentUser writes
 * both and logoutUser removes both.
 */
package com.raltefen.parchemobile.models.api;

import android.content.Context;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.helpers.AccountCredentials;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.formatters.PhoneFormatter;
import com.raltefen.parchemobile.ticket.ProfileUpdatedEvent;

public class User extends BaseModel {
    public String display_name;
    public String email;
    public String password;
    public String phone_number;
    public String role;
    public PushToken push_token;

    public String auth_token;

    public enum UserRole {
        CUSTOMER("Customer"),
        VALET("Valet"),
        ADMIN("Admin"),
        UNKNOWN("");

        private final String name;

        UserRole(String s) {
            name = s;
        }

        /**
         * Returns the display name, matching the "Customer" and "Valet" role values that
         * RoleTypeAdapter keys on.
         */
        public String toString(){
            return name;
        }
    }

    public void removeNonStorableFields() {
        // Clears the auth token, password and push token string on this object; all other fields
        // are left as they are.
        auth_token = null;
        password = null;
        if (push_token != null) {
            push_token.token = null;
        }
    }

    public String getDisplayPhoneNumber(){
        return PhoneFormatter.formatFromInternational(phone_number);
    }

    public String getAuthToken(Context context) {
        if (auth_token == null) {
            // Loaded lazily from AccountCredentials by email and then cached on the object.
            auth_token = AccountCredentials.getInstance(context).getPassword(this.email);
        }

        return auth_token;
    }

    public void setAsCurrentUser(Context context) {
        AccountCredentials.getInstance(context).storePassword(this.email, auth_token);
        AppPreferences.getInstance(context).setCurrentUser(this);
        ParcheApplication.post(new ProfileUpdatedEvent());
    }

    public void logoutUser(Context context) {
        final AppPreferences prefs = AppPreferences.getInstance(context);
        // Push unregistration is requested with this user and a null third argument before the
        // account and preferences are wiped.
        AccountService.unregisterGcm(context, this, null);

        AccountCredentials.getInstance(context).removeAccount(this.email);
        prefs.clear();

        Analytics.resetUser(context);
    }
}
