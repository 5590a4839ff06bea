/*
 * Deserializes users by their "role" field, giving Customer for "Customer" and Valet for "Valet",
 * matching UserRole display names.
 */
package com.raltefen.parchemobile.models.serializers;

import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.models.api.Valet;

public class RoleTypeAdapter extends PolymorphicTypeAdapter<User> {

    public RoleTypeAdapter() {
        super("role");
        registerSubtype("Customer", Customer.class);
        registerSubtype("Valet", Valet.class);
    }

}
