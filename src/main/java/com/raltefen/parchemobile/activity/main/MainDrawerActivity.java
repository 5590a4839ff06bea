/*
 * Runs the main screen: a toolbar, a navigation drawer and one content fragment in R.id.container
 * that the drawer swaps. Drawer choices arrive in onDrawerItemSelected, which keeps the first
 * content fragment hidden underneath and at most one selection on the back stack. Each back stack
 * change calls syncDrawerSelection, so the drawer highlight follows the fragment on screen. Otto
 * events, the history and locations fragments and the ride notification end up as drawer clicks or
 * activity launches. pendingArguments carries a bundle from onValetRequested into the next
 * createFragment call and is cleared right after.
 */
package com.raltefen.parchemobile.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.BaseParcheActivity;
import com.raltefen.parchemobile.activity.FragmentStateSaver;
import com.raltefen.parchemobile.activity.loginreg.LoginActivity;
import com.raltefen.parchemobile.api.AccountService;
import com.raltefen.parchemobile.fragment.NavigationDrawerFragment;
import com.raltefen.parchemobile.fragment.TitleCallback;
import com.raltefen.parchemobile.fragment.history.TicketHistoryFragment;
import com.raltefen.parchemobile.fragment.locations.LocationsFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.PushRegistrar;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.ui.DrawerMenuItem;
import com.raltefen.parchemobile.ticket.DrawerItemEvent;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * Hosts the drawer's content fragment in R.id.container. Each fragment's tag is its drawer title
 * resource as decimal text, which syncDrawerSelection parses back to reselect the menu item.
 */
