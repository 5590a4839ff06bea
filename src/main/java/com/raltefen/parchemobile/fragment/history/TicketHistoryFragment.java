/*
 * Shows the ticket history as a vertical list inside a swipe-to-refresh container, with an error
 * view swapped in when loading fails. onCreateView builds a TicketAdapter and passes it the host
 * activity as the selection listener, the saved bundle, and the fragment itself as error and
 * loading listener. The adapter then drives the refresh spinner through onLoading and the error
 * view through onError. Swipe refresh and the retry button both reset the adapter. The host must
 * implement HistoryFragmentListener, which onAttach checks.
 */
package com.raltefen.parchemobile.fragment.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.models.api.Ticket;

/**
 * Displays a list of the user's ticket history.
 *
 */
public class TicketHistoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TicketAdapter.ErrorListener, TicketAdapter.LoadingListener {

    /**
     * Callback to be used when an element in the ticket
     * history list is selected.
     *
     */
    public interface HistoryFragmentListener {

        void onTicketSelected(Ticket ticket);

    }

    @Bind(R.id.tickets_list_container)
    SwipeRefreshLayout mMainRefreshContainer;

    @Bind(R.id.error_view)
    View mErrorView;

    @Bind(R.id.tickets_list)
    RecyclerView mTicketsList;

    /**
     * Created in onCreateView and set to null in onDestroyView, so it is non-null only while the
     * view exists.
     */
    private TicketAdapter mTicketAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects an unsuitable host as soon as it attaches, before onCreateView casts
        // getActivity() to this interface.
        if (!(context instanceof HistoryFragmentListener)) {
            throw new RuntimeException(
                    context.toString() + " must implement HistoryFragmentListener");
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.ticket_history_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // layoutResId is assigned before the base call, and the bound fields and rootView are read
        // only after that call returns.
        layoutResId = R.layout.fragment_ticket_history;
        super.onCreateView(inflater, container, savedInstanceState);

        mMainRefreshContainer.setOnRefreshListener(this);

        // Initialize the tickets list
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mTicketsList.setLayoutManager(layoutManager);
        // The saved bundle goes to the adapter so it can pick up what saveState wrote into it in
        // onSaveInstanceState.
        mTicketsList.setAdapter(mTicketAdapter = new TicketAdapter((HistoryFragmentListener) getActivity(), false,
                savedInstanceState, getActivity(), this, this));

        // Handle retry buttons
        rootView.findViewById(R.id.try_again).setOnClickListener(this);

        // Starts with the list visible and the error view hidden, whatever state the views were
        // in.
        showContent();
        return rootView;
    }

    // Releases the adapter before the base class tears down
    @Override
    public void onDestroyView() {
        mTicketAdapter.unregister();
        // With the field null, onSaveInstanceState skips saving adapter state once the view is
        // gone.
        mTicketAdapter = null;
        super.onDestroyView();
    }

    private void showContent() {
        mErrorView.setVisibility(View.INVISIBLE);
        mMainRefreshContainer.setVisibility(View.VISIBLE);
    }

    private void showError() {
        // Stops the spinner before hiding the container, so it does not stay active behind the
        // error view.
        mMainRefreshContainer.setRefreshing(false);
        mMainRefreshContainer.setVisibility(View.INVISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable error) {
        showError();
    }

    @Override
    public void onLoading(boolean loading) {
        // The adapter reports both the start and the end of loading here, so the spinner follows
        // its state.
        mMainRefreshContainer.setRefreshing(loading);
    }

    @Override
    public void onRefresh() {
        mTicketAdapter.reset();
    }

    @Override
    public void onClick(View v) {
        // Retry brings the list back first; if the reload fails again, onError hides it again.
        showContent();
        onRefresh();
    }

    // Lets the adapter store its state in the bundle, while the view (and so the adapter) exists
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTicketAdapter != null) mTicketAdapter.saveState(outState);
    }
}
