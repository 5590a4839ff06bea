/*
 * Shows the current customer's saved cards and lets the user pick a new default, rename a card,
 * delete one or start adding one, keeping the list cached on the Customer object between these
 * steps. showCards is the hub: it displays mCustomer.allCreditCards when set or fetches them, and
 * each server callback updates or clears that cache and then calls showCards again. Add and edit
 * go either to a CardActionListener host or, inside MainDrawerActivity, to CreditCardActivity with
 * request codes 0 and 1, whose results return through onActivityResult. Every callback first
 * checks isActivityGone, so replies arriving after the host is gone change nothing.
 */
package com.raltefen.parchemobile.fragment.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.CreditCardActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.adapters.CreditCardAdapter;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.PaymentService;
import com.raltefen.parchemobile.listeners.CreditCardDialogListener;
import com.raltefen.parchemobile.listeners.CreditCardListener;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.CreditCardDefaultComparator;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.CreditCard;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.views.RecyclerViewWrappingLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.client.Response;

public class CreditCardListFragment extends BaseFragment implements CreditCardAdapter.OnCardSelectedListener,
        CreditCardListener {
    @Bind(R.id.payments_card_list_recyclerview)
    RecyclerView mCardRecyclerView;
    @Bind(R.id.payments_card_list_error_textview)
    TextView mErrorTextView;

    /**
     * True from onCreate until the first onResume. While it is set, addCardToList leaves the
     * cached list alone and lets showCards display or fetch it.
     */
    private boolean mIsCreating;

    /**
     * Holds the cached list in allCreditCards. When this is null, showCards does nothing, and when
     * the list is null, showCards must fetch it.
     */
    private Customer mCustomer;
    /**
     * Replaced on every displayCards call; the old one is kept only so it can be removed as an
     * item touch listener before the new one is built.
     */
    private CreditCardAdapter mCardAdapter;
    /**
     * Set when the host implements CreditCardListener. When it is null, addCardToList tracks the
     * add as made on the payment view, and a new default card is reported to no one.
     */
    private CreditCardListener mCardChangeListener;
    /**
     * Set when the host implements CardActionListener. It then takes over add and edit; otherwise
     * those open CreditCardActivity from MainDrawerActivity.
     */
    private CardActionListener mActionListener;
    /**
     * Set when the host implements CardsEmptyListener. After a delete answered with NO_CONTENT, it
     * is told instead of the list being reloaded here.
     */
    private CardsEmptyListener mEmptyListener;

    /**
     * Lets a host handle adding and editing itself instead of this fragment starting
     * CreditCardActivity.
     */
    public interface CardActionListener {
        void onEditCard(CreditCard cardToEdit);
        void onAddCard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each cast is tried on its own, so a host may implement any subset of the three
        // listeners, and a failed cast just leaves that field null.
        try {
            mCardChangeListener = (CreditCardListener) context;
        } catch (ClassCastException e) {
            // Not implementing the listener.
        }

        try {
            mActionListener = (CardActionListener) context;
        } catch (ClassCastException e) {
            // They're not implementing this. That's OK.
        }

        try {
            mEmptyListener = (CardsEmptyListener) context;
        } catch (ClassCastException e) {
            // They're not implementing this. That's OK.
        }
    }

    public interface CardsEmptyListener {
        void onNoCards();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_card_list;
        mIsCreating = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Stacks the cards vertically; this must be set before onResume, where showCards first
        // builds an adapter on this RecyclerView.
        mCardRecyclerView.setLayoutManager(new RecyclerViewWrappingLayoutManager(getActivity(), LinearLayoutManager.VERTICAL));

        // Read again each time the view is created. If it is null, showCards does nothing.
        mCustomer = Customer.currentCustomer(getActivity());

        return rootView;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.menu_payment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before showCards, so cards added from now on are merged into the cached list.
        // showCards then redisplays the cached list, or fetches it when it is null.
        mIsCreating = false;
        showCards();
    }

    // MARK: Card editing

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 comes from addCard and 1 from openEditCard; any other code is ignored.
        switch (requestCode) {
            case 0: // Add card result
                if (Activity.RESULT_OK == resultCode) {
                    // Only result_type 2 carries a card to add. Any other type, including a
                    // missing extra read as 0, adds nothing.
                    int resultType = data.getIntExtra("result_type", 0);
                    if (resultType == 2) {
                        CreditCard addedCard = data.getParcelableExtra("result_card");
                        if (addedCard != null) {
                            addCardToList(addedCard);
                        } else {
                            ParcheApplication.logError("Card not added with success result code!");
                        }
                    }
                }
                break;
            case 1: // Edit card result
                if (Activity.RESULT_OK == resultCode) {
                    // The returned card goes to onCardEdited, which copies only its name into the
                    // cached card with the same id.
                    CreditCard newCard = data.getParcelableExtra("result_card");
                    onCardEdited(newCard);
                }
                break;
        }
    }

    /**
     * Adds a just-saved card to the cached list and redisplays it. A default card first clears the
     * flag on every cached card, so only the new one carries it. Example: with cached [A default,
     * B], adding C as default gives [A, B, C default], which displayCards then sorts.
     */
    public void addCardToList(CreditCard cardToAdd) {
        // If adding occurring on the payment view, track it.
        if (null == mCardChangeListener) Analytics.trackEvent(getActivity(), "User Adds Card on Payment View");

        // Skipped while mIsCreating is set, in which case showCards below displays whatever list is
        // cached or fetches it.
        if (!mIsCreating) {
            List<CreditCard> cards = mCustomer.allCreditCards;
            if (cards != null) {
                if (cardToAdd.is_default) {
                    // Well, we have to not-default them all.
                    for (CreditCard card : cards) card.is_default = false;
                }
                cards.add(cardToAdd);
            } else {
                // Keep the list modifiable so later cards can be added to it.
                cards = new ArrayList<>(Arrays.asList(cardToAdd));
            }
            mCustomer.allCreditCards = cards;
        }
        showCards(); // Should sort it well.
    }

    /**
     * Finds the cached card by id and copies only its name, leaving its other fields as they were.
     * It redisplays whenever a cache exists, and it logs an error when no id matches, including
     * when the cache is null.
     */
    public void onCardEdited(CreditCard editedCard) {
        boolean edited = false;
        List<CreditCard> cards = mCustomer.allCreditCards;
        if (cards != null) {
            for (CreditCard card : cards) {
                if (card.id == editedCard.id) {
                    card.name = editedCard.name;

                    edited = true;
                    break;
                }
            }

            showCards();
        }

        if (!edited) {
            ParcheApplication.logError("Edited card is not the list that originated the editing!");
        }
    }

    // MARK: Card-related table row management

    private void displayCards(List<CreditCard> cards) {
        // Sorts in place, so the list cached on mCustomer is reordered too, and the adapter is
        // handed that same list.
        Collections.sort(cards, new CreditCardDefaultComparator());

        // Detaches the previous adapter first so that only the newest one receives touches on the
        // list.
        if (mCardAdapter != null) mCardRecyclerView.removeOnItemTouchListener(mCardAdapter);
        mCardAdapter = new CreditCardAdapter(cards, 0, mCardRecyclerView, this, this);
    }

    /**
     * Wired by the view binder to debounced taps on the add-card text. Request code 0 sends the
     * result to the add branch of onActivityResult.
     */
    @OnClick(R.id.payments_add_card_textview)
    public void addCard() {
        if (null != mActionListener) mActionListener.onAddCard();
        else if (getActivity() instanceof MainDrawerActivity) {
            Intent addCardIntent = new Intent(getActivity(), CreditCardActivity.class);
            addCardIntent.putExtra("start_in_add_card", true);
            startActivityForResult(addCardIntent, 0);
        } else {
            ParcheApplication.logError("You should have a listener if you're using this not in the main activity!");
        }
    }

    /**
     * Tapping the card that is already default does nothing. Any other card starts a server call,
     * and the cached default flags change only when that call succeeds.
     */
    @Override
    public void onCardSelected(final CreditCard card) {
        // Only listen if they're selecting a NEW default card.
        if (!card.is_default) updateDefaultCard(card);
    }

    // Offers to edit or delete the card.
    @Override
    public void onCardOptionsRequested(final CreditCard card) {
        // Button indexes follow the list order, so 0 is edit and 1 is delete; cancelling the
        // dialog does nothing.
        showAlertDialog(getString(R.string.what_do_you_want_to_do_dialog_title),
                getString(R.string.payments_edit_or_delete_message),
                Arrays.asList(getString(R.string.edit_button_or_menu_item_title), getString(R.string.delete_button_or_menu_item_title)),
                new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onCancelled() {
                        // Not relevant here.
                    }

                    @Override
                    public void onButtonClicked(int index) {
                        switch (index) {
                            case 0:
                                openEditCard(card);
                                break;
                            case 1:
                                // Do a deletion confirmation to guard against mistaken taps.
                                List<String> titles = Arrays.asList(getString(R.string.cancel), getString(R.string.payments_delete_are_you_sure_confirm_button_title));
                                // The confirmation's buttons are cancel then confirm, and
                                // CreditCardDialogListener gets this fragment and the card to act
                                // on the choice.
                                showAlertDialog(getString(R.string.payments_delete_are_you_sure_title),
                                        getString(R.string.payments_delete_are_you_sure_message), titles,
                                        new CreditCardDialogListener(CreditCardListFragment.this, card));
                                break;
                        }
                    }
                });
    }

    /**
     * Routes like addCard, but with request code 1 for the edit branch of onActivityResult; the
     * card travels in CreditCardActivity.EXTRA_EDIT_CARD.
     */
    private void openEditCard(CreditCard card) {
        if (null != mActionListener) mActionListener.onEditCard(card);
        else if (getActivity() instanceof MainDrawerActivity) {
            Intent editCardIntent = new Intent(getActivity(), CreditCardActivity.class);
            editCardIntent.putExtra(CreditCardActivity.EXTRA_EDIT_CARD, card);
            startActivityForResult(editCardIntent, 1);
        } else {
            ParcheApplication.logError("You should have a listener if you're using this not in the main activity!");
        }
    }

    /**
     * Shows progress that either branch of the delete callback dismisses, unless the activity is
     * gone by then.
     */
    public void deleteCard(CreditCard card) {
        showProgress(R.string.payments_remove_card_loading);
        PaymentService.deleteCard(getActivity(), mCustomer, card, createDeleteCallback());
    }

    /**
     * Only a NO_CONTENT status counts as a deleted card. Any other status, whether in onSuccess or
     * onFailure, shows the delete error and redisplays the cached list unchanged.
     */
    private ApiClient.ApiCallback<Response> createDeleteCallback() {
        return new ApiClient.ApiCallback<Response>() {
            @Override
            public void onSuccess(Response response) {
                if (!isActivityGone()) {
                    dismissProgress();

                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(response.getStatus());
                    switch (status) {
                        case NO_CONTENT:
                            if (mEmptyListener != null) {
                                // Have our parent deal with it.
                                mEmptyListener.onNoCards();
                            } else {
                                // Clearing the cache makes showCards refetch from the server
                                // instead of removing the card locally.
                                if (mCustomer != null) mCustomer.allCreditCards = null;
                                // Reload the cards.
                                showCards();
                            }
                            break;
                        default:
                            showDeleteError(status);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(ParcheException error) {
                if (!isActivityGone()) {
                    dismissProgress();
                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());
                    showDeleteError(status);
                }
            }

            // Every status maps to the same message. After showing it, the list is redrawn, or
            // refetched if the cache is null.
            private void showDeleteError(HttpStatusCodes.Status status) {
                clearErrors(mErrorTextView);
                switch (status) {
                    default:
                        errors.add(getString(R.string.error_cant_delete_card));
                        break;
                }

                showErrors(mErrorTextView);
                showCards();
            }
        };
    }

    /**
     * Leaves the cached flags alone; createDefaultCallback updates them only once the server
     * confirms.
     */
    private void updateDefaultCard(final CreditCard card) {
        showProgress(R.string.payments_update_default_card_loading);
        PaymentService.setDefaultCard(getActivity(), mCustomer, card, createDefaultCallback());
    }

    /**
     * Displays the cached list when present, otherwise it starts a fetch whose success stores the
     * list and calls back here. It does nothing when mCustomer is null.
     */
    public void showCards() {
        if (mCustomer != null) {
            if (mCustomer.allCreditCards != null) {
                displayCards(mCustomer.allCreditCards);
            } else {
                showProgress(R.string.payments_existing_loading);
                AccountService.listCards(getActivity(), mCustomer, createLoadCallback());
            }
        }
    }

    // MARK: Callback creation utilities

    private ApiClient.ApiCallback<CreditCard> createDefaultCallback() {
        // On success, every cached card is re-flagged against the returned card's id and the host
        // learns of the new default. On failure, the old errors are always cleared, but
        // BAD_REQUEST adds no message while any other status shows the make-default error.
        return new ApiClient.ApiCallback<CreditCard>() {
            @Override
            public void onSuccess(CreditCard response) {
                if (!isActivityGone()) {
                    dismissProgress();

                    // If we have a list, update the current default card.
                    if (mCustomer.allCreditCards != null) {
                        for (CreditCard existingCard : mCustomer.allCreditCards) {
                            // Only the card returned by the server is marked as default, so
                            // exactly one card carries the flag. If the list is null, showCards
                            // fetches it instead.
                            existingCard.is_default = existingCard.id == response.id;
                        }
                    }

                    showCards();  // Will sort and display the list
                    // Runs only on success and after showCards, so the host hears of the new
                    // default once the list has been redisplayed or its fetch has started.
                    if (mCardChangeListener != null) mCardChangeListener.onCardSelected(response);
                }
            }

            @Override
            public void onFailure(ParcheException error) {
                if (!isActivityGone()) {
                    dismissProgress();

                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());

                    clearErrors(mErrorTextView);
                    switch (status) {
                        case BAD_REQUEST:
                            break;
                        default:
                            errors.add(getString(R.string.error_cant_make_default_card));
                            showErrors(mErrorTextView);
                            break;
                    }
                }
            }
        };
    }

    /**
     * Feeds load results back into showCards: success replaces the cache and displays it. On
     * failure, NOT_FOUND shows the no-payment-method message and any other status shows the
     * network error.
     */
    private ApiClient.ApiCallback<List<CreditCard>> createLoadCallback() {
        return new ApiClient.ApiCallback<List<CreditCard>>() {
            @Override
            public void onSuccess(List<CreditCard> response) {
                if (!isActivityGone()) {
                    dismissProgress();
                    // The response becomes the new cache, and showCards then displays it.
                    mCustomer.allCreditCards = response;
                    showCards();
                }
            }

            @Override
            public void onFailure(ParcheException error) {
                if (!isActivityGone()) {
                    dismissProgress();
                    HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(error.getStatusCode());

                    clearErrors(mErrorTextView);
                    switch (status) {
                        case NOT_FOUND:
                            errors.add(getString(R.string.error_no_payment_method));
                            break;
                        default:
                            errors.add(getString(R.string.error_generic_network));
                            break;
                    }

                    showErrors(mErrorTextView);
                }
            }
        };
    }
}
