/*
 * Drives the vehicle-request screen from the current ticket's state. setTicket and applyTicket
 * persist the ticket and schedule or cancel the valet alarm on status changes; navigateToState
 * then swaps in the matching child fragment and starts or stops a PeriodicTimer. Timer ticks,
 * manual reloads and bus events all feed back into setTicket, so every update takes the same path.
 * The resumed flag is shared by subscribe, unsubscribe and the network callbacks, which drop
 * results that arrive after pause. On the first visit the customer is also fetched and the user
 * may be sent to phone verification.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.ConfirmAndPayActivity;
import com.raltefen.parchemobile.activity.main.VerifyPhoneActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.fragment.dialog.ProgressDialogFragment;
import com.raltefen.parchemobile.helpers.AnnoyValetTimer;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.HttpStatusCodes;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.helpers.PeriodicTimer;
import com.raltefen.parchemobile.listeners.TicketConfirmedActions;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.ticket.DiscountStoredEvent;
import com.raltefen.parchemobile.ticket.ReloadEvent;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Shows the child fragment that matches the current ticket's state. While it is between onResume() and
 * unsubscribe, it listens for bus events and polls every 30 seconds during REQUESTED and
 * IN_TRANSIT.
 */
public class RequestVehicleFragment extends BaseFragment implements PeriodicTimer.TickListener
{
	/**
	 * Ticket on screen; null means the entry form is shown. Only onCreateView and applyTicket
	 * change it.
	 */
	private Ticket ticket;
	private String locationCode;
	/**
	 * True from onResume until the first unsubscribe; it keeps unregistering to a single call and
	 * marks callbacks stale while false.
	 */
	private boolean resumed;
	/**
	 * Created lazily and set to null by stopPolling, so a later startPolling builds a fresh timer
	 * with no listener attached.
	 */
	private PeriodicTimer poller;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layoutResId = R.layout.fragment_request_vehicle;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		ticket = Ticket.currentTicket(rootView.getContext());
		// A delivered ticket left from before is dropped here. Because applyTicket ignores
		// DELIVERED when no ticket is held, onResume then keeps it null and shows ticket entry
		// instead of the thank-you page.
		if (ticket != null && ticket.getCurrentState() == Ticket.TicketStatus.DELIVERED)
		{
			ticket = null;
		}

