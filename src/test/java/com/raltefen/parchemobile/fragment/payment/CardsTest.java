/*
 * Drives the card screens under Robolectric and compares what the list rows show with what the
 * server lists. Cards are created and read back through the app's own services with await, so each
 * test sets up server state before opening a screen. openPayment reaches the list through the
 * drawer. rows and listed turn the RecyclerView into a short string, touch sends a tap or a
 * rightward swipe, clickDialog presses alert buttons, and type fills a field. Activities started
 * for a result are built from the recorded intent, and their result intent is fed back with
 * receiveResult, so the calling screen sees the outcome.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.ConfirmAndPayActivity;
import com.raltefen.parchemobile.activity.main.CreditCardActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.PaymentService;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;
import com.raltefen.parchemobile.views.compoundedittexts.CreditCardCompoundEditText;

import io.card.payment.CardIOActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 34-37: the card list and default card, adding, renaming and deleting a card. card.io's
 * classes carry no stack map frames (the JVM refuses them); instrumenting them rewrites the frames.
 */
@Config(instrumentedPackages = "io.card.payment")
public class CardsTest extends JobTest {

    /** Adds a card through the app's own add-card chain (the Braintree stand-in accepting). */
    static CreditCard addCard(Customer customer, String number, String month, String year, String name, boolean makeDefault) {
        // Acceptance must be on for the tokenize step to succeed; with it off the add is declined,
        // as the invalid-fields test shows. The CVV is always 123.
        Braintree.setAcceptCards(true);
        return await(cb -> PaymentService.tokenizeAndAddCard(app(), customer, number, month, year, "123", name, makeDefault, cb));
    }

    /** The customer's cards as the server lists them. */
    static List<CreditCard> serverCards(Customer customer) {
        return await(cb -> AccountService.listCards(app(), customer, cb));
    }

