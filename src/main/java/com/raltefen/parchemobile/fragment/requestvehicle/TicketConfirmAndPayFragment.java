/*
 * Confirms the current ticket's price and location, lets the user step the tip and choose a credit
 * card, and hands the request to the host activity through PayUpListener. onCreateView reads the
 * stored ticket and customer. onResume registers for bus events, fills in the price and the card
 * row, and may start phone verification. The card row uses, in order, the chosen card, the
 * customer's default card, a one-time fetch of all cards, and an add-card prompt. Results from the
 * card, phone and login screens return through onActivityResult under request codes 0, 1 and 2.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.LateLoginPromptActivity;
import com.raltefen.parchemobile.activity.main.CreditCardActivity;
import com.raltefen.parchemobile.activity.main.VerifyPhoneActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.helpers.QuantityStepper;
import com.raltefen.parchemobile.helpers.formatters.CurrencyFormatter;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.ticket.DiscountStoredEvent;
import com.raltefen.parchemobile.ticket.ProfileUpdatedEvent;
import com.raltefen.parchemobile.ticket.ReloadEvent;
import com.squareup.otto.Subscribe;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Confirm the ticket price, choose a tip and a payment method, and request the vehicle.
 */
public class TicketConfirmAndPayFragment extends BaseFragment implements QuantityStepper.ValueListener {

    /**
     * Implemented by the host activity. The fragment passes itself and its error view so the host
     * can report failures on this screen.
     */
    public interface PayUpListener {
        /**
         * Called from onValueChanged with each new value from the tip stepper.
         */
        public void updateTip(
                Ticket ticket, 
                TicketConfirmAndPayFragment fragment, 
                TextView errorView,
                float newTip);

        /**
         * submitPayment passes null for creditCard when the selected card is the default one.
         * isCardNew receives cardAdded.
         */
        public void submitRequest(
                Ticket ticket,
                TicketConfirmAndPayFragment fragment, 
                TextView errrorView,
                CreditCard creditCard, 
                boolean isCardNew);
    }

    /**
     * Set in onAttach. A host that does not implement the interface makes the attach fail.
     */
    private PayUpListener payUpListener;
    
    @Bind(R.id.ticket_confirm_location_name) TextView mLocationNameTextView;
    @Bind(R.id.ticket_confirm_price_textview) TextView mPriceTextView;
    @Bind(R.id.ticket_confirm_cc_icon_imageview) ImageView mCreditCardImageView;
    @Bind(R.id.ticket_confirm_masked_card_textview) TextView mMaskedCardTextView;
    @Bind(R.id.tip_display_tip_textview) TextView mTipTextView;
    @Bind(R.id.ticket_confirm_error_textview) TextView mErrorTextView;
    @Bind(R.id.tip_increase_tip_button) ImageButton mIncreaseTipButton;
    @Bind(R.id.tip_decrease_tip_button) ImageButton mDecreaseTipButton;
    /**
     * The card row with its divider. It is hidden when no customer is stored.
     */
    @Bind(R.id.ticket_confirm_card_row_w_divider) View mCardRowWDivider;

    /**
     * May be null when the user has not logged in. It is read again in onCreateView, in
     * checkPhoneVerified, after the login prompt and on profile updates.
     */
    private Customer customer;
    /**
     * The card shown in the row and submitted with the request. It stays null until a card is
     * chosen, a default card is found, or a fetch supplies one.
     */
    private CreditCard selectedCard;
    /**
     * Becomes true once listCards succeeds, so refreshCardRow shows the add-card prompt instead of
     * fetching again. It resets to false when the card screen returns result type 3.
     */
    private boolean cardsFetched;
    /**
     * True once the card screen returns result type 2. It is saved in the instance state and sent
     * to the host as isCardNew.
     */
    private boolean cardAdded;

