package com.raltefen.parchemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.fragment.dialog.ProgressDialogFragment;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.ticket.DiscountStoredEvent;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Base of every screen. It shows the loading, alert and toast messages that fragments ask for,
 * and takes the user to the ride when a vehicle notification or ride alert says so. Otto finds no @Subscribe method in a superclass, so
 * subclasses subscribe themselves and hand ticket events to handleTicketEvent.
 */
public abstract class BaseParcheActivity extends AppCompatActivity {

    // Boolean extras that the notifications put on the intents they start
    private static final String EXTRA_FROM_VEHICLE_NOTIFICATION = ".fromVehicleNotification";
    private static final String EXTRA_FROM_ANNOY_VALET_NOTIFICATION = ".fromAnnoyValetNotification";

    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private static final String TAG_ALERT_DIALOG = "alert_dialog";
    private static final String TAG_RIDE_ALERT = "ride_alert";
    private static final String TAG_WELCOME_ALERT = "partner_welcome_alert";

    /**
     * Print id of the ticket whose "vehicle on its way" alert was shown last, so repeated pushes
     * for the same ride alert only once, on whichever screen is in front.
     */
    private static String rideAlertPrintId;

    private AlertDialogFragment.AlertDialogListener rideAlertListener;
    private ProgressDialogFragment progressDialog;
    /**
     * A ride alert that arrived while the state was saved; shown on the next resume.
     */
    private Ticket pendingRideAlertTicket;