		return rootView;
	}

	@Override public void onResume()
	{
		super.onResume();
		// Clears any progress left by a request whose result was dropped as stale while paused.
		hideLoadingState();
		// Set before registering. unsubscribe checks it so that onPause() and onSaveInstanceState() together unregister
		// only once.
		resumed = true;
		ParcheApplication.register(this);
		// Re-applies the stored ticket on every resume, which restarts polling for REQUESTED and
		// IN_TRANSIT after unsubscribe stopped it.
		setTicket(Ticket.currentTicket(getActivity()));
		ensureCustomerLoaded();
	}

	@Override public void onPause()
	{
		unsubscribe();
		super.onPause();
	}

	@Override public void onSaveInstanceState(Bundle bundle)
	{
		unsubscribe();
		super.onSaveInstanceState(bundle);
	}

	private void unsubscribe()
	{
		if (resumed)
		{
			resumed = false;
			stopPolling();
			ParcheApplication.unregister(this);
		}
	}

	private void ensureCustomerLoaded()
	{
		// The fetch repeats on each resume until a non-stale callback sets the has-viewed flag in
		// completeRegistration, on success or failure alike.
		boolean needsViewRequestVehicle = !(AppPreferences.getInstance(getActivity()).getHasViewedRequestVehicle());
		if (needsViewRequestVehicle)
		{
			Customer customer = Customer.currentCustomer(getActivity());
			if (customer != null)
			{
				fetchCustomerDetails(customer, true);
			}
			else
			{
				timber.log.Timber.d("WAT NO CUSTOMER");
			}
		}
	}

	private void startPolling(int seconds)
	{
		// An existing poller is reused, and the seconds argument is then ignored.
		if (poller == null)
		{
			poller = new PeriodicTimer(getActivity(), seconds);
		}
		poller.start();
	}

	private void stopPolling()
	{
		if (poller != null)
		{
			poller.stop();
			poller.setListener(null);
			poller = null;
		}
	}

	public void setTicket(Ticket ticket)
	{
		applyTicket(ticket, true);
	}

	private void applyTicket(Ticket newTicket, boolean navigate)
	{
		// UNKNOWN stands for no ticket on either side, so clearing a ticket counts as a status
		// change.
		Ticket.TicketStatus oldStatus = (ticket != null) ? ticket.getCurrentState() : Ticket.TicketStatus.UNKNOWN;
		Ticket.TicketStatus newStatus = newTicket != null ? newTicket.getCurrentState() : Ticket.TicketStatus.UNKNOWN;

		// The alarm changes only on a transition: REQUESTED schedules it, and any other status,
		// including no ticket, cancels it.
		if (oldStatus != newStatus)
		{
			switch (newStatus)
			{
				case REQUESTED:
				{
					AnnoyValetTimer.scheduleAlarm(getActivity());
					break;
				}
				case IN_TRANSIT:
				case DELIVERED:
				default:
				{
					AnnoyValetTimer.cancelAlarm(getActivity());
					break;
				}
			}
		}

		// A DELIVERED ticket is taken only when it replaces a held ticket; with none held it is
		// ignored, and null is stored below.
		if (ticket == null && newStatus == Ticket.TicketStatus.DELIVERED)
		{
			timber.log.Timber.d("Ignoring delivered ticket.");
		}
		else
		{
			ticket = newTicket;
		}

		AppPreferences prefs = AppPreferences.getInstance(getActivity());
		if (ticket == null)
		{
			// Resets the in-transit notification flag once no ticket remains, so it does not carry
			// over to the next ticket.
			prefs.setDidReceiveInTransitNotification(false);
		}

		prefs.setCurrentTicket(ticket);

		if (navigate)
		{
			navigateToState();
		}
	}

	private void navigateToState()
	{
		if (ticket != null)
		{
			switch (ticket.getCurrentState())
			{
				case REQUESTED:
				{
					showRequestConfirmed();
					// Polling runs only in REQUESTED and IN_TRANSIT; DELIVERED and the pay states
					// neither start nor stop it.
					startPolling(30);
					break;
				}
				case IN_TRANSIT:
				{
					showOnItsWay();
					startPolling(30);
					break;
				}
				case DELIVERED:
				{
					showThankYou();
					break;
				}
				case UNUSED:
				case CHECKED_IN:
				{
					final Intent intent = new Intent(getActivity(), ConfirmAndPayActivity.class);
					// SINGLE_TOP reuses the payment activity if it is already on top, instead of
					// stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}
				default:
				{
					// Any other status, such as UNKNOWN, clears the ticket; the nested
					// setTicket(null) reaches the else branch, shows ticket entry and stops
					// polling.
					setTicket(null);
					break;
				}
			}

			// stopPolling removes the listener and startPolling never sets one, so this
			// re-attaches the fragment after each navigation.
			if (poller != null)
			{
				poller.setListener(this);
			}
		}
		else
		{
			showTicketEntry();
			stopPolling();
		}
	}

	private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack)
	{
		FragmentTransaction t = getChildFragmentManager().beginTransaction()
			.replace(R.id.fragment_request_vehicle_root, fragment, tag);

		// Only the thank-you page goes on the back stack; other states replace the child outright.
		if (addToBackStack)
			t.addToBackStack(tag);

		t.commit();
	}

	// Returns the top-most child fragment, skipping dialog fragments
	public Fragment getTopFragment()
	{
		Fragment latestFragment = null;
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null)
		{
			int count = fragments.size();
			if (count > 0)
			{
				int i = 1;
				// Walks the list from the end: with [entry, progress dialog] the dialog is passed
				// over at i = 1 and entry is returned at i = 2; a null entry is skipped the same
				// way, and null is returned when nothing else remains.
				while (latestFragment == null && i <= count)
				{
					Fragment candidate = fragments.get(count - i);
					if (candidate instanceof ProgressDialogFragment)
					{
						candidate = null;
					}
					latestFragment = candidate;
					i++;
				}
			}
		}
		return latestFragment;
	}

	private void showTicketEntry()
	{
		TicketEntryFragment ticketEntryFragment = (TicketEntryFragment) getChildFragmentManager().findFragmentByTag("fragment_ticket_entry");
		// Looked up by tag, so a repeated null ticket keeps the existing entry form and its input.
		if (ticketEntryFragment == null)
		{
			ticketEntryFragment = new TicketEntryFragment();
			ticketEntryFragment.setLocationCode(locationCode);
			ticketEntryFragment.setArguments(getArguments());

			replaceFragment(ticketEntryFragment, "fragment_ticket_entry", false);
		}
	}

	private void showRequestConfirmed()
	{
		final Fragment topFragment = getTopFragment();
		// When this page is already on top it only receives the new ticket, so each poll refreshes
		// it in place instead of rebuilding it.
		if (topFragment instanceof TicketRequestConfirmedFragment)
		{
			TicketRequestConfirmedFragment confirmedFragment = (TicketRequestConfirmedFragment) topFragment;
			confirmedFragment.setTicket(ticket);
		}
		else
		{
			TicketRequestConfirmedFragment confirmedFragment = new TicketRequestConfirmedFragment();
			confirmedFragment.setListener(new TicketConfirmedActions(this));

			replaceFragment(confirmedFragment, "fragment_ticket_request_confirmed", false);
		}
	}

	private void showOnItsWay()
	{
		Fragment topFragment = getTopFragment();
		if (!(topFragment instanceof TicketVehicleOnItsWayFragment))
		{
			replaceFragment(new TicketVehicleOnItsWayFragment(), "fragment_vehicle_on_its_way", false);
		}
	}

	private void showThankYou()
	{
		// The tag check keeps repeated DELIVERED updates from pushing more than one thank-you page
		// onto the back stack.
		Fragment thankYou = getChildFragmentManager().findFragmentByTag("fragment_ticket_thank_you");
		if (thankYou == null)
		{
			replaceFragment(new TicketThankYouFragment(), "fragment_ticket_thank_you", true);
		}
	}

	private void promptPhoneVerification()
	{
		final Intent intent = new Intent(getActivity(), VerifyPhoneActivity.class);
		startActivityForResult(intent, 0);
	}

	public void updateEntryCodes(List<String> errors)
	{
		TicketEntryFragment ticketEntryFragment = (TicketEntryFragment) getChildFragmentManager().findFragmentByTag("fragment_ticket_entry");
		if (ticketEntryFragment != null)
		{
			ticketEntryFragment.setErrors(errors);
		}
	}

	@Override public void onTick()
	{
		// Polls the held ticket by print_id, with no error view to report into.
		fetchTicketDetails(ticket.print_id, null);
	}

	@Subscribe
	public void notificationReceived(TicketAvailableEvent event)
	{
		// Stops first so that, if the new state still polls, navigateToState starts a fresh timer
		// and the interval restarts.
		stopPolling();
		setTicket(event.ticket);
	}

	@Subscribe
	public void reloadTicket(ReloadEvent event)
	{
		// Re-reads the stored ticket; TicketThankYouFragment posts this event after clearing that
		// ticket, which returns the screen to ticket entry.
		setTicket(Ticket.currentTicket(getActivity()));
	}

	@Subscribe
	public void storedDiscount(DiscountStoredEvent event)
	{
		showWelcomeAlert();
	}

	public void reloadTicketDetails(Ticket ticket, TextView errorView)
	{
		// Restarts the 30-second cycle, so the next automatic poll comes a full interval after
		// this manual fetch, also when the fetch fails.
		stopPolling();
		fetchTicketDetails(ticket.print_id, errorView);
		startPolling(30);
		poller.setListener(this);
	}

	private void fetchTicketDetails(String ticketId, TextView errorView)
	{
		// hideLoadingState in either callback branch dismisses this progress, unless the result
		// arrives stale.
		showProgress(R.string.request_vehicle_ticket_details_loading);
		final Customer customer = Customer.currentCustomer(getActivity());
		TicketService.getTicket(getActivity(), customer.getAuthToken(getActivity()), ticketId, ticketCallback(errorView));
	}

	private void hideLoadingState()
	{
		dismissProgress();
		Fragment topFragment = getTopFragment();
		if (topFragment instanceof TicketRequestConfirmedFragment)
		{
			TicketRequestConfirmedFragment confirmedFragment = (TicketRequestConfirmedFragment) topFragment;
			confirmedFragment.hideRefreshIndicator();
		}
	}

	private ApiClient.ApiCallback<Ticket> ticketCallback(final TextView errorView)
	{
		return new ApiClient.ApiCallback<Ticket>()
		{
			@Override public void onSuccess(Ticket result)
			{
				// Stale results are dropped, since the next resume re-applies the stored ticket
				// anyway.
				if (!isStale())
				{
					hideLoadingState();
					setTicket(result);
				}
			}

			@Override public void onFailure(ParcheException exception)
			{
				if (!isStale())
				{
					hideLoadingState();
					clearErrors(errorView);

					// NOT_FOUND and FORBIDDEN share the cannot-use-ticket message; every other
					// status gets the generic network message.
					HttpStatusCodes.Status status = HttpStatusCodes.Status.fromCode(exception.getStatusCode());
					switch (status)
					{
						case NOT_FOUND:
						{
							errors.add(getString(R.string.error_cannot_use_ticket));
							break;
						}
						case FORBIDDEN:
						{
							errors.add(getString(R.string.error_cannot_use_ticket));
							break;
						}
						default:
						{
							errors.add(getString(R.string.error_generic_network));
							break;
						}
					}
					showErrors(errorView);
				}
			}

			private boolean isStale()
			{
				return !resumed || isActivityGone();
			}
		};
	}

	private void fetchCustomerDetails(Customer customer, boolean promptPhoneVerification)
	{
		showProgress(R.string.profile_fetching_details_loading);
		AccountService.getCustomer(getActivity(), customer.id, customer.getAuthToken(getActivity()), customerCallback(promptPhoneVerification));
	}

	private ApiClient.ApiCallback<Customer> customerCallback(final boolean promptPhoneVerification)
	{
		return new ApiClient.ApiCallback<Customer>()
		{
			@Override public void onSuccess(Customer result)
			{
				if (!isStale())
				{
					// Stores the fetched customer first, so later reads of the current customer
					// see the fresh phone_verified value.
					result.setAsCurrentUser(getActivity());
					if (!result.phone_verified && promptPhoneVerification)
					{
						promptPhoneVerification();
					}
					completeRegistration();
				}
			}

			@Override public void onFailure(ParcheException exception)
			{
				if (!isStale())
				{
					if (promptPhoneVerification)
					{
						// On failure, the stored customer's phone_verified value decides the
						// prompt instead.
						if (!Customer.currentCustomer(getActivity()).phone_verified)
						{
							promptPhoneVerification();
						}
					}
					else
					{
						timber.log.Timber.d("ERRORZ: " + exception.getMessage());
					}
					// Completes even on failure, so a failed fetch is not retried on later
					// resumes.
					completeRegistration();
				}
			}

			private boolean isStale()
			{
				// Also stale once the has-viewed flag is set, so a second response after
				// completion does nothing.
				return !resumed || isActivityGone() || (AppPreferences.getInstance(getActivity())
					.getHasViewedRequestVehicle());
			}

			private void completeRegistration()
			{
				Analytics.trackEvent(getActivity(), "User Completed Registration");
				AppPreferences.getInstance(getActivity()).setHasViewedRequestVehicle(true);
				hideLoadingState();
			}
		};
	}
}
