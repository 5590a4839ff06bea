/*
 * Shows the current ticket's location name with a request button. The host context must implement
 * TicketConfirmAndPayFragment.PayUpListener. A click without a signed-in customer opens the
 * late-login prompt; otherwise the ticket and this view's error TextView go to the host's
 * submitRequest.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.LateLoginPromptActivity;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.Ticket;

public class TicketConfirmFragment extends Fragment implements View.OnClickListener
{
	private Ticket ticket;
	private TicketConfirmAndPayFragment.PayUpListener payUpListener;

	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// Fails at attach time, naming the host class, rather than at the first click.
			payUpListener = (TicketConfirmAndPayFragment.PayUpListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.getClass() + " must implement PayUpListener");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Read once per view creation and expected to be non-null, since its establishment name is
		// set straight away.
		ticket = Ticket.currentTicket(getActivity());

		View view = inflater.inflate(R.layout.fragment_overnight_ticket_confirm, container, false);

		TextView locationNameTextView = (TextView) view.findViewById(R.id.ticket_confirm_location_name);
		locationNameTextView.setText(ticket.establishment_name);

		view.findViewById(R.id.ticket_confirm_request_button).setOnClickListener(this);

		return view;
	}

	@Override public void onClick(View view)
	{
		Customer customer = Customer.currentCustomer(getActivity());
		// With no customer nothing is submitted; the late-login prompt opens and the click has no
		// further effect.
		if (customer == null)
		{
			startActivity(new Intent(getActivity(), LateLoginPromptActivity.class));
		}
		else
		{
			final TextView errorView = (TextView) getView().findViewById(R.id.ticket_confirm_error_textview);
			payUpListener.submitRequest(ticket, null, errorView, null, false);
		}
	}
}