    private Ticket ticket;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            payUpListener = (PayUpListener) context;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message that names the host class and the
            // interface it lacks.
            throw new ClassCastException(context.getClass() + " must implement " + PayUpListener.class.getSimpleName() );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_ticket_confirm_and_pay;
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the flag after the fragment is recreated, so a card added before recreation
            // is still reported as new.
            cardAdded = savedInstanceState.getBoolean("com.raltefen.parchemobile.card_added");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ticket = Ticket.currentTicket(this.getActivity());

        customer = Customer.currentCustomer(getActivity());


        // The stepper uses the bound tip buttons and text view, so it must be created after
        // super.onCreateView. It reports each change to this fragment through onValueChanged.
        QuantityStepper tipStepper = new QuantityStepper(mIncreaseTipButton, mDecreaseTipButton, mTipTextView, true, this);
        // Starts the stepper at the ticket's stored tip. This requires a current ticket to exist.
        tipStepper.setValue(ticket.tip);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, requestCode, resultData);

        // The codes match the startActivityForResult calls: 0 from changeCreditCard, 1 from
        // checkPhoneVerified and 2 from openLateLoginPrompt.
        switch(requestCode) {
            case 0: // credit card screen
                // Only RESULT_OK is handled. A cancelled card screen leaves the current row
                // unchanged.
                if( resultCode == Activity.RESULT_OK ) {
                    handleCardResult(resultData);

                }
                break;
            case 1: // phone verification
                handleVerifyPhoneResult(resultCode);
                break;
            case 2: // late login prompt
                if( resultCode == Activity.RESULT_OK ) {
                    // After a successful login, the customer is read again and the card row
                    // rebuilt, which may start a card fetch.
                    customer = Customer.currentCustomer(getActivity());
                    refreshCardRow();
                }
                break;
            default:
                break;
        }
    }

    private void handleVerifyPhoneResult(final int resultCode) {
        switch( resultCode) {
            case Activity.RESULT_CANCELED:
                // Cancelling phone verification closes the host activity, so no request can be
                // made with an unverified phone. Other results keep the screen, and the next
                // onResume checks again.
                getActivity().finish();
                break;
            default:
                break;
        }
    }


    private void handleCardResult(Intent resultData) {
        CreditCard card = resultData.getParcelableExtra("result_card");

        // A missing result type reads as 0 and falls through to the default case, so nothing
        // changes.
        int code = resultData.getIntExtra("result_type", 0);

        switch( code ) {
            // A new card is flagged with cardAdded and then shown the same way as a selected card
            // (type 1).
            case 2:
                cardAdded = true;
                // falls through to show the new card
            case 1:
                showCard(card);
                break;
            case 3:
                // Type 3 drops the selection and the cached card list and clears cardsFetched.
                // refreshCardRow then shows a default card if one is found, and otherwise fetches
                // the list again.
                selectedCard = null;
                if( customer != null ) {
                    customer.allCreditCards = null;
                    cardsFetched = false;
                    refreshCardRow();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events arrive only while the
        // screen is in the foreground.
        ParcheApplication.register(this);
        showPriceAndLocation();
        refreshCardRow();

        // Runs after the card row is drawn. It reloads the customer and may open the verification
        // screen.
        checkPhoneVerified();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        ParcheApplication.unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.raltefen.parchemobile.card_added", cardAdded);
    }

    private void showPriceAndLocation() {
        // The price is always formatted as US currency, whatever the device locale; for example,
        // 12.5 becomes "$12.50".
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
        String formattedPrice = currencyFormatter.format(ticket.total_price);
        mPriceTextView.setText(formattedPrice);

        mLocationNameTextView.setText(ticket.establishment_name);
    }

    private void refreshCardRow() {
        // When a card is already selected, the divider row's visibility is left unchanged; it is
        // only set in the other branch.
        if( selectedCard != null ) {
            showCard(selectedCard);
        } else {
            boolean showCardRow = true;
            if( customer != null ) {
                CreditCard defaultCard = customer.getDefaultCreditCard();
                if( defaultCard != null ) {
                    showCard(defaultCard);
                } else {
                    if( !cardsFetched ) {
                        //Fetch what we believe to be all cards
                        loadExistingCards(customer);
                    } else {
                        showAddCardPrompt();
                    }
                }
            } else {
                // With no customer, the card row is hidden. A tap on the request button leads to
                // the login prompt instead.
                showCardRow = false;
            }

            mCardRowWDivider.setVisibility(showCardRow ? View.VISIBLE : View.GONE);
        }
    }

    private void showCard(CreditCard card) {
        // Recording the card here makes later refreshes and submitPayment use it.
        selectedCard = card;
        mCreditCardImageView.setVisibility(View.VISIBLE);
        mCreditCardImageView.setImageResource(CreditCard.resourceIDForCardType(card.getCardType()));
        mMaskedCardTextView.setText(card.getObfuscatedString());
    }

    private void showAddCardPrompt() {
        // INVISIBLE rather than GONE keeps the icon's space, so the prompt text stays in the same
        // place.
        mCreditCardImageView.setVisibility(View.INVISIBLE);
        mMaskedCardTextView.setText(R.string.request_vehicle_add_card);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void reloadTicket(ReloadEvent event) {
        // Only the price and location are redrawn. The tip stepper keeps its current value.
        this.ticket = Ticket.currentTicket(getActivity());
        showPriceAndLocation();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void discountStored( DiscountStoredEvent event ) {
        showWelcomeAlert();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void profileUpdated( ProfileUpdatedEvent event) {
        // This has an effect only after cards were fetched. If the reloaded customer has no cards
        // left, the selection is dropped and the row shows the add-card prompt.
        if( cardsFetched ) {
            this.customer = Customer.currentCustomer(getActivity());
            if( this.customer.allCreditCards == null || this.customer.allCreditCards.size() == 0 ) {
                //User has removed all cards
                selectedCard = null;
                showAddCardPrompt();
            }
        }
    }

    @OnClick(R.id.ticket_confirm_price_info_button)
    @SuppressWarnings("unused")
    public void showInfo() {
        // The price info fragment replaces the content of simple_toolbar_frame. Adding it to the
        // back stack lets Back return to this screen.
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.simple_toolbar_frame, new TicketPriceInfoFragment(), "fragment_ticket_price_info")
                .addToBackStack("fragment_ticket_price_info")
                .commit();
    }

    @OnClick(R.id.ticket_confirm_request_button)
    @SuppressWarnings("unused")
    public void requestVehicle() {
        // The checks run in order: login first, then a card, then the tip. Each failed check shows
        // its own screen or dialog instead of submitting.
        if( customer == null ){
            openLateLoginPrompt();
        } else if( selectedCard == null ) {
            showNoCardError();
        } else   if( payUpListener != null ) {
            String defaultTip = CurrencyFormatter.formatAmount(0.0F);
            // A tip of zero is detected by comparing the displayed text with formatAmount(0.0F).
            // It leads to a warning dialog before anything is submitted.
            if( mTipTextView.getText().toString().equalsIgnoreCase(defaultTip) ) {
                showCheapTipWarning();
            } else {
                submitPayment(payUpListener);
            }
        } else {
            ParcheApplication.logError("You probably want a listener here.");
        }
    }

    private void openLateLoginPrompt() {
        // Request code 2 is handled in onActivityResult by reloading the customer.
        startActivityForResult(new Intent(getActivity(), LateLoginPromptActivity.class), 2);
    }

    private void showNoCardError() {
        // Both pressing OK and dismissing the dialog open the card screen, so the user is sent
        // straight to choosing a card.
        showAlertDialog(getString(R.string.error), getString(R.string.error_request_vehicle_no_card),
                Arrays.asList(new String[]{getString(R.string.ok)}),
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        changeCreditCard();
                    }

                    @Override
                    public void onButtonClicked(int whichButton) {
                        changeCreditCard();
                    }
                });
    }

    private void checkPhoneVerified() {
        // The customer is read again from storage on each resume. An unverified phone starts the
        // verification screen under request code 1.
        customer = Customer.currentCustomer(getActivity());
        if( customer == null ) {
            timber.log.Timber.w("WAT NO CUSTOMER");
        }else if ( !customer.phone_verified ) {
            Intent intent = new Intent(getActivity(), VerifyPhoneActivity.class);
            // FLAG_ACTIVITY_SINGLE_TOP avoids opening a second copy if the verification screen is
            // already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 1);
        }
    }

    private void submitPayment(PayUpListener payUpListener) {
        // The default card is sent as null; any other selected card is sent itself.
        CreditCard cardToSubmit = selectedCard.is_default ? null : selectedCard;
        payUpListener.submitRequest(ticket, this, mErrorTextView, cardToSubmit, cardAdded);
    }

    @OnClick(R.id.ticket_confirm_card_row)
    public void changeCreditCard() {
        // Without a customer there are no cards to choose from, so the user is asked to log in
        // first.
        if(customer == null ) {
            openLateLoginPrompt();
        } else {
            Intent intent = new Intent(this.getActivity(), CreditCardActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Tip changed; update quantity remotely.
     * @param quantity New quantity
     */
    @Override
    public void onValueChanged(float quantity) {
        // Each stepper change is forwarded at once to the host, together with the error view for
        // any failure.
        if( payUpListener != null ) {
            payUpListener.updateTip(ticket, this, mErrorTextView, quantity);
        }
    }

    private void showCheapTipWarning() {
        showAlertDialog(
                getString(R.string.request_vehicle_cheap_bastard_title),
                getString(R.string.request_vehicle_cheap_bastard_message),
                Arrays.asList(new String[]{
                        getString(R.string.request_vehicle_cheap_bastard_cancel),
                        getString(R.string.request_vehicle_cheap_bastard_accept)}),
                createCheapTipListener()
        );
    }

    private AlertDialogFragment.AlertDialogListener createCheapTipListener() {
        return new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
                //Noop
            }

            @Override
            public void onButtonClicked(int whichButton) {
                // Any index other than 1 falls to the default case and does nothing.
                switch (whichButton) {
                    case 1:
                        //Index 1 is the accept button; continue the request
                        submitPayment(payUpListener);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void loadExistingCards(Customer customer) {
        // The progress indicator is dismissed in both callbacks, but only while the activity is
        // still present.
        showProgress(R.string.payments_existing_loading);

        AccountService.listCards(getActivity(),
                customer,
                createCardsListener(customer));
    }

    /**
     * The callback keeps the customer that was passed in. On success it stores the list on that
     * customer, makes it the fragment's customer and rebuilds the row.
     */
    private ApiClient.ApiCallback<List<CreditCard>> createCardsListener(final Customer customer) {
        return new ApiClient.ApiCallback<List<CreditCard>>() {
            @Override
            public void onSuccess(List<CreditCard> creditCards) {
                // After the activity is gone, the result is ignored, so cardsFetched stays false
                // and no views are touched.
                if(!isActivityGone() ) {
                    dismissProgress();
                    cardsFetched = true;
                    customer.allCreditCards = creditCards;
                    TicketConfirmAndPayFragment.this.customer = customer;
                    refreshCardRow();
                }
            }

            @Override
            public void onFailure(final ParcheException error) {
                if(!isActivityGone() ) {
                    dismissProgress();
                    clearErrors(mErrorTextView);
                    // NOT_FOUND shows the add-card prompt with no error text. Any other status
                    // adds the generic network message. cardsFetched stays false in both cases, so
                    // the next refreshCardRow fetches again.
                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());
                    switch (status) {
                        case NOT_FOUND:
                            showAddCardPrompt();
                            break;
                        default:
                            errors.add(getString(R.string.error_generic_network));
                            break;
                    }
                    // The errors were cleared just above, so only the message added here is shown,
                    // or nothing for NOT_FOUND.
                    showErrors(mErrorTextView);
                }
            }
        };
    }

}
