/*
 * Drawer fragment that shows the menu from MenuAdapter in a RecyclerView and reports picked items
 * to the host activity, which must implement NavigationDrawerListener. The host calls setUp after
 * creation to hand over the DrawerLayout and Toolbar, and setUp wires an ActionBarDrawerToggle;
 * until then closing the drawer is skipped. The selection is held as a position but saved across
 * recreation as the item's title resource. A fresh launch selects and reports item 0, or 1 for a
 * goparche-category intent, while a restore only re-highlights. Profile update events from the app
 * bus refresh the items while the fragment is started.
 */
package com.raltefen.parchemobile.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.adapters.MenuAdapter;
import com.raltefen.parchemobile.models.ui.DrawerMenuItem;
import com.raltefen.parchemobile.ticket.ProfileUpdatedEvent;
import com.squareup.otto.Subscribe;

public class NavigationDrawerFragment extends BaseFragment implements MenuAdapter.OnMenuItemClickListener {

    @Bind(R.id.navigation_recycler_view)
    RecyclerView mDrawerView;

    /**
     * Host activity, set in onAttach and cleared in onDetach; item clicks after detach are not
     * reported.
     */
    private NavigationDrawerListener listener;
    /**
     * Created by setUp and null until then, so onConfigurationChanged needs setUp to have run.
     */
    private ActionBarDrawerToggle drawerToggle;
    private MenuAdapter menuAdapter;

    /**
     * Null until setUp. drawerContainer is the view found by the fragment ID passed to setUp, and
     * it is what closeDrawer closes.
     */
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    /**
     * Adapter position of the highlighted item, not the item identifier used by selectMenuItem and
     * by the saved state.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate and before onCreateView, as BaseFragment requires.
        layoutResId = R.layout.fragment_navigation_drawer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and binds mDrawerView, which has to happen before the RecyclerView
        // is configured below.
        super.onCreateView(inflater, container, savedInstanceState);

        // Initiate the recycler view
        mDrawerView.setHasFixedSize(true);

        // Use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mDrawerView.setLayoutManager(layoutManager);

        // Specify adapter
        menuAdapter = MenuAdapter.create(this, getActivity());
        // The adapter must already exist here, because restoreSelectedPosition maps a saved item
        // to a position through it.
        restoreSelectedPosition(savedInstanceState);
        mDrawerView.setAdapter(menuAdapter);
        // A fresh start goes through onMenuItemClicked so the host is told which item to show. On
        // recreation only the adapter's highlight is set and the listener is not called.
        if (savedInstanceState == null) {
            onMenuItemClicked(selectedPosition);
        } else {
            menuAdapter.setSelectedPosition(selectedPosition);
        }
        return mDrawerView;
    }

    private void restoreSelectedPosition(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Select the second item when launched with the goparche category, else the first
            boolean isEventIntent = getActivity().getIntent()
                    .hasCategory("com.raltefen.parchemobile.goparche");
            // For example, an intent with the category com.raltefen.parchemobile.goparche gives
            // position 1, and any other launch gives position 0.
            selectedPosition = isEventIntent ? 1 : 0;
        } else {
            // The bundle holds the item's title resource, not a position. -1 means nothing was
            // saved, and selectedPosition is then left as it was.
            int recentlySelectedItem = savedInstanceState.getInt(
                    "com.raltefen.parchemobile.fragment.NavigationDrawerFragment.selected_item", -1);
            if (recentlySelectedItem >= 0) {
                // A saved item that is no longer in the menu gives a negative position, which
                // falls back to the first item.
                selectedPosition = menuAdapter.positionOfItem(recentlySelectedItem);
                if (selectedPosition < 0)
                    selectedPosition = 0;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // super runs first so BaseFragment still looks up a title callback; a host without
        // NavigationDrawerListener fails at once.
        if (context instanceof NavigationDrawerListener) {
            listener = (NavigationDrawerListener) context;
        } else {
            throw new RuntimeException("Activity must implement NavigationDrawerListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the title resource of the selected item rather than its position, so
        // restoreSelectedPosition can find the same item even if positions shift.
        DrawerMenuItem item = menuAdapter.getItem(selectedPosition);
        outState.putInt("com.raltefen.parchemobile.fragment.NavigationDrawerFragment.selected_item",
                item.getTitleRes());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's indicator in step with the new configuration; the toggle exists only
        // after setUp.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The items are refreshed and the fragment is registered for bus events here. onStop()
        // unregisters before its super call, so profile events arrive only between the two.
        menuAdapter.refreshItems();
        ParcheApplication.register(this);
    }

    @Override
    public void onStop() {
        ParcheApplication.unregister(this);
        super.onStop();
    }

    /**
     * Sets up the drawer menu with this layout View.
     *
     * @param fragmentId   The Fragment ID.
     * @param drawerLayout The DrawerLayout container.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Looks the container up among the host activity's views, so the fragment must already be
        // attached.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        setupDrawerToggle(toolbar);
    }

    private void setupDrawerToggle(Toolbar toolbar) {
        // The host must be a MainDrawerActivity for this cast to succeed.
        MainDrawerActivity drawerActivity = (MainDrawerActivity) getActivity();
        drawerToggle = new ActionBarDrawerToggle(drawerActivity, drawerLayout, toolbar,
                R.string.accessibility_drawer_open, R.string.accessibility_drawer_close);

        // Posting defers drawerToggle.syncState() until drawerLayout's queue runs it, after setUp has
        // returned.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // The toggle becomes the drawer's listener, so its indicator follows the drawer opening
        // and closing.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setHomeAsUpIndicator((Drawable) null);
    }

    private void closeDrawer() {
        // Before setUp there is no drawer, so a click is handled without closing anything.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    public void refreshHeader() {
        menuAdapter.refreshHeader();
    }

    @Override
    public void onMenuItemClicked(int position) {
        // Highlights first, then closes the drawer, then reports; the listener gets the item at
        // the same position.
        setSelectedPosition(position);
        closeDrawer();
        if (listener != null) {
            DrawerMenuItem item = menuAdapter.getItem(position);
            listener.onDrawerItemSelected(item);
        }
    }

    public void selectMenuItem(int menuItem) {
        // Takes a menu item identifier and converts it to a position through the adapter. Only the
        // highlight moves; the listener is not called.
        setSelectedPosition(menuAdapter.positionOfItem(menuItem));
    }

    /**
     * This adjusts the highlight of the selected menu item.
     *
     * @param position The selected position.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Before onCreateView the adapter is null and only the field is set; on a fresh
        // onCreateView, restoreSelectedPosition then replaces that value.
        if (menuAdapter != null) {
            menuAdapter.setSelectedPosition(position);
        }
    }

    @Subscribe
    public void onProfileChanged(ProfileUpdatedEvent event) {
        // Reloads the adapter's items after a profile update, the same refresh that onStart does.
        menuAdapter.refreshItems();
    }

    /**
     * Called after a menu item is selected.
     */
    public interface NavigationDrawerListener {

        /**
         * Receives the DrawerMenuItem at the clicked position, including the automatic first
         * selection on a fresh start.
         */
        void onDrawerItemSelected(DrawerMenuItem item);
    }
}