public class MainDrawerActivity extends BaseParcheActivity implements
        FragmentManager.OnBackStackChangedListener,
        NavigationDrawerFragment.NavigationDrawerListener,
        TitleCallback,
        TicketHistoryFragment.HistoryFragmentListener,
        LocationsFragment.LocationsFragmentListener {

    /**
     * Bound by ButterKnife.bind in onCreate and null before that, which setTitle guards against.
     */
    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Bundle for the next fragment createFragment builds; onValetRequested sets and clears it
     * around a single drawer click, and it is null otherwise.
     */
    private Bundle pendingArguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        // Must follow setContentView, since binding looks up R.id.toolbar in the inflated layout.
        ButterKnife.bind(this);

        // Setup Toolbar
        setSupportActionBar(mToolbar);

        // Setup drawer
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The drawer fragment is declared in the layout, so it is found by id here rather than
        // created.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);

        // Keep track of history changes
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Only on a fresh start, not when the activity is recreated with saved state, so a
        // rotation does not show the alert again.
        if (savedInstanceState == null && this.getIntent().hasCategory("com.raltefen.parchemobile.goparche")) {
            showWelcomeAlert();
        }
    }

    @Override
    public void onRideNotification() {
        openRideDrawerItem();
    }

    private void openRideDrawerItem() {
        // Acts as a tap on drawer position 1.
        navigationDrawerFragment.onMenuItemClicked(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the header is refreshed each time the activity returns to the
        // foreground.
        navigationDrawerFragment.refreshHeader();
        // Paired with unregister in onPause, so the @Subscribe handlers in this class get events
        // only while the activity is resumed.
        ParcheApplication.register(this);
        PushRegistrar.register(this);
        // Runs on every resume but calls AccountService only when no card is stored.
        ensureCustomerSynced();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ParcheApplication.unregister(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the fragment manager's state into outState before super runs; the key must match
        // the one onRestoreInstanceState reads.
        FragmentStateSaver fragmentStateSaver = new FragmentStateSaver(getSupportFragmentManager(), 2);
        fragmentStateSaver.saveState(outState, "com.raltefen.parchemobile.hidden_fragments_state");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the state that onSaveInstanceState stored under the same key and applies it to the
        // fragment manager.
        FragmentStateSaver fragmentStateSaver = new FragmentStateSaver(savedInstanceState, "com.raltefen.parchemobile.hidden_fragments_state");
        fragmentStateSaver.restoreState(getSupportFragmentManager());
    }

    @Override
    public void onDrawerItemSelected(DrawerMenuItem drawerItem) {
        // The fragment manager throws IllegalStateException for transactions after the activity
        // state is saved; it is swallowed, so such a selection is simply dropped.
        try {
            FragmentManager fm = getSupportFragmentManager();

            // Clear backstack
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Look up the current fragment
            Fragment current = fm.findFragmentById(R.id.container);
            // Trace: with fragment A as base and B shown, choosing C first pops B so A is current
            // again, then adds C over a hidden A; the back stack never holds more than one entry,
            // and back returns to A.
            boolean currentWasNull = (current == null);
            // Choosing the item whose class is already in the container after the pop does
            // nothing, so that fragment is not recreated.
            if (currentWasNull || current.getClass() != drawerItem.getTargetClass()) {
                // Put the new fragment into the container
                FragmentTransaction transaction = fm.beginTransaction().add(R.id.container, createFragment(drawerItem), Integer.toString(drawerItem.getTitleRes()));

                // The first fragment gets no back stack entry and is not hidden, so with only it
                // shown, back falls through to the default behavior.
                if (!currentWasNull) {
                    // The previous fragment is hidden, not removed, so it keeps its views and
                    // state and reappears when the entry is popped.
                    transaction
                            .hide(current)
                            .addToBackStack(null);
                }

                transaction.commit();
            }
        } catch (IllegalStateException e) {
            // Do nothing
        }
    }

    /**
     * Instantiates the item's target class by reflection, so every drawer target needs a public
     * no-argument constructor; on failure it logs and returns null.
     */
    private Fragment createFragment(DrawerMenuItem drawerItem) {
        Fragment fragment = null;
        Class<?> clazz = drawerItem.getTargetClass();
        try {
            fragment = (Fragment) clazz.newInstance();

            // Add in pendingArguments if anything was passed in
            if (pendingArguments != null) {
                // pendingArguments is set only by onValetRequested and is null for ordinary drawer
                // taps.
                fragment.setArguments(pendingArguments);
            }
        } catch (InstantiationException e) {
            Timber.e(e, "Failed to instantiate '%s'!", clazz.getSimpleName());
        } catch (IllegalAccessException e) {
            Timber.e(e, "Illegal access to '%s'!", clazz.getSimpleName());
        }
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the content fragment's child back stack; only when that pops nothing
        // does the activity pop its own stack or finish.
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        boolean handled = false;
        if (contentFragment != null) {
            // Let the content fragment's manager handle it
            handled = contentFragment.getChildFragmentManager().popBackStackImmediate();
        }

        if (!handled) {
            // Use default behavior
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        syncDrawerSelection();
    }

    /**
     * Parses the container fragment's tag back into the title resource it was added with and
     * selects that drawer item; a missing or non-numeric tag leaves the selection alone.
     */
    private void syncDrawerSelection() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        if (frag != null) {
            String tag = frag.getTag();
            if (tag != null) {
                try {
                    int titleRes = Integer.parseInt(tag);
                    navigationDrawerFragment.selectMenuItem(titleRes);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Lists cards only when preferences say no card is stored and a current customer exists; the
     * null argument means no callback is passed.
     */
    private void ensureCustomerSynced() {
        // Fetch list of credit cards, if we don't have one saved
        AppPreferences preferences = AppPreferences.getInstance(this);
        if (!preferences.getHasStoredCard()) {
            Customer customer = Customer.currentCustomer(this);
            if (customer != null) {
                AccountService.listCards(this, customer, null);
            }
        }
    }

    @Override
    public void onValetRequested(EstablishmentPage.Establishment establishment) {
        // The establishment is passed only when no ticket is current; otherwise the ride item
        // opens without arguments.
        if (Ticket.currentTicket(this) == null) {
            // Set valet as a parameter
            pendingArguments = new Bundle(1);
            pendingArguments.putSerializable("VALET", establishment);
        }

        // Cleared right after opening the ride item so the bundle is not attached to fragments
        // created by later drawer selections.
        onRideNotification();
        pendingArguments = null;
    }

    @Override
    public void onLoginRequested() {
        // With no stored user the login screen opens with request code 0 and its result comes back
        // through onActivityResult; a stored user goes straight to the ride item.
        if (AppPreferences.getInstance(this).getCurrentUser() == null) {
            startActivityForResult(new Intent(this, LoginActivity.class), 0);
        } else {
            openRideDrawerItem();
        }
    }

    @Subscribe
    public void onTicketEventAvailable(TicketAvailableEvent event) {
        handleTicketEvent(event);
    }

    @Subscribe
    public void goDirectlyToDrawerItem(DrawerItemEvent event) {
        // The event carries a drawer position, handled as if the user had tapped it.
        navigationDrawerFragment.onMenuItemClicked(event.position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("MainDrawerActivity", "Code: " + requestCode);
        // Every result, including the login screen's, is forwarded to PushRegistrar.
        PushRegistrar.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onTicketSelected(Ticket ticket) {
        // Marked current before the launch; the intent itself carries no ticket data.
        ticket.setAsCurrentTicket(this);

        Intent intent = new Intent(this, ConfirmAndPayActivity.class);
        // SINGLE_TOP reuses a ConfirmAndPayActivity already on top of the task instead of stacking
        // a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
