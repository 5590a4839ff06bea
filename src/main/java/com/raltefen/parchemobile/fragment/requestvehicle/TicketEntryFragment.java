/*
 * Shows a ticket-number entry screen whose scrolling list starts with an entry header view and
 * continues with the user's ticket history. A ticket id can arrive by typing and pressing
 * continue, by the scan activity's result, by an Otto BarcodeScannedEvent, or preset through
 * setTicketId, setLocationCode or a valet passed in the "VALET" argument. Typed and scanned ids go
 * to TicketPriceUpdater.refreshPrice along with this fragment and the error text view. When a
 * valet is given, its price and opening-hour rows are inserted into the root layout and its name
 * becomes the title. Errors held in the inherited errors list are shown on resume and through
 * setErrors.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.activity.main.TicketScanActivity;
import com.raltefen.parchemobile.fragment.history.TicketAdapter;
import com.raltefen.parchemobile.fragment.history.TicketHistoryFragment;
import com.raltefen.parchemobile.helpers.ItemViewHolder;
import com.raltefen.parchemobile.helpers.TicketPriceUpdater;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.ticket.BarcodeScannedEvent;
import com.raltefen.parchemobile.views.buttons.BrandedButtonWithIconLeft;
import com.raltefen.parchemobile.views.compoundedittexts.StandardCompoundEditText;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Acts as its own TextWatcher on the entry field so it can toggle the continue button.
 */
public class TicketEntryFragment extends BaseFragment implements TextWatcher {

    @Bind(R.id.fragment_ticket_entry_scan_button)
    BrandedButtonWithIconLeft mScanButton;

    @Bind(R.id.fragment_ticket_entry_number_edittext)
    StandardCompoundEditText mTicketEntryCompound;

    @Bind(R.id.fragment_ticket_entry_continue_button)
    Button mContinueButton;

    @Bind(R.id.fragment_ticket_entry_error_textview)
    TextView mErrorTextView;

    @Bind(R.id.tickets_list) RecyclerView mTicketsList;
    /**
     * Section headers for the valet prices and hours; both are hidden when no valet is given.
     */
    @Bind(R.id.pricing_header) View mPricingHeader;
    @Bind(R.id.hop_header) View mHoPHeader;
    /**
     * Holds the valet detail rows; addValetRows inserts rows into it by child index.
     */
    @Bind(R.id.fragment_ticket_entry_root) LinearLayout mLinearLayout;

