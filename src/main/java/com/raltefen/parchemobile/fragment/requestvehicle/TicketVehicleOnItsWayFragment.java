package com.raltefen.parchemobile.fragment.requestvehicle;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.Analytics;
import com.raltefen.parchemobile.helpers.formatters.DurationFormatter;
import com.raltefen.parchemobile.models.api.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketVehicleOnItsWayFragment extends BaseFragment
{
	@Bind(R.id.on_its_way_time_remaining_textview) TextView mTimeRemainingTextView;
	@Bind(R.id.on_its_way_timer_in_progress_view) View      mTimerInProgressView;
	@Bind(R.id.on_its_way_timer_expired_view) View          mTimerExpiredView;

	private Ticket ticket;
	private Handler handler;
	/**
	 * Reposts itself every second until stopTimer removes it. The repost comes before tick, so a
	 * stopTimer inside tick removes it; the first update is still immediate.
	 */
	private Runnable timerTask = new Runnable()
	{
		@Override public void run()
		{
			handler.postDelayed(this, 1000L);
			tick();
		}
	};

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layoutResId = R.layout.fragment_ticket_vehicle_on_its_way;

		// Tracked only on first creation, so recreating from saved state does not log a second
		// view.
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

			Analytics.trackEvent(getActivity(), "User Views Countdown Timer", properties);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		ticket = Ticket.currentTicket(getActivity());
		return rootView;
	}

	@Override protected CharSequence getTitle()
	{
		return getString(R.string.request_vehicle_on_its_way_title);
	}

	@Override public void onResume()
	{
		super.onResume();
		updateCountdown();
	}

	@Override public void onPause()
	{
		// Stops the timer before super so no tick is left queued on the handler.
		stopTimer();
		super.onPause();
	}

	/**
	 * Switches between the in-progress and expired panels and starts or stops the countdown. With
	 * a null ticket both panels stay as laid out and no timer runs.
	 */
	private void updateCountdown()
	{
		if (ticket != null)
		{
			if (ticket.isInTransitWaitExpired())
			{
				stopTimer();
				mTimerInProgressView.setVisibility(View.GONE);
				mTimerExpiredView.setVisibility(View.VISIBLE);
			}
			else
			{
				startTimer();
				mTimerInProgressView.setVisibility(View.VISIBLE);
				mTimerExpiredView.setVisibility(View.GONE);
			}
		}
	}

	private void startTimer()
	{
		// One lazily created handler is reused so that removeCallbacks in stopTimer targets the
		// same queue the task was posted to.
		if (handler == null)
		{
			handler = new Handler();
		}
		handler.post(timerTask);
	}

	private void stopTimer()
	{
		if (handler != null)
		{
			handler.removeCallbacks(timerTask);
		}
	}

	/**
	 * Assumes a non-null ticket; it only runs through startTimer, which updateCountdown calls only
	 * when ticket is set.
	 */
	private void tick()
	{
		if (ticket.isInTransitWaitExpired())
		{
			updateCountdown();
		}
		else
		{
			// Integer division drops the sub-second part. For example, 125,400 ms remaining
			// becomes 125 seconds.
			int displayVal = (int) (ticket.getInTransitMillisRemaining() / 1000L);
			mTimeRemainingTextView.setText(DurationFormatter.formatDuration(displayVal));
		}
	}
}
