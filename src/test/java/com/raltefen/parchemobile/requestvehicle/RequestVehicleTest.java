/*
 * Robolectric tests drive the vehicle-request flow from the drawer's Request Vehicle item to the
 * thank-you screen, against the server object inherited from JobTest. Tickets are priced and
 * requested through TicketService, the hub fragment inside MainDrawerActivity shows one child
 * screen per ticket state, and Confirm & Pay is built from the intent the hub starts. Helpers
 * share state through fields: dana() sets the customer and card, openHub sets mainCtl and main,
 * and openPay sets payCtl and pay, so a test calls them in that order. field() reaches into the
 * server backend's ticket records to age quotes and retrieval times, while valetMoves advances a
 * ticket's status.
 */
package com.raltefen.parchemobile.requestvehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.google.android.gms.maps.MapView;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.*;
import com.raltefen.parchemobile.api.*;
import com.raltefen.parchemobile.fragment.requestvehicle.*;
import com.raltefen.parchemobile.fragment.settings.SettingsFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.*;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import retrofit.client.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-23: from the drawer's Request Vehicle item to the thank-you screen. */
public class RequestVehicleTest extends JobTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHub; tests 18 and 21 later pause, resume or destroy it to mimic returning to the
     * app.
     */
    ActivityController<MainDrawerActivity> mainCtl;
    MainDrawerActivity main;
    /**
     * Set only by openPay; stays null in tests that never reach Confirm & Pay.
     */
    ActivityController<ConfirmAndPayActivity> payCtl;
    ConfirmAndPayActivity pay;
    /**
     * Set by dana(); request, fetch and every getAuthToken call dereference it, so dana() must run
     * first.
     */
    Customer dana;
    /**
     * Stays null after dana(false), which is how enterAndPay knows not to wait for a masked card.
     */
    CreditCard card;

    @After
    public void declineCards() {
        // Card acceptance is set through a static Braintree method, so it is reset after each test
        // to keep one test's choice out of the next.
        Braintree.setAcceptCards(false);
    }

    void dana(boolean withCard) {
        dana = logIn("dana@example.com", "parking123");
        Braintree.setAcceptCards(withCard);
        // The card ends in 1111, which enterAndPay later expects as xxxx xxxx xxxx 1111 on Confirm
        // & Pay.
        if (withCard) card = JobTest.<CreditCard>await(cb -> PaymentService.tokenizeAndAddCard(app, dana, "4111111111111111", "04", "2030", "123", null, true, cb));
    }

    /** Prices and requests the ticket through the app's TicketService; it becomes current. */
    void request(String printId) {
        // requestVehicle takes the priced Ticket rather than a print id, so pricing has to come
        // first.
        Ticket priced = await(cb -> TicketService.checkTicketPrice(app, dana.getAuthToken(app), printId, 4f, cb));
        // The Ticket returned by the request, not the priced one, is stored as current, so the hub
        // sees the Requested state.
        JobTest.<Ticket>await(cb -> TicketService.requestVehicle(app, dana.getAuthToken(app), priced, null, cb)).setAsCurrentTicket(app);
    }

    Ticket fetch(String printId) {
        // Reads the ticket as the server now holds it, so status and retrieval time reflect any
        // earlier valetMoves.
        return await(cb -> TicketService.getTicket(app, dana.getAuthToken(app), printId, cb));
    }

    /** Reads (value null) or sets a field of the stand-in's own records, to move their times back. */
    static Object field(Object o, String name, Object value) {
        try {
            // Only fields declared on the object's own runtime class are found; an inherited field
            // throws NoSuchFieldException.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // A null value means read only, so this helper cannot set a field to null.
            if (value != null) f.set(o, value);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures instead of checked exceptions every caller
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    Object serverTicket(String printId) {
        // Walks server.backend.tickets and looks the record up by print id; the result is null
        // once aFailedRefreshKeepsThePollGoing has removed the entry.
        return ((Map<?, ?>) field(field(server, "backend", null), "tickets", null)).get(printId);
    }

    /** Clicks the view (or its clickable parent) and lets a frame be drawn. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks go to the nearest ancestor with a listener, because a text match from find is
        // often a label inside a clickable row.
        v.performClick();
        // Fifty milliseconds of main-looper time lets work posted by the click, such as fragment
        // transactions, run before settle.
        shadowOf(v.getContext().getMainLooper()).idleFor(Duration.ofMillis(50));
        settle();
    }

    /** The list row (a direct child of a RecyclerView) holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        // Stops at the child whose parent is the RecyclerView, so findViewById on the result
        // searches only that row.
        return v;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    static String nextStarted(Activity a) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // activity started after it.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    void openHub() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // drawer exists before it is clicked.
        mainCtl = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        main = mainCtl.get();
        settle();
        click(find(main.findViewById(R.id.navigation_drawer), main.getString(R.string.menu_request_vehicle)));
    }

    Fragment screen() {
        // The hub is the fragment in the activity's container; the screen for the current ticket
        // state is its child in fragment_request_vehicle_root.
        Fragment hub = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return hub.getChildFragmentManager().findFragmentById(R.id.fragment_request_vehicle_root);
    }

    void enter(String printId) {
        ((EditText) main.findViewById(R.id.fragment_ticket_entry_number_edittext).findViewById(R.id.compound_standard_edittext)).setText(printId);
        // Pricing after continue is asynchronous, so callers follow with waitFor or openPay rather
        // than asserting at once.
        main.findViewById(R.id.fragment_ticket_entry_continue_button).performClick();
    }

    /** Confirm & Pay, started by the hub, comes to the front. */
    void openPay() {
        // peek leaves the intent queued so the next line can take it; the wait covers the pricing
        // round trip before the hub starts the activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmAndPayActivity.class.getName(), next.getComponent().getClassName());
        // Pausing main matches it going behind Confirm & Pay; test 18 resumes it afterwards.
        mainCtl.pause();
        // Building from the hub's intent carries its extras, such as the ticket, into Confirm &
        // Pay.
        payCtl = Robolectric.buildActivity(ConfirmAndPayActivity.class, next).setup();
        pay = payCtl.get();
        settle();
    }

    void enterAndPay(String printId) {
        openHub();
        enter(printId);
        openPay();
        // The saved card loads after the screen appears, so this waits for its masked number
        // before any test taps Request.
        if (card != null) waitFor(() -> text(pay, R.id.ticket_confirm_masked_card_textview).equals("xxxx xxxx xxxx 1111"));
    }

    void tapTip(int id, int times) {
        // performClick runs with no idling in between, so the taps land as one burst and the
        // displayed total does not change until time passes.
        for (int i = 0; i < times; i++) pay.findViewById(id).performClick();
    }

    /** The last tap on the tip stepper was a second ago. */
    void tipSettled(String total) {
        // One second of looper time ends the quiet period after the last tap; the wait then covers
        // the server reprice.
        shadowOf(pay.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(pay, R.id.ticket_confirm_price_textview).equals(total));
    }

    void requestTapped() {
        pay.findViewById(R.id.ticket_confirm_request_button).performClick();
        // settle lets the request's callbacks and any dialog transaction finish before the test
        // inspects the result.
        settle();
    }

    // 13
    @Test
    public void hubFollowsTheCurrentTicket() throws Exception {
        // Pausing and resuming main makes the hub read the newly current ticket and swap from
        // entry to request-confirmed.
        dana(true);
        openHub();
        assertTrue(screen() instanceof TicketEntryFragment);
        request("12CHI0002");
        mainCtl.pause().resume();
        settle();
        assertTrue(screen() instanceof TicketRequestConfirmedFragment);
        valetMoves("12CHI0002", "In Transit");
        // Thirty seconds of main-looper time lets the hub's scheduled refresh run and see In
        // Transit.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> screen() instanceof TicketVehicleOnItsWayFragment);
        valetMoves("12CHI0002", "Delivered");
        // The delivered state reaches the hub through the posted event, not through polling.
        ParcheApplication.post(new TicketAvailableEvent(fetch("12CHI0002")));
        settle();
        assertTrue(screen() instanceof TicketThankYouFragment);
    }

    // 14
    @Test
    public void ticketEntryByNumberPricesItAndOpensConfirmAndPay() {
        dana(false);
        // The lower-case print id is shown upper-cased in the title, so entry normalises case.
        enterAndPay("12chi0001");
        assertEquals("#12CHI0001", title(pay));
        assertEquals("$4.00", text(pay, R.id.tip_display_tip_textview));
        // The total is 12.00 valet + 1.50 service + 4.00 tip = 17.50, the same breakdown
        // priceInfoShowsTheBreakdown reads.
        assertEquals("$17.50", text(pay, R.id.ticket_confirm_price_textview));
    }

    @Test
    public void ticketEntryFromALocationShowsItsPricesHoursAndCode() {
        // No one is logged in here; the locations map is the first screen and needs at least five
        // markers before the list is used.
        main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        MapView map = main.findViewById(R.id.fragment_locations_map);
        waitFor(() -> map.getMap() != null && map.getMap().getMarkers().size() >= 5);
        shadowOf(main).clickMenuItem(R.id.menu_locations_list);
        RecyclerView list = main.findViewById(R.id.fragment_locations_list);
        waitFor(() -> find(list, "Hotel Ames") != null);
        // The ticket icon of the location's row opens ticket entry with the location's print-id
        // prefix filled in.
        click(row(find(list, "Hotel Ames")).findViewById(R.id.row_location_ticket));
        assertTrue(screen() instanceof TicketEntryFragment);
        assertEquals("Hotel Ames", title(main));
        assertEquals("12CHI", ((EditText) main.findViewById(R.id.compound_standard_edittext)).getText().toString());
        for (String shown : new String[]{"First 3 hours", "Up to 24 hours", "Mon-Fri", "9am - 11pm"}) {
            assertNotNull(shown, find(main.findViewById(R.id.fragment_ticket_entry_root), shown));
        }
    }

    @Test
    public void ticketEntryErrors() {
        dana(false);
        openHub();
        enter("99XXX0000");
        // An unknown print id and an already-used one give different errors, and neither opens
        // Confirm & Pay.
        waitFor(() -> text(main, R.id.fragment_ticket_entry_error_textview).equals(main.getString(R.string.error_cannot_use_ticket)));
        enter("12CHI0101");
        waitFor(() -> text(main, R.id.fragment_ticket_entry_error_textview).equals(main.getString(R.string.error_ticket_already_used)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void stateIsSavedWhileTheEntryScreenIsOnTheBackStack() {
        dana(false);
        openHub();
        // Once priced, the ticket is current even though Confirm & Pay was never built.
        enter("12CHI0001"); // priced: the hub holds it and opens Confirm & Pay
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Ticket delivered = Ticket.currentTicket(app);
        delivered.status = "Delivered";
        // Marking the held ticket Delivered moves the hub to thank-you while the entry screen
        // stays on the back stack.
        ParcheApplication.post(new TicketAvailableEvent(delivered));
        settle();
        assertTrue(screen() instanceof TicketThankYouFragment);
        // The test passes if saving instance state with that back stack does not throw.
        mainCtl.saveInstanceState(new Bundle());
    }

    // 15
    @Test
    public void scannedTicketIsPricedAndBackSendsNothing() {
        dana(false);
        openHub();
        // The first pass (null) backs out of the scanner and must start nothing; the second scans
        // a code and must lead to Confirm & Pay.
        for (String scanned : new String[]{null, "12CHI0001"}) {
            main.findViewById(R.id.fragment_ticket_entry_scan_button).performClick();
            Intent scan = shadowOf(main).getNextStartedActivity();
            assertEquals(TicketScanActivity.class.getName(), scan.getComponent().getClassName());
            ActivityController<TicketScanActivity> scanCtl = Robolectric.buildActivity(TicketScanActivity.class, scan).setup();
            if (scanned == null) scanCtl.get().onBackPressed();
            else assertTrue(((ZBarScannerView) scanCtl.get().findViewById(R.id.barcode_scanner)).scan(scanned));
            assertTrue(scanCtl.get().isFinishing());
            // The scanner's result is handed back by hand because Robolectric does not route
            // results between separately built activities.
            shadowOf(main).receiveResult(scan, shadowOf(scanCtl.get()).getResultCode(), shadowOf(scanCtl.get()).getResultIntent());
            // Destroying the scanner before the next pass keeps two scan activities from living at
            // once.
            scanCtl.pause().stop().destroy();
            settle();
            if (scanned == null) assertNull(shadowOf(main).getNextStartedActivity());
        }
        openPay();
        assertEquals("#12CHI0001", title(pay));
    }

    // 16
    @Test
    public void openTicketRowExpandsAndItsButtonOpensConfirmAndPay() {
        dana(false);
        openHub();
        RecyclerView list = main.findViewById(R.id.tickets_list);
        waitFor(() -> find(list, "#12CHI0102") != null);
        String typeLine = main.getString(R.string.ticket_type_line, "Standard");
        // Scrolling down shows where the expanded detail would be, proving the type line is absent
        // before the row is tapped.
        list.scrollBy(0, 1000);
        assertNull(find(list, typeLine));
        click(find(list, "#12CHI0102"));
        list.scrollBy(0, 1000);
        assertTrue(find(list, typeLine).isShown());
        // The row's own button, not the row, starts Confirm & Pay for that ticket.
        row(find(list, "#12CHI0102")).findViewById(R.id.rv_button).performClick();
        openPay();
        assertEquals("#12CHI0102", title(pay));
    }

    @Test
    @Config(qualifiers = "h2400dp") // the whole list in view
    public void sevenOpenTicketsLoadInThreePagesAndEveryRowShows() {
        dana(false);
        // Pricing these six claims them for the customer; with 12CHI0102 already claimed that
        // makes seven open tickets.
        for (String printId : new String[]{"12CHI0002", "12CHI0003", "12CHI0005", "12CHI0006", "7CHI0001", "21CHI0001"}) {
            JobTest.<Ticket>await(cb -> TicketService.checkTicketPrice(app, dana.getAuthToken(app), printId, 4f, cb));
        }
        openHub();
        RecyclerView list = main.findViewById(R.id.tickets_list);
        waitFor(() -> find(list, "#12CHI0102") != null); // claimed first, so on the last page
        // Each ticket shows, and no loading row (type 5, behind the entry group) is left
        Set<String> shown = new HashSet<>();
        // Only attached children are checked, which the tall screen makes the whole list; rows
        // without ticket_id, such as headers, add nothing to the set.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            assertNotEquals(5 + 99, list.getChildViewHolder(child).getItemViewType());
            if (child.findViewById(R.id.ticket_id) != null) shown.add(((TextView) child.findViewById(R.id.ticket_id)).getText().toString());
        }
        assertEquals(7, shown.size());
    }

    // 17
    @Test
    public void tipStepperRepricesOnTheServerAndLeavingDropsTheTicket() {
        dana(true);
        enterAndPay("12CHI0001");
        assertEquals("Hotel Ames", text(pay, R.id.ticket_confirm_location_name));
        // At $1 per tap the tip goes from 4.00 to 6.00 at once, but the total stays 17.50 until
        // the reprice arrives as 19.50.
        tapTip(R.id.tip_increase_tip_button, 2);
        assertEquals("$6.00", text(pay, R.id.tip_display_tip_textview));
        assertEquals("$17.50", text(pay, R.id.ticket_confirm_price_textview));
        tipSettled("$19.50");
        // Seven decreases from 6.00 reach 0.00 after six taps; the seventh is held at zero, and
        // the total drops to 17.50 - 4.00 = 13.50.
        tapTip(R.id.tip_decrease_tip_button, 7);
        assertEquals("$0.00", text(pay, R.id.tip_display_tip_textview));
        tipSettled("$13.50");
        // Partner data the server refuses is dropped, and the price asked again with the chosen tip
        AppPreferences.getInstance(app).setPartnerInfo("pk_nobody", "guest-1001", "WELCOME5");
        // Two taps from 0.00 give a 2.00 tip, so 13.50 + 2.00 = 15.50 once the refused partner
        // data is cleared.
        tapTip(R.id.tip_increase_tip_button, 2);
        tipSettled("$15.50");
        assertNull(AppPreferences.getInstance(app).getPartnerKey());
        // Backing out of Confirm & Pay drops the current ticket, which is checked after the pause.
        pay.onBackPressed();
        payCtl.pause();
        assertNull(Ticket.currentTicket(app));
    }

    @Test
    public void unverifiedCustomerWithoutCardIsSentToPhoneVerificationAndAskedForACard() {
        // Gson reads this unquoted JSON because its default reader is lenient.
        Customer ann = ApiClient.gson.fromJson("{first_name: Ann, last_name: Lee, email: 'ann@example.com', password: secret123, phone_number: '555-123-4567'}", Customer.class);
        JobTest.<Customer>await(cb -> AccountService.registerCustomer(app, ann, cb)).setAsCurrentUser(app);
        openHub();
        // Opening the hub with an unverified phone starts VerifyPhoneActivity right away.
        assertEquals(VerifyPhoneActivity.class.getName(), nextStarted(main));
        enter("12CHI0001");
        openPay();
        Intent verify = shadowOf(pay).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        waitFor(() -> text(pay, R.id.ticket_confirm_masked_card_textview).equals(pay.getString(R.string.request_vehicle_add_card)));
        requestTapped();
        // With no card on file, Request shows an alert whose left button leads to
        // CreditCardActivity.
        DialogFragment noCard = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertNotNull(find(noCard.getDialog().getWindow().getDecorView(), pay.getString(R.string.error_request_vehicle_no_card)));
        click(noCard.getDialog().findViewById(R.id.alert_dialog_button_left));
        assertEquals(CreditCardActivity.class.getName(), nextStarted(pay));
        // Cancelling the phone verification started from Confirm & Pay finishes it.
        shadowOf(pay).receiveResult(verify, Activity.RESULT_CANCELED, null);
        assertTrue(pay.isFinishing());
    }

    // 18
    @Test
    public void requestAfterTheZeroTipWarningChargesTheCardAndShowsRequestConfirmed() {
        dana(true);
        enterAndPay("12CHI0001");
        // Four decreases take the 4.00 tip to zero, which triggers the zero-tip warning on
        // Request.
        tapTip(R.id.tip_decrease_tip_button, 4);
        tipSettled("$13.50");
        requestTapped();
        DialogFragment warning = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertNotNull(find(warning.getDialog().getWindow().getDecorView(), pay.getString(R.string.request_vehicle_cheap_bastard_title)));
        // The right button confirms despite the warning, so the request goes ahead.
        click(warning.getDialog().findViewById(R.id.alert_dialog_button_right));
        waitFor(() -> pay.isFinishing());
        assertEquals(1, server.charges().size());
        assertTrue(server.charges().get(0).accepted);
        // The charged amount is the zero-tip total, 17.50 - 4.00 = 13.50, as a string.
        assertEquals("13.50", server.charges().get(0).amount);
        payCtl.pause().stop().destroy();
        mainCtl.resume();
        settle();
        assertTrue(screen() instanceof TicketRequestConfirmedFragment);
    }

    @Test
    public void requestErrors() {
        dana(true);
        enterAndPay("12CHI0001");
        Braintree.setAcceptCards(false);
        requestTapped();
        waitFor(() -> text(pay, R.id.ticket_confirm_error_textview).equals(pay.getString(R.string.error_request_vehicle_transaction_failed)));
        // The quote went stale (the server answers 428): the app prices the ticket again, so the next try is charged.
        Object quote = field(serverTicket("12CHI0001"), "quote", null);
        // Moving the quote's time back 16 minutes (16 × 60000 = 960000 ms) makes the server see it
        // as stale.
        field(quote, "at", (long) field(quote, "at", null) - 16 * 60000);
        requestTapped();
        // The stale request makes the app reprice, which replaces the server's quote object;
        // identity comparison detects that.
        waitFor(() -> field(serverTicket("12CHI0001"), "quote", null) != quote);
        settle();
        assertEquals("", text(pay, R.id.ticket_confirm_error_textview));
        // Only the declined first attempt is counted; the stale attempt got a new quote and no
        // charge.
        assertEquals(1, server.charges().size());
        requestTapped();
        // The retry after repricing reaches the charge step, raising the count to 2.
        waitFor(() -> server.charges().size() == 2);
        // The card was removed on another device: missing payment method (402).
        JobTest.<Response>await(cb -> PaymentService.deleteCard(app, dana, card, cb));
        requestTapped();
        waitFor(() -> text(pay, R.id.ticket_confirm_error_textview).equals(pay.getString(R.string.error_missing_payment_method)));
        // A missing payment method shows an error but keeps Confirm & Pay open.
        assertFalse(pay.isFinishing());
    }

    // 19
    @Test
    public void priceInfoShowsTheBreakdown() {
        dana(false);
        enterAndPay("12CHI0001");
        click(pay.findViewById(R.id.ticket_confirm_price_info_button));
        assertEquals("$12.00", text(pay, R.id.ticket_info_valet_charge_price_textview));
        assertEquals("$1.50", text(pay, R.id.ticket_info_service_charge_price_textview));
        assertEquals("$4.00", text(pay, R.id.ticket_info_gratuity_price_textview));
        assertEquals("$17.50", text(pay, R.id.ticket_info_total_price_textview));
        // The discount row stays hidden because no discount applies to this ticket.
        assertFalse(pay.findViewById(R.id.ticket_info_discount_view).isShown());
        click(pay.findViewById(R.id.ticket_info_close_button));
        // Closing the breakdown removes its views, so the lookup returns null and the plain total
        // shows again.
        assertNull(pay.findViewById(R.id.ticket_info_total_price_textview));
        assertTrue(pay.findViewById(R.id.ticket_confirm_price_textview).isShown());
    }

    // 20
    @Test
    public void overnightTicketIsRequestedWithoutACard() {
        dana(false);
        enterAndPay("12CHI0004");
        assertEquals("Hotel Ames", text(pay, R.id.ticket_confirm_location_name));
        // An overnight ticket has no price view on Confirm & Pay and needs no card to be
        // requested.
        assertNull(pay.findViewById(R.id.ticket_confirm_price_textview));
        requestTapped();
        waitFor(() -> pay.isFinishing());
        assertEquals("Requested", fetch("12CHI0004").status);
    }

    // 21
    @Test
    public void requestConfirmedShowsPlaceInLineRefreshesAndGoesToSettings() throws Exception {
        dana(true);
        request("12CHI0002");
        // The later request is current, so the title shows 12CHI0004 with 12CHI0002 ahead of it in
        // line.
        request("12CHI0004");
        openHub();
        assertEquals("#12CHI0004", title(main));
        assertEquals("1 car ahead of you", text(main, R.id.request_confirmed_place_in_line_textview));
        valetMoves("12CHI0002", "In Transit");
        ((TicketRequestConfirmedFragment) screen()).onRefresh();
        waitFor(() -> text(main, R.id.request_confirmed_place_in_line_textview).equals("0 cars ahead of you"));
        click(main.findViewById(R.id.request_vehicle_go_to_settings_button));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void aFailedRefreshKeepsThePollGoing() throws Exception {
        dana(true);
        request("12CHI0002");
        openHub();
        @SuppressWarnings("unchecked") Map<Object, Object> tickets = (Map<Object, Object>) field(field(server, "backend", null), "tickets", null);
        // Removing the ticket from the backend makes the refresh fail, and the error is shown.
        Object held = tickets.remove("12CHI0002");
        ((TicketRequestConfirmedFragment) screen()).onRefresh();
        waitFor(() -> text(main, R.id.request_confirmed_error_textview).equals(main.getString(R.string.error_cannot_use_ticket)));
        tickets.put("12CHI0002", held);
        valetMoves("12CHI0002", "In Transit");
        // After the ticket is restored, one more poll period lets a later poll succeed, proving
        // the failure did not stop polling.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> screen() instanceof TicketVehicleOnItsWayFragment);
    }

    // 22
    @Test
    public void onItsWayCountsDownThenShowsExpired() throws Exception {
        dana(true);
        request("12CHI0002");
        valetMoves("12CHI0002", "In Transit");
        fetch("12CHI0002").setAsCurrentTicket(app);
        openHub();
        assertTrue(screen() instanceof TicketVehicleOnItsWayFragment);
        // Just after retrieval the countdown reads between 1:00 and 2:00.
        assertTrue(text(main, R.id.on_its_way_time_remaining_textview).matches("1:\\d\\d|2:00"));
        assertFalse(main.findViewById(R.id.on_its_way_timer_expired_view).isShown());
        // Two minutes on (the stand-in's retrieval time moved back), the app is opened again.
        Object cycle = field(serverTicket("12CHI0002"), "now", null);
        // Moving retrieval back 121000 ms puts it 2:01 in the past, beyond the two-minute
        // countdown.
        field(cycle, "retrieved", new Date(((Date) field(cycle, "retrieved", null)).getTime() - 121000));
        fetch("12CHI0002").setAsCurrentTicket(app);
        // The hub is rebuilt from scratch so the expired view comes from the fetched retrieval
        // time, not a running timer.
        mainCtl.pause().stop().destroy();
        openHub();
        assertTrue(main.findViewById(R.id.on_its_way_timer_expired_view).isShown());
        assertFalse(main.findViewById(R.id.on_its_way_timer_in_progress_view).isShown());
    }

    // 23
    @Test
    public void thankYouOffersRatingOnTheThirdDeliveryAndLeavingClearsTheTicket() throws Exception {
        // Two earlier deliveries are preset, so this delivery is the third and the rating dialog
        // appears.
        app.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE).edit().putInt("ticketCount", 2).commit();
        dana(true);
        request("12CHI0002");
        openHub();
        valetMoves("12CHI0002", "In Transit");
        valetMoves("12CHI0002", "Delivered");
        ParcheApplication.post(new TicketAvailableEvent(fetch("12CHI0002")));
        settle();
        assertTrue(screen() instanceof TicketThankYouFragment);
        AlertDialog dialog = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The dialog is found through its fragment; no other line assigns it, so the test
            // expects it to be present.
            if (f instanceof RateDialogFragment) dialog = (AlertDialog) ((RateDialogFragment) f).getDialog();
        }
        assertEquals(main.getString(R.string.rate_dialog_no_thanks), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(main.getString(R.string.rate_dialog_remind_later), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button opens the store listing for this package.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Back from thank-you clears the current ticket and returns the hub to ticket entry.
        main.onBackPressed();
        settle();
        assertTrue(screen() instanceof TicketEntryFragment);
        assertNull(Ticket.currentTicket(app));
    }
}
