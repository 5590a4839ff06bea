package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.SimpleToolbarActivity;
import com.raltefen.parchemobile.fragment.payment.AddCreditCardFragment;
import com.raltefen.parchemobile.fragment.payment.CreditCardListFragment;
import com.raltefen.parchemobile.fragment.payment.EditCreditCardFragment;
import com.raltefen.parchemobile.listeners.CreditCardListener;
import com.raltefen.parchemobile.models.api.CreditCard;

/**
 * Controller for card management: the card list, adding a card and editing a card.  Can start
 * directly in the add or edit screen when the start intent asks for it.
 */
public class CreditCardActivity extends SimpleToolbarActivity implements CreditCardListener, AddCreditCardFragment.CardAddedListener, CreditCardListFragment.CardActionListener, CreditCardListFragment.CardsEmptyListener, EditCreditCardFragment.CardEditedListener
{
	public static final String TAG = CreditCardActivity.class.getSimpleName();

	/**
	 * The key is built from the class name, giving
	 * "com.raltefen.parchemobile.activity.main.CreditCardActivity.extra.edit_card".
	 */
	public static final String EXTRA_EDIT_CARD = CreditCardActivity.class.getName() + ".extra.edit_card";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		createAlertListener();

		// Allow home arrow to move back
		setHomeAsUpEnabled(true);

		// Add card if indicated by intent, otherwise show card management screen
		if(getIntent().getBooleanExtra("start_in_add_card",false)) {
			// Add mode wins over an edit card extra. On recreation isRestoring is true, so only
			// the title is set and the restored fragment is kept.
			showAddCardFragment(true,savedInstanceState != null);
		}
		else {
			// Either move right into card editing, or remain in the list
			CreditCard editCard = getIntent().getParcelableExtra(EXTRA_EDIT_CARD);
			if (editCard != null) {
				showEditCardFragment(editCard, true, savedInstanceState != null);
			} else {
				// Make the initial list card fragment; on recreation the restored one is kept
				setToolbarTitle(R.string.payments_title);
				if (savedInstanceState == null) addFragment(new CreditCardListFragment(), "fragment_card_list", false);
			}
		}
	}

	/* Fragment Management */

	private void showAddCardFragment(boolean isStandalone, boolean isRestoring) {
		// Set title
		setToolbarTitle(R.string.add_credit_card_title);

		// Show add card fragment if one is not already showing
		if(!isRestoring) {
			// isStandalone is false only when this is opened from the card list (onAddCard,
			// onEditCard).
			addFragment(new AddCreditCardFragment(), "fragment_add_credit_card", !isStandalone);
		}
	}

	private void showEditCardFragment(CreditCard creditCard, boolean isStandalone, boolean isRestoring) {
		// Set title
		setToolbarTitle(R.string.edit_credit_card_title);

		// Show edit card fragment if one is not already showing
		if(!isRestoring) {
			// Forward the card to edit on
			EditCreditCardFragment editFragment = new EditCreditCardFragment();

			// Capacity 1 because the bundle holds only the card to edit.
			Bundle arguments = new Bundle(1);
			arguments.putParcelable(EditCreditCardFragment.CARD_TO_EDIT,creditCard);
			editFragment.setArguments(arguments);

			addFragment(editFragment, null, !isStandalone);
		}
	}

	/* Listener Callback Implementations */

	@Override
	public void onAddCard() {
		showAddCardFragment(false,false);
	}

	@Override
	public void onEditCard(CreditCard creditCard) {
		showEditCardFragment(creditCard,false,false);
	}

	/* Registration completed */

	@Override
	public void onCardAdded(CreditCard creditCard) {
		// Pop back to card list
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Taken only when the add screen was opened on top of the card list; the card is then
			// added to the list being returned to.
			getSupportFragmentManager().popBackStackImmediate();

			// Add the new card to the list, if there is one
			CreditCardListFragment listFragment = (CreditCardListFragment)getSupportFragmentManager().findFragmentByTag("fragment_card_list");
			if(listFragment != null) {
				listFragment.addCardToList(creditCard);
			}
		}

		Intent cardIntent = new Intent();
		// result_type codes used here: 1 card selected, 2 card added, 3 no cards left.
		// "result_card" carries the card where there is one.
		cardIntent.putExtra("result_type", 2);
		cardIntent.putExtra("result_card", creditCard);

		// Return back to calling activity
		finishWithResult(cardIntent);
	}

		/* Card Management */

	@Override
	public void onCardEditFinished(CreditCard creditCard) {
		// Update the list after popping back to it, or simply return the edited card
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// When the edit screen was opened from the list, the list is updated and nothing is
			// returned to the caller.
			getSupportFragmentManager().popBackStackImmediate();

			CreditCardListFragment listFragment = (CreditCardListFragment)getSupportFragmentManager().findFragmentByTag("fragment_card_list");
			if(listFragment != null) {
				listFragment.onCardEdited(creditCard);
			}
		}
		else {
			// No list to go back to - just return the edited card to the caller
			Intent intent = new Intent();
			// This result has no result_type, only the edited card.
			intent.putExtra("result_card", creditCard);
			finishWithResult(intent);
		}
	}

	@Override
	public void onCardSelected(CreditCard creditCard) {
		Intent cardIntent = new Intent();
		cardIntent.putExtra("result_type",1);
		cardIntent.putExtra("result_card", creditCard);

		// Return back to calling activity
		finishWithResult(cardIntent);
	}

	@Override
	public void onCardOptionsRequested(CreditCard creditCard) {
		// The card list fragment offers the card options
	}

	@Override
	public void onNoCards() {
		// The user has no cards left
		Intent cardIntent = new Intent();
		cardIntent.putExtra("result_type",3);

		// Return back to calling activity
		finishWithResult(cardIntent);
	}

	/**
	 * The result is always set first. When the starting intent carries an action, the activity
	 * stays open after setting it.
	 */
	private void finishWithResult(Intent result) {
		// We are all done with card management - return success
		setResult(RESULT_OK,result);

		// Only finish when the activity was not started with an action
		if(getIntent().getAction() == null) {
			finish();
		}
	}

	/* Visibility Changers */

	@Override
	protected void onRideNotification() {
		Intent mainIntent = new Intent(this, MainDrawerActivity.class);
		// Add a flag indicating that we came from a vehicle notification
		mainIntent.putExtra(".fromVehicleNotification",true);
		startActivity(mainIntent);
	}
}