    /** Opens the drawer's Payment item. */
    static MainDrawerActivity openPayment() {
        // Built with an explicit intent so the main screen opens directly; settle lets the drawer
        // menu fill before its rows are searched.
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class,
                new Intent(app(), MainDrawerActivity.class)).setup().get();
        settle();
        RecyclerView menu = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Matches the row on the literal label "Payment", not a string resource, and clicks every
        // row that carries it.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.menu_text_view);
            if (title != null && title.getText().toString().equals("Payment")) menu.getChildAt(i).performClick();
        }
        // The card list view exists only once the Payment fragment is shown, so its appearance
        // marks the navigation as done.
        waitFor(() -> main.findViewById(R.id.payments_card_list_recyclerview) != null);
        return main;
    }

    static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.payments_card_list_recyclerview);
        List<View> rows = new ArrayList<>();
        // A missing list gives an empty result instead of failing. Only children that are
        // currently laid out count, not every adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Nickname (or last 4) of each listed row, "*" marking the default, "!" an expired card. */
    static String listed(Activity activity) {
        // Idling first binds any pending adapter updates, so the rows reflect the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (View row : rows(activity)) {
            s.append(((TextView) row.findViewById(R.id.row_credit_card_nickname)).getText())
                    .append(row.findViewById(R.id.row_credit_card_selected_icon).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(row.findViewById(R.id.row_credit_card_expired).getVisibility() == View.VISIBLE ? "!" : "")
                    .append(' ');
        }
        // For example, "1881* Work Old!" means an unnamed default card shown by its last four
        // digits, a plain card named Work, and an expired card named Old. trim drops the trailing
        // space.
        return s.toString().trim();
    }

    /** A finger on the row, moved right by dx (0 = a tap), then lifted. */
    static void touch(Activity activity, View row, int dx) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Aims at the row's centre in window coordinates, the same space that dispatchTouchEvent
        // uses.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only a swipe gets moves: four steps 10 ms apart, each a quarter of dx. With dx 250 they
        // land at 62.5, 125, 187.5 and 250 past the start.
        for (int i = 1; i <= 4 && dx != 0; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y, 0));
        }
        // The lift comes 50 ms after the down at the final x, so a tap (dx 0) is a down and an up
        // at the same point.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Two one-second passes, so callbacks posted during the first pass, such as swipe
        // animations, also get time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks the button of the shown alert dialog that has this text; returns the dialog's message. */
    static String clickDialog(FragmentActivity activity, String button) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertNotNull("no dialog", alert);
        View root = ((android.support.v4.app.DialogFragment) alert).getDialog().getWindow().getDecorView();
        // Only the left and right buttons are searched; a button must match the text and be shown,
        // so a hidden button with the same label is skipped.
        for (int id : new int[]{R.id.alert_dialog_button_left, R.id.alert_dialog_button_right}) {
            TextView b = root.findViewById(id);
            if (b.getText().toString().equals(button) && b.isShown()) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The message is read after the click from the same dialog view, so it is the text
                // the dialog held when it was pressed.
                return ((TextView) root.findViewById(R.id.alert_dialog_message)).getText().toString();
            }
        }
        throw new AssertionError("no button " + button);
    }

    @Test
    public void paymentListsCardsDefaultFirstAndASwipeMakesAnotherDefault() {
        Customer dana = logIn("dana@example.com", "parking123");
        CreditCard work = addCard(dana, "4111111111111111", "04", "2031", "Work", true);
        addCard(dana, "5555555555554444", "01", "2020", "Old", false);
        // The last card added as the default takes the default from Work. It has no name, so its
        // row shows its last four digits.
        addCard(dana, "4012888888881881", "09", "2032", null, true);

        MainDrawerActivity main = openPayment();
        waitFor(() -> rows(main).size() == 3);
        // The list puts the default first, and Old (01/2020) carries the expired mark.
        assertEquals("1881* Work Old!", listed(main));

        // Swiping the Work row to the right makes it the default.
        touch(main, rows(main).get(1), 250);
        waitFor(() -> listed(main).equals("Work* 1881 Old!"));
        // The server keeps Work first, as it was added first, and now marks it as the default.
        assertEquals(work.id, serverCards(dana).get(0).id);
        assertTrue(serverCards(dana).get(0).is_default);
    }

    @Test
    public void confirmAndPayPromptsForACardThenShowsTheCardChosenInTheList() {
        Customer dana = logIn("dana@example.com", "parking123");
        // Pricing a ticket and saving it as current gives the confirm screen a ticket to show.
        JobTest.<Ticket>await(cb -> TicketService.checkTicketPrice(app(), dana.getAuthToken(app()), "12CHI0102", 4f, cb)).setAsCurrentTicket(app());
        ConfirmAndPayActivity pay = Robolectric.buildActivity(ConfirmAndPayActivity.class, new Intent(app(), ConfirmAndPayActivity.class)).setup().get();
        TextView cardRow = pay.findViewById(R.id.ticket_confirm_masked_card_textview);
        // With no card on file, the card row shows the add-card prompt instead of a masked number.
        waitFor(() -> cardRow.getText().toString().equals(pay.getString(R.string.request_vehicle_add_card)));

        addCard(dana, "4111111111111111", "04", "2031", "Work", true);
        addCard(dana, "4012888888881881", "09", "2032", "Home", false);
        // The cards are added after the screen was shown; tapping the row starts the card list for
        // a result.
        pay.findViewById(R.id.ticket_confirm_card_row).performClick();
        ShadowActivity.IntentForResult next = shadowOf(pay).getNextStartedActivityForResult();
        // Turned while it shows, the screen keeps one card list
        ActivityController<CreditCardActivity> turned = Robolectric.buildActivity(CreditCardActivity.class, next.intent).setup().recreate();
        CreditCardActivity cards = turned.get();
        // After recreate, exactly one list fragment may exist, or the rows would be doubled.
        assertEquals(1, cards.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CreditCardListFragment).count());
        waitFor(() -> rows(cards).size() == 2);
        assertEquals("Work* Home", listed(cards));
        // Swiping Home picks it: the list screen finishes with a result, and the server makes Home
        // the default.
        touch(cards, rows(cards).get(1), 250);
        waitFor(cards::isFinishing);
        assertEquals("Home", serverCards(dana).get(1).name);
        assertTrue(serverCards(dana).get(1).is_default);
        // Handing the list's result intent back to the confirm screen is what updates its card
        // row.
        shadowOf(pay).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertEquals("xxxx xxxx xxxx 1881", cardRow.getText().toString());
    }

    @Test
    public void addCardFromTheListWithAScannedNumber() {
        Customer dana = logIn("dana@example.com", "parking123");
        addCard(dana, "4111111111111111", "04", "2031", "Work", true);
        MainDrawerActivity main = openPayment();
        waitFor(() -> rows(main).size() == 1);
        main.findViewById(R.id.payments_add_card_textview).performClick();
        ShadowActivity.IntentForResult toAdd = shadowOf(main).getNextStartedActivityForResult();
        // The add screen is built from the exact intent that the list started, so its extras
        // select add mode.
        CreditCardActivity add = Robolectric.buildActivity(CreditCardActivity.class, toAdd.intent).setup().get();

        add.findViewById(R.id.fragment_add_card_scan_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Simulates the scanner's result with only a number; the expiry is zero and the other
        // fields are null.
        Intent scanned = new Intent().putExtra("io.card.payment.scanResult",
                new io.card.payment.CreditCard("5555555555554444", 0, 0, null, null, null));
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
        CreditCardCompoundEditText number = add.findViewById(R.id.fragment_add_card_number_edittext);
        // The scanned number is grouped in fours, and its card type is detected from the digits.
        assertEquals("5555 5555 5555 4444", number.getTrimmedText());
        assertEquals(CreditCard.CardType.MASTERCARD, number.getCardType());

        // Expiry is typed as MMYY; the scan left it empty.
        type(add, R.id.fragment_add_card_expiration_edittext, "1230");
        type(add, R.id.fragment_add_card_cvv_edittext, "123");
        ((TextView) add.findViewById(R.id.nickname)).setText("Travel");
        add.findViewById(R.id.fragment_add_card_add_button).performClick();
        waitFor(() -> add.getSupportFragmentManager().findFragmentByTag("alert_dialog") != null);
        // The success dialog's OK closes it, and the screen finishes with a result for the list.
        assertEquals(add.getString(R.string.add_credit_card_success_message), clickDialog(add, "OK"));
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(toAdd.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The new card was added as the default, so the list shows Travel first. The server lists
        // it second, after Work.
        assertEquals("Travel* Work", listed(main));
        assertEquals("4444", serverCards(dana).get(1).last_4);
        assertTrue(serverCards(dana).get(1).is_default);
    }

    /** Types into the focused field (a compound field or a plain text view). */
    static void type(Activity activity, int id, String text) {
        // Compound fields are unwrapped to their inner EditText; plain text views are used as they
        // are.
        View field = activity.findViewById(id);
        TextView edit = field instanceof BaseCompoundEditText ? ((BaseCompoundEditText) field).getEditText() : (TextView) field;
        // This check also verifies that the app moved focus to the field, since the tests request
        // focus only at the start and after an error.
        assertTrue(edit.hasFocus());
        edit.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invalidFieldsKeepAddOffAndADeclinedCardIsNotStored() {
        Customer dana = logIn("dana@example.com", "parking123");
        // The start_in_add_card extra opens the screen directly in add mode, without the list.
        CreditCardActivity add = Robolectric.buildActivity(CreditCardActivity.class,
                new Intent(app(), CreditCardActivity.class).putExtra("start_in_add_card", true)).setup().get();
        CreditCardCompoundEditText number = add.findViewById(R.id.fragment_add_card_number_edittext);
        View addButton = add.findViewById(R.id.fragment_add_card_add_button);
        number.getEditText().requestFocus();
        type(add, R.id.fragment_add_card_number_edittext, "378282246310005");
        assertEquals(CreditCard.CardType.AMEX, number.getCardType());
        // An Amex number is grouped 4-6-5 instead of in fours.
        assertEquals("3782 822463 10005", number.getTrimmedText());
        // An expiry in the past (01/20) shows the invalid-expiration error and keeps focus, so
        // focus is requested again before retyping.
        type(add, R.id.fragment_add_card_expiration_edittext, "0120");
        TextView expiration = add.findViewById(R.id.fragment_add_card_expiration_edittext).findViewById(R.id.compound_standard_error_textview);
        assertEquals(add.getString(R.string.error_add_card_invalid_expiration), expiration.getText().toString());
        assertFalse(addButton.isEnabled());
        add.findViewById(R.id.fragment_add_card_expiration_edittext).requestFocus();
        type(add, R.id.fragment_add_card_expiration_edittext, "1230");
        type(add, R.id.fragment_add_card_cvv_edittext, "123");
        // A three-digit CVV keeps Add disabled for an Amex card; four digits enable it.
        assertFalse(addButton.isEnabled());
        type(add, R.id.fragment_add_card_cvv_edittext, "1234");
        assertTrue(addButton.isEnabled());

        // With acceptance off, the tokenize step is declined, so the error text must show and
        // nothing may be stored.
        Braintree.setAcceptCards(false);
        addButton.performClick();
        TextView error = add.findViewById(R.id.fragment_add_card_error_textview);
        waitFor(error::isShown);
        assertEquals(add.getString(R.string.error_add_card_server_invalid_card), error.getText().toString());
        assertEquals(0, serverCards(dana).size());
    }

    @Test
    public void renameCardFromItsOptions() {
        Customer dana = logIn("dana@example.com", "parking123");
        addCard(dana, "4111111111111111", "04", "2031", "Work", true);
        MainDrawerActivity main = openPayment();
        waitFor(() -> rows(main).size() == 1);
        // A tap (dx 0) on a row opens its options dialog.
        touch(main, rows(main).get(0), 0);
        clickDialog(main, "Edit");
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        CreditCardActivity edit = Robolectric.buildActivity(CreditCardActivity.class, toEdit.intent).setup().get();
        CreditCardCompoundEditText number = edit.findViewById(R.id.fragment_add_card_number_edittext);
        // In edit mode the number is masked and its field disabled; only the nickname can change.
        assertEquals("xxxx xxxx xxxx 1111", number.getTrimmedText());
        assertFalse(number.getEditText().isEnabled());
        TextView nickname = edit.findViewById(R.id.nickname);
        assertEquals("Work", nickname.getText().toString());
        nickname.setText("Business");
        edit.findViewById(R.id.fragment_add_card_add_button).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Business", serverCards(dana).get(0).name);
        // The list updates only after the edit screen's result is handed back.
        shadowOf(main).receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Business*", listed(main));
    }

    @Test
    public void deleteCardAfterConfirmingAndCancelKeepsIt() {
        Customer dana = logIn("dana@example.com", "parking123");
        addCard(dana, "4111111111111111", "04", "2031", "Work", true);
        addCard(dana, "4012888888881881", "09", "2032", "Home", false);
        MainDrawerActivity main = openPayment();
        waitFor(() -> rows(main).size() == 2);

        // The first Delete opens a confirmation dialog; Cancel there must leave both the server
        // and the list unchanged.
        touch(main, rows(main).get(0), 0);
        clickDialog(main, "Delete");
        clickDialog(main, "Cancel");
        settle();
        assertEquals(2, serverCards(dana).size());
        assertEquals("Work* Home", listed(main));

        touch(main, rows(main).get(0), 0);
        // This time Delete is pressed on the options and then on the confirmation.
        clickDialog(main, "Delete");
        clickDialog(main, "Delete");
        waitFor(() -> rows(main).size() == 1);
        assertEquals("Home*", listed(main));
        assertEquals(1, serverCards(dana).size());
        // Once the default card is deleted, the remaining card becomes the default both in the
        // list and on the server.
        assertTrue(serverCards(dana).get(0).is_default);
    }

    /**
     * The application context, used for the service calls and for building intents.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