    /**
     * Pre-inflated header view shown as item 0 of the tickets list.
     */
    private View ticketGroupView;
    /**
     * Valet read from the "VALET" argument; null means no valet rows and no preset id.
     */
    private EstablishmentPage.Establishment valetDetails;
    //Ticket id put into the entry field on resume; for a valet it is its sequence followed by its city code
    private String ticketId;
    /**
     * Wraps the history TicketAdapter; it is created with each view and dropped in onDestroyView.
     */
    private TicketListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // The argument must hold an EstablishmentPage.Establishment; a missing key leaves
            // valetDetails null.
            valetDetails = (EstablishmentPage.Establishment) args.get("VALET");
        }

        // layoutResId is inherited and is set here so that it is in place before the view is
        // created.
        layoutResId = R.layout.fragment_ticket_entry;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // TicketListAdapter casts the activity to HistoryFragmentListener, so a host without it is
        // rejected at attach time.
        if(!(context instanceof TicketHistoryFragment.HistoryFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement HistoryFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first: rootView and the bound fields used below are read only after this call.
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mTicketsList.setLayoutManager(layoutManager);
        // savedInstanceState is handed to the inner TicketAdapter so that it can restore its
        // state.
        listAdapter = new TicketListAdapter(savedInstanceState);
        mTicketsList.setAdapter(listAdapter);
        // Binding the group view clears the list field, so it is restored afterwards
        RecyclerView ticketsList = mTicketsList;

        // Inflated with the list as parent for its layout params but not attached; the adapter
        // shows it at position 0.
        ticketGroupView = inflater.inflate(R.layout.ticket_entry_group, mTicketsList, false);
        ButterKnife.bind(this, ticketGroupView);
        mTicketsList = ticketsList;

        // Runs after the second bind, so it works with the fields as they stand after that bind.
        addValetRows(inflater);
        mTicketEntryCompound.setHint(R.string.request_vehicle_ticket_number_hint);
        mTicketEntryCompound.addTextChangedListener(this);
        // Ticket codes are typed in capitals with no suggestions.
        mTicketEntryCompound.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mScanButton.setIcon(R.drawable.icon_qr_code);
        mScanButton.setText(R.string.request_vehicle_scan_button_text);

        // Stays hidden until afterTextChanged sees non-blank input.
        mContinueButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the inner adapter before the reference is dropped; onSaveInstanceState
        // checks for the null left here.
        listAdapter.ticketAdapter.unregister();
        listAdapter = null;
        super.onDestroyView();
    }

    private void addValetRows(LayoutInflater inflater){
        // Without a valet, both section headers are hidden and no ticket id is preset.
        if (valetDetails == null) {
            mPricingHeader.setVisibility(View.GONE);
            mHoPHeader.setVisibility(View.GONE);
        } else {
            // index tracks insert positions in mLinearLayout, starting at child 0. For example,
            // two prices insert rows at 1 and 2, the hours section's first child is then at 3, and
            // hours rows go to 4 and 5.
            int index = 0;

            if (valetDetails.prices != null && valetDetails.prices.length > 0) {
                for (EstablishmentPage.ServicePrice servicePrice : valetDetails.prices) {
                    index++;
                    // A price without a description gets a single centered row; otherwise it gets
                    // a label and value row.
                    if (TextUtils.isEmpty(servicePrice.description)) {
                        addCenterRow(index, servicePrice.price, inflater);
                    } else {
                        addLocationRow(index, servicePrice.description, servicePrice.price, inflater);                    }
                }
            } else {
                // With no prices, the child at position 0, the first view of the price section, is
                // hidden.
                mLinearLayout.getChildAt(index).setVisibility(View.GONE);
            }

            // Steps past the last price row (or the hidden child) to the first child of the hours
            // section.
            index++;
            if (valetDetails.opening_hours != null && valetDetails.opening_hours.length > 0) {
                for (EstablishmentPage.OpeningHours openingHours : valetDetails.opening_hours) {
                    // Each hours row is inserted right after the previous one.
                    index++;
                    addLocationRow(index, openingHours.day, getString(R.string.valet_details_hours_of_operation_format, openingHours.start, openingHours.end), inflater);
                }
            } else {
                // With no hours, the first child of the hours section is hidden instead.
                mLinearLayout.getChildAt(index).setVisibility(View.GONE);
            }

            this.ticketId = valetDetails.sequence + valetDetails.city_code;
        }
    }

    /**
     * Inflates a two-column row in which child 0 gets the label and child 1 the value; inserting
     * at index shifts later children down by one.
     */
    private void addLocationRow(int index, String labelText, String valueText, LayoutInflater inflater) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.location_info_row, mLinearLayout, false);

        ((TextView) row.getChildAt(0)).setText(labelText);
        ((TextView) row.getChildAt(1)).setText(valueText);
        mLinearLayout.addView(row, index);
    }

    private void addCenterRow(int index, String text, LayoutInflater inflater) {
        // A single TextView row, used for a price that has no description.
        TextView row = (TextView) inflater.inflate(R.layout.location_center_info_row, mLinearLayout, false);
        row.setText(text);
        mLinearLayout.addView(row, index);
    }

    @Override
    protected CharSequence getTitle() {
        // A valet's establishment name replaces the default title.
        return valetDetails != null ? valetDetails.establishment_name : getString(R.string.request_vehicle_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the text fires afterTextChanged, which shows the continue button when the id is
        // not blank.
        if (this.ticketId != null) {
            mTicketEntryCompound.setText(this.ticketId);
        }

        // Errors still held from before are shown again; otherwise the error text is cleared.
        if (errors.size() > 0) {
            showErrors(mErrorTextView);
        } else {
            mErrorTextView.setText(null);
        }
    }

    /**
     * Retrieves the scanned ticket from the scanner activity
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4545 matches the request code used in scanTapped; any other result only reaches super.
        if(requestCode == 4545
                && resultCode == Activity.RESULT_OK){
            String scannedTicketId = data.getStringExtra("scanned_ticket_id");
            if(scannedTicketId != null){
                // Goes through the same handler as a broadcast scan event.
                ticketScanned(new BarcodeScannedEvent(scannedTicketId));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState passed to TicketListAdapter in onCreateView; there is
        // no adapter while the view is destroyed.
        if (listAdapter != null) listAdapter.ticketAdapter.saveState(outState);
    }

    /**
     * Sets the ticket id that is put into the entry field on resume
     *
     * @param input the ticket id
     */
    public void setTicketId(String input){
        ticketId = input;
    }

    /**
     * Sets a location code that is put into the entry field on resume, like setTicketId; null
     * does nothing
     */
    public void setLocationCode(String code){
        if (code != null) {
            ticketId = code;
        }
    }

    /**
     * Replaces the shown errors with the given ones
     */
    public void setErrors(List<String> errors) {
        clearErrors(mErrorTextView);
        this.errors.addAll(errors);
        showErrors(mErrorTextView);
    }

    @OnClick(R.id.fragment_ticket_entry_scan_button)
    public void scanTapped() {
        // Clears errors and any preset id, so a stale id is not put back into the field when
        // onResume runs after the scanner returns.
        clearErrors(mErrorTextView);
        ticketId = null;
        startActivityForResult(new Intent(getActivity(), TicketScanActivity.class), 4545);
    }

    @OnClick(R.id.fragment_ticket_entry_continue_button)
    public void enterTapped() {
        hideKeyboard();
        // Trimmed entry text; the call below passes "Manual" where scans pass "Scanned".
        final String ticketId = mTicketEntryCompound.getTrimmedText();
        if (ticketId != null) {
            TicketPriceUpdater.refreshPrice(this, ticketId, mErrorTextView, "Manual");
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed text, so whitespace-only input counts as empty; for example "  " hides the
        // button and clears errors.
        if (mTicketEntryCompound.getTrimmedText().length() > 0) {
            mContinueButton.setVisibility(View.VISIBLE);
        } else {
            clearErrors(mErrorTextView);
            mContinueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the id of a scanned ticket and submits it
     *
     * @param scanned the scanned event that was broadcast
     */
    @Subscribe
    public void ticketScanned(BarcodeScannedEvent scanned) {
        if (scanned.ticketId != null) {
            // onActivityResult runs before onResume, so the id stored here is the one onResume
            // then puts into the entry field.
            setTicketId(scanned.ticketId);
            TicketPriceUpdater.refreshPrice(this, scanned.ticketId, mErrorTextView, "Scanned");
        }
    }

    /**
     * Puts the entry group view in front of TicketAdapter's items: outer position 0 is the header,
     * and outer position p > 0 is inner position p - 1.
     */
    private class TicketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final TicketAdapter ticketAdapter;

        private TicketListAdapter(Bundle savedInstanceState) {
            // The inner adapter gets the host as HistoryFragmentListener (checked in onAttach)
            // together with the saved state.
            ticketAdapter = new TicketAdapter((TicketHistoryFragment.HistoryFragmentListener) getActivity(), true, savedInstanceState,
                    getActivity(), null, null);
            // Relays the inner adapter's change events shifted by one for the header; for example,
            // an insert at inner 0 becomes an insert at outer 1.
            ticketAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    TicketListAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    TicketListAdapter.this.notifyItemRangeChanged(positionStart + 1, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    TicketListAdapter.this.notifyItemRangeInserted(positionStart + 1, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    TicketListAdapter.this.notifyItemRangeRemoved(positionStart + 1, itemCount);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The +1 is the header, so an empty history still yields one item.
            return ticketAdapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The header uses type 0, and inner type t becomes t + 99; for example, inner type 1
            // becomes 100, and onCreateViewHolder subtracts 99 to get it back.
            return position == 0 ? 0 : ticketAdapter.getItemViewType(position - 1) + 99;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // Returns the single pre-inflated view whenever a type-0 holder is created.
                return new ItemViewHolder(ticketGroupView);
            } else {
                return ticketAdapter.onCreateViewHolder(parent, viewType - 99);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header needs no binding; every other position maps back by one.
            if (position != 0) {
                ticketAdapter.onBindViewHolder(holder, position - 1);
            }
        }

    }

}