    /**
     * Takes the user to the ride (request vehicle) screen.
     */
    protected abstract void onRideNotification();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The notification that started this activity was handled before it was recreated.
            getIntent().removeExtra(EXTRA_FROM_VEHICLE_NOTIFICATION);
            getIntent().removeExtra(EXTRA_FROM_ANNOY_VALET_NOTIFICATION);
        } else {
            storePartnerData(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        storePartnerData(intent);
    }

    /**
     * A partner app's launch (the goparche category) hands on its api key, its user id and a
     * discount code, in extras named after the checkout request fields they are sent in.
     */
    private void storePartnerData(Intent intent) {
        if (intent.hasCategory("com.raltefen.parchemobile.goparche") && intent.getStringExtra("api_key") != null) {
            AppPreferences.getInstance(this).setPartnerInfo(intent.getStringExtra("api_key"),
                    intent.getStringExtra("partner_user_id"), intent.getStringExtra("discount_code"));
            ParcheApplication.post(new DiscountStoredEvent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean fromVehicleNotification = intent.getBooleanExtra(EXTRA_FROM_VEHICLE_NOTIFICATION, false);
        boolean fromAnnoyValetNotification = intent.getBooleanExtra(EXTRA_FROM_ANNOY_VALET_NOTIFICATION, false);
        if (fromVehicleNotification || fromAnnoyValetNotification) {
            // Removed first, so the next resume does not go to the ride again.
            intent.removeExtra(EXTRA_FROM_VEHICLE_NOTIFICATION);
            intent.removeExtra(EXTRA_FROM_ANNOY_VALET_NOTIFICATION);
            onRideNotification();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingRideAlertTicket != null) {
            Ticket ticket = pendingRideAlertTicket;
            pendingRideAlertTicket = null;
            showRideAlert(ticket);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.flush(this);
    }

    /**
     * Builds the listener of the "vehicle on its way" alert: its right (OK) button takes the user
     * to the ride.
     */
    protected void createAlertListener() {
        rideAlertListener = new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onButtonClicked(int index) {
                if (index == 1) {
                    onRideNotification();
                }
            }

            @Override
            public void onCancelled() {
                // Cancelled: stay on this screen
            }
        };
    }

    /**
     * Drops any ride alert: the one showing, one waiting for the next resume, and a vehicle
     * notification extra not yet handled.
     */
    protected void clearAlertState() {
        pendingRideAlertTicket = null;
        getIntent().removeExtra(EXTRA_FROM_VEHICLE_NOTIFICATION);
        getIntent().removeExtra(EXTRA_FROM_ANNOY_VALET_NOTIFICATION);
        Fragment rideAlert = getSupportFragmentManager().findFragmentByTag(TAG_RIDE_ALERT);
        if (rideAlert instanceof DialogFragment) {
            ((DialogFragment) rideAlert).dismissAllowingStateLoss();
        }
    }

    /**
     * Called once the user has logged in, registered, or been remembered; the user is stored by
     * then.
     */
    protected void onUserAuthenticated() {
        Customer customer = Customer.currentCustomer(this);
        if (customer != null) {
            Analytics.identifyCustomer(this, customer);
        }
    }

    /**
     * Alerts the user, once per ride, that the vehicle of the pushed ticket is on its way.
     */
    protected void handleTicketEvent(TicketAvailableEvent event) {
        Ticket ticket = event.ticket;
        if (ticket == null) {
            return;
        }
        if (ticket.getCurrentState() == Ticket.TicketStatus.IN_TRANSIT) {
            if (ticket.print_id == null || !ticket.print_id.equals(rideAlertPrintId)) {
                rideAlertPrintId = ticket.print_id;
                showRideAlert(ticket);
            }
        } else if (ticket.print_id != null && ticket.print_id.equals(rideAlertPrintId)) {
            // The ride moved on; a later IN_TRANSIT for this ticket alerts again.
            rideAlertPrintId = null;
        }
    }

    private void showRideAlert(Ticket ticket) {
        if (isFinishing()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            pendingRideAlertTicket = ticket;
            return;
        }
        if (fm.findFragmentByTag(TAG_RIDE_ALERT) != null) {
            // One ride alert at a time
            return;
        }
        if (rideAlertListener == null) {
            createAlertListener();
        }
        String title = ticket.print_id != null ? "#" + ticket.print_id : null;
        AlertDialogFragment alert = AlertDialogFragment.newInstance(title,
                getString(R.string.request_vehicle_on_its_way_alert_notification_title),
                Arrays.asList(getString(R.string.cancel), getString(R.string.ok)), rideAlertListener);
        showDialog(alert, TAG_RIDE_ALERT);
    }

    /**
     * Welcomes a user who came from a partner app, once, with the partner's discount code. Does
     * nothing when there is no partner data or the welcome was already seen.
     */
    public void showWelcomeAlert() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        if (preferences.getPartnerKey() == null || preferences.getHasViewedPartnerWelcome()) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag(TAG_WELCOME_ALERT) != null) {
            return;
        }
        String discountCode = preferences.getDiscountCode();
        AlertDialogFragment alert = AlertDialogFragment.newInstance(getString(R.string.welcome_partner_title),
                getString(R.string.welcome_partner_message, discountCode != null ? discountCode : ""),
                Arrays.asList(getString(R.string.ok)), null);
        if (showDialog(alert, TAG_WELCOME_ALERT)) {
            preferences.setHasViewedPartnerWelcome(true);
        }
    }

    /**
     * Shows a progress dialog with the given text, in place of any one already showing.
     */
    public void showLoading(int strRes) {
        if (isFinishing()) {
            return;
        }
        hideLoading();
        progressDialog = ProgressDialogFragment.newInstance(getString(strRes));
        getSupportFragmentManager().beginTransaction()
                .add(progressDialog, TAG_PROGRESS_DIALOG)
                .commitAllowingStateLoss();
    }

    /**
     * Hides the progress dialog; does nothing when none is showing.
     */
    public void hideLoading() {
        if (isFinishing()) {
            return;
        }
        Fragment shown = getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        // One still waiting to be added is not found by its tag yet.
        if (progressDialog != null && progressDialog != shown) {
            progressDialog.dismissAllowingStateLoss();
        }
        progressDialog = null;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an alert with one or two buttons (left to right). Nothing shows when the activity is
     * finishing or its state is saved, or when there is no message or button.
     */
    public void showAlert(String title, String message, List<String> buttonTitles, AlertDialogFragment.AlertDialogListener listener) {
        showDialog(AlertDialogFragment.newInstance(title, message, buttonTitles, listener), TAG_ALERT_DIALOG);
    }

    private boolean showDialog(AlertDialogFragment alert, String tag) {
        if (alert == null || isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return false;
        }
        alert.show(getSupportFragmentManager(), tag);
        return true;
    }

    /**
     * Goes back one fragment, or closes the screen when there is none to go back to.
     */
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
