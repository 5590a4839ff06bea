/*
 * Builds the navigation drawer's entries as plain value objects, each pairing a title string
 * resource, an icon drawable resource and the class the entry leads to. buildDrawerMenu is how
 * callers get items: it calls the private factories in a fixed order. There are no setters, so the
 * fields are filled only by those factories and are read-only once returned.
 */
package com.raltefen.parchemobile.models.ui;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.history.TicketHistoryFragment;
import com.raltefen.parchemobile.fragment.locations.LocationsFragment;
import com.raltefen.parchemobile.fragment.payment.CreditCardListFragment;
import com.raltefen.parchemobile.fragment.profile.ViewProfileFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.fragment.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuItem {
    /**
     * String resource id for the entry's label; every factory sets it.
     */
    private int titleRes;

    private int iconRes;

    /**
     * Raw Class of the screen the entry opens; each factory sets one of the classes imported from
     * the fragment packages.
     */
    private Class targetClass;

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * Returns a new list on each call, in display order. Logged out gives three entries
     * (Locations, Request Vehicle, Settings). Logged in inserts Payment, Profile and Ticket
     * History between them for six, with Settings last in both cases.
     */
    public static List<DrawerMenuItem> buildDrawerMenu(boolean loggedIn) {
        List<DrawerMenuItem> drawerItems = new ArrayList<>();
        drawerItems.add(buildLocationsItem());
        drawerItems.add(buildRequestVehicleItem());

        // The caller supplies the login state; this method does not look it up.
        if (loggedIn) {
            drawerItems.add(buildPaymentMethodsItem());
            drawerItems.add(buildProfileItem());
            drawerItems.add(buildTicketHistoryItem());
        }

        drawerItems.add(buildSettingsItem());

        return drawerItems;
    }

    private static DrawerMenuItem buildLocationsItem() {
        DrawerMenuItem locations = new DrawerMenuItem();
        locations.titleRes = R.string.menu_locations;
        locations.targetClass = LocationsFragment.class;
        locations.iconRes = R.drawable.locations;
        return locations;
    }

    private static DrawerMenuItem buildRequestVehicleItem() {
        DrawerMenuItem vehicle = new DrawerMenuItem();
        vehicle.titleRes = R.string.menu_request_vehicle;
        vehicle.targetClass = RequestVehicleFragment.class;
        vehicle.iconRes = R.drawable.icon_menu_vehicle_request;
        return vehicle;
    }

    private static DrawerMenuItem buildPaymentMethodsItem() {
        DrawerMenuItem payment = new DrawerMenuItem();
        payment.titleRes = R.string.menu_payment;
        payment.targetClass = CreditCardListFragment.class;
        payment.iconRes = R.drawable.icon_menu_payment;
        return payment;
    }

    private static DrawerMenuItem buildProfileItem() {
        DrawerMenuItem profile = new DrawerMenuItem();
        profile.titleRes = R.string.menu_profile;
        profile.targetClass = ViewProfileFragment.class;
        profile.iconRes = R.drawable.icon_menu_profile;
        return profile;
    }

    private static DrawerMenuItem buildTicketHistoryItem() {
        DrawerMenuItem history = new DrawerMenuItem();
        history.titleRes = R.string.ticket_history_title;
        history.targetClass = TicketHistoryFragment.class;
        history.iconRes = R.drawable.icon_tutorial_step_1;
        return history;
    }

    private static DrawerMenuItem buildSettingsItem() {
        DrawerMenuItem settings = new DrawerMenuItem();
        settings.titleRes = R.string.menu_settings;
        settings.targetClass = SettingsFragment.class;
        settings.iconRes = R.drawable.icon_menu_settings;
        return settings;
    }
}
