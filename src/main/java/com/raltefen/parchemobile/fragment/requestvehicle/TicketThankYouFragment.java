/*
 * Records a thank-you page view, including whether the in-transit notification arrived, then gives
 * the rate prompt its chance through RateDialogFragment.maybeShow. When stopped, it clears the
 * stored ticket and posts a ReloadEvent, which RequestVehicleFragment, while subscribed, answers
 * by returning to ticket entry.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.os.Bundle;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.ticket.ReloadEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketThankYouFragment extends BaseFragment
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layoutResId = R.layout.fragment_ticket_thank_you;

		// Skipped on recreation from saved state, so a rotation neither repeats the analytics
		// event nor advances the rate prompt count.
		if (savedInstanceState == null)
		{
			JSONObject properties = new JSONObject();

			boolean didReceiveInTransit = AppPreferences.getInstance(getActivity()).getDidReceiveInTransitNotification();
			try
			{
				properties.put("Received Notification", didReceiveInTransit);
			}
			catch (JSONException ex)
			{
				timber.log.Timber.d("Error adding if in transit received: " + ex.getMessage());
			}

			Analytics.trackEvent(getActivity(), "User Views Thank You Page", properties);

			RateDialogFragment.maybeShow(getActivity());
		}
	}

	@Override protected CharSequence getTitle()
	{
		return getString(R.string.request_vehicle_thank_you_title);
	}

	@Override public void onStop()
	{
		super.onStop();
		AppPreferences.getInstance(getActivity()).setCurrentTicket(null);
		ParcheApplication.post(new ReloadEvent());
	}
}
