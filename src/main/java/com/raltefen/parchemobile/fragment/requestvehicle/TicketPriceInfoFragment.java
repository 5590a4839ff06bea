/*
 * Shows a price breakdown for the current ticket: gratuity, service charge, valet charge, discount
 * and total. The values are read from Ticket.currentTicket each time the fragment resumes, so
 * coming back to it shows the latest stored ticket. A tap on the root view or on the close button
 * pops the fragment off the back stack. When there is no current ticket, the fields keep their
 * layout text and an error is logged.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.formatters.CurrencyFormatter;
import com.raltefen.parchemobile.models.api.Ticket;

public class TicketPriceInfoFragment extends BaseFragment {

    @Bind(R.id.ticket_info_gratuity_price_textview)
    TextView mGratuitiyPriceTextView;

    @Bind(R.id.ticket_info_service_charge_price_textview)
    TextView mServiceChargePriceTextView;

    @Bind(R.id.ticket_info_valet_charge_price_textview)
    TextView mValetChargePriceTextView;

    @Bind(R.id.ticket_info_total_price_textview)
    TextView mTotalChargePriceTextView;

    @Bind(R.id.ticket_info_discount_view)
    View mDiscountView;

    @Bind(R.id.ticket_info_discount_price_textview)
    TextView mDiscountPriceTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutResId = R.layout.fragment_ticket_price_info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A tap anywhere on the background closes the panel, just as the close button does.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInfo();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once at creation.
        showPrices();
    }

    private void showPrices() {
        Ticket ticket = Ticket.currentTicket(getActivity());
        if (ticket != null) {

            // INVISIBLE keeps the row's space, and the amount is still formatted into its text
            // below.
            if (ticket.service_charge <= 0)  {
                mServiceChargePriceTextView.setVisibility(View.INVISIBLE);
            }

            // tip and discount go through parseAndFormat; the other amounts go through
            // formatAmount.
            mGratuitiyPriceTextView.setText(CurrencyFormatter.parseAndFormat(ticket.tip));
            mServiceChargePriceTextView.setText(CurrencyFormatter.formatAmount(ticket.service_charge));
            mValetChargePriceTextView.setText(CurrencyFormatter.formatAmount(ticket.base_price));
            mTotalChargePriceTextView.setText(CurrencyFormatter.formatAmount(ticket.total_price));

            // Only the exact string "0.00" (in any case) counts as no discount. For example,
            // "5.00" shows as a minus sign before the formatted amount, while "0" would still be
            // shown.
            if (ticket.discount == null || ticket.discount.equalsIgnoreCase("0.00")) {
                mDiscountView.setVisibility(View.GONE);
            } else {
                mDiscountView.setVisibility(View.VISIBLE);
                mDiscountPriceTextView.setText("-" + CurrencyFormatter.parseAndFormat(ticket.discount));
            }
        } else {
            ParcheApplication.logError("The ticket should not be null if you're here!");
        }
    }

    @OnClick(R.id.ticket_info_close_button)
    public void closeInfo() {
        // Removes this fragment by popping the top back stack entry.
        getFragmentManager().popBackStack();
    }
}
