/*
 * Counts calls to maybeShow in private preferences and shows a rate prompt only when the count
 * reaches exactly 3 or 6; choosing no-thanks stores a flag that stops all later prompts. The
 * dialog's three buttons share one click handler: rate opens the store through PlayStoreRater,
 * no-thanks sets the flag, and remind-later does nothing, so the next threshold prompts again.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.raltefen.parchemobile.PlayStoreRater;
import com.raltefen.parchemobile.R;

public class RateDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Must stay ascending, because maybeShow treats the last entry as the maximum and scans from
	 * the end.
	 */
	private static final int[] PROMPT_COUNTS = {
		3, 6,
	};

	public static void maybeShow(FragmentActivity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE);
		if (prefs.getBoolean("noThanks", false))
		{
			return;
		}

		int ticketCount = prefs.getInt("ticketCount", 0) + 1;
		// Past the last threshold the method returns before saving, so the stored count stays at 6
		// and preferences are no longer written.
		if (ticketCount > PROMPT_COUNTS[PROMPT_COUNTS.length - 1]) return;

		// Show the prompt only when the count hits one of the thresholds exactly
		int i = PROMPT_COUNTS.length - 1;
		// Example: a count of 4 fails against 6, then meets 4 >= 3 and stops without showing; a
		// count of 3 passes 6 and matches at index 0.
		while (i >= 0)
		{
			if (ticketCount == PROMPT_COUNTS[i])
			{
				show(activity);
				break;
			}
			else if (ticketCount >= PROMPT_COUNTS[i])
			{
				break;
			}
			--i;
		}

		prefs.edit().putInt("ticketCount", ticketCount).apply();
	}

	public static void show(FragmentActivity activity)
	{
		final RateDialogFragment fragment = new RateDialogFragment();
		fragment.show(activity.getSupportFragmentManager(), null);
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getContext(),
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
				? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
				: AlertDialog.THEME_HOLO_LIGHT)
			.setTitle(R.string.rate_dialog_title)
			.setMessage(R.string.rate_dialog_body)
			.setPositiveButton(R.string.rate_dialog_rate_now, this)
			.setNegativeButton(R.string.rate_dialog_no_thanks, this)
			.setNeutralButton(R.string.rate_dialog_remind_later, this)
			.create();
	}

	@Override public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
			{
				PlayStoreRater.rate(getContext());
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE:
			{
				getContext().getSharedPreferences("rate_dialog", Context.MODE_PRIVATE)
					.edit()
					.putBoolean("noThanks", true)
					.apply();
				break;
			}
			default:
			{
				// No-op
				break;
			}
		}
	}
}
