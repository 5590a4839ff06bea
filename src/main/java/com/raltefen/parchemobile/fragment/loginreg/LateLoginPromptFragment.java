/*
 * Shows the current ticket's establishment name and price and offers login or registration,
 * handing either choice to the host activity. The host must implement LoginPromptListener, which
 * is checked on attach. onCreate picks the layout, onCreateView fills the bound views from
 * Ticket.currentTicket, and the two button methods forward taps to the listener.
 */
package com.raltefen.parchemobile.fragment.loginreg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.models.api.Ticket;

import java.text.NumberFormat;
import java.util.Locale;

public class LateLoginPromptFragment extends BaseFragment {

    @Bind(R.id.late_login_location_name) TextView mLocationName;
    @Bind(R.id.late_login_price) TextView mPrice;
    @Bind(R.id.late_login_price_container) View mPriceContainer;

    /**
     * Set in onAttach to the host activity; both tap handlers check it for null before calling.
     */
    private LoginPromptListener listener;

    public interface LoginPromptListener {

        /**
         * Called when the login button is tapped in this fragment.
         */
        void onLoginSelected();

        /**
         * Called when the register button is tapped in this fragment.
         */
        void onRegistrationSelected();

    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof LoginPromptListener)) {
            throw new RuntimeException("Activity must implement EntryListener.");
        }
        this.listener = (LoginPromptListener) context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutResId = R.layout.fragment_latelogin;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // showTicketDetails must follow super.onCreateView, because it writes to the bound views.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        showTicketDetails();
        return rootView;
    }

    private void showTicketDetails() {
        Ticket currentTicket = Ticket.currentTicket(getAppContext());
        // Overnight tickets hide the whole price row; other tickets show total_price as US
        // currency whatever the device locale, so 12.5 becomes $12.50.
        if (currentTicket.is_overnight) {
            mPriceContainer.setVisibility(View.GONE);
        } else {
            String formattedPrice = NumberFormat.getCurrencyInstance(Locale.US).format(currentTicket.total_price);
            mPrice.setText(formattedPrice);
        }
        // The location name is set for overnight and regular tickets alike.
        mLocationName.setText(currentTicket.establishment_name);
    }

    @OnClick(R.id.entry_login_button) public void showLogin() {
        if (this.listener != null) this.listener.onLoginSelected();
    }

    @OnClick(R.id.entry_register_button) public void showRegistration() {
        if (this.listener != null) this.listener.onRegistrationSelected();
    }

}
