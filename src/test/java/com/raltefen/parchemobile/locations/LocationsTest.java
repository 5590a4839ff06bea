/*
 * Tests the locations screen of the main drawer as a guest: the map markers, the list toggle and
 * its distance order, the popup and branch list, toolbar search, and the buttons that open login,
 * Request Vehicle or directions. Each test builds MainDrawerActivity with Robolectric, and open()
 * takes the fragment in the container and reads its map and list. The row helpers read only the
 * list's current child views, so they see laid-out rows, not the whole adapter. Some cases change
 * the server's backend data by reflection or hold its lock; others stop the server to force a
 * failure. The h1200dp qualifier gives a tall screen.
 */
package com.raltefen.parchemobile.locations;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltefen.parchemobile.JobTest;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.loginreg.LoginActivity;
import com.raltefen.parchemobile.activity.main.MainDrawerActivity;
import com.raltefen.parchemobile.fragment.locations.LocationsFragment;
import com.raltefen.parchemobile.fragment.requestvehicle.RequestVehicleFragment;
import com.raltefen.parchemobile.models.api.EstablishmentPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import parche.server.ValetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: the locations map and list, and their search, as a guest. */
@Config(qualifiers = "h1200dp")
public class LocationsTest extends JobTest {
    private MainDrawerActivity activity;
    private View root;
    private GoogleMap map;
    private RecyclerView list;

    /**
     * settle() runs pending work so the first fragment is in the container before its views are
     * read.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        settle();
        Fragment locations = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        root = locations.getView();
        map = ((MapView) root.findViewById(R.id.fragment_locations_map)).getMap();
        list = (RecyclerView) root.findViewById(R.id.fragment_locations_list);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the children currently laid out, so the result is what is on screen, not the full
     * adapter.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_location_title));
        }
        return titles;
    }

    /**
     * On a miss it fails with the visible titles listed, which shows which rows were laid out at
     * the time.
     */
    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.row_location_title).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mapAndListShowEveryValetAndOpenItsPopupAndRequest() {
        open();
        // Five markers mean loading is done. The asserted order is the order the markers were
        // added, which differs from the list's distance order below.
        waitFor(() -> map.getMarkers().size() == 5);
        settle();
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) markers.add(marker.getTitle());
        assertEquals(Arrays.asList("Hotel Ames", "Navy Pier Garage", "Lakeview Grill", "Museum Campus Valet", "Wicker Park Tavern"), markers);
        // The progress dialog must be gone once loading ends.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));

        // The list, nearest first from the default place (no fix here).
        assertTrue(menuItem(R.id.menu_locations_list).isVisible());
        // The same menu button toggles between list and map, so this click and the two below end
        // on the list.
        activity.findViewById(R.id.menu_locations_list).performClick();
        settle();
        assertTrue(shown(R.id.fragment_locations_list));
        assertFalse(shown(R.id.fragment_locations_map_container));
        // Distances print with one decimal and a miles unit.
        assertEquals(Arrays.asList("Hotel Ames", "Navy Pier Garage", "Museum Campus Valet", "Wicker Park Tavern", "Lakeview Grill"), titles());
        assertEquals("0.2 miles", text(row("Hotel Ames"), R.id.row_location_distance));
        activity.findViewById(R.id.menu_locations_list).performClick();
        assertTrue(shown(R.id.fragment_locations_map_container));
        assertFalse(shown(R.id.fragment_locations_list));
        activity.findViewById(R.id.menu_locations_list).performClick();
        settle();

        // A row's logo selects it on the map and shows its popup.
        row("Hotel Ames").findViewById(R.id.row_location_logo).performClick();
        settle();
        assertTrue(shown(R.id.fragment_locations_map_container));
        assertTrue(shown(R.id.popup));
        View popup = root.findViewById(R.id.popup);
        // The popup shows the title, address, hours, a count of branches, and the price with the
        // dollar sign after the number.
        assertEquals(Arrays.asList("Hotel Ames", "1 Main St, Chicago, IL", "7am-11pm", "2 places", "12$"), Arrays.asList(
                text(popup, R.id.row_location_title), text(popup, R.id.row_location_address), text(popup, R.id.row_location_opening_hours),
                text(popup, R.id.row_location_number_places), text(popup, R.id.row_location_price)));
        // Tapping the place count opens the branch list; child 1 is the second laid-out branch
        // row.
        popup.findViewById(R.id.row_location_number_places).performClick();
        settle();
        RecyclerView branches = (RecyclerView) root.findViewById(R.id.fragment_locations_list_establishments);
        assertTrue(branches.isShown());
        assertEquals("Ames Ballroom", text(branches.getChildAt(1), R.id.row_establishment_title));

        // A tapped marker does the same.
        map.clickMarker(map.getMarkers().get(2));
        // Markers are indexed by the order they were added, so index 2 is the third one. Tapping
        // it fills the popup and moves the camera target to its coordinates.
        settle();
        assertEquals("Lakeview Grill", text(popup, R.id.row_location_title));
        assertEquals(new LatLng(41.9345, -87.6445), map.getCameraPosition().target);

        // The bar asks a guest to log in.
        root.findViewById(R.id.request_vehicle_bar).performClick();
        // For a guest the request bar starts LoginActivity for a result instead of opening the
        // request screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A row's ticket button opens Request Vehicle set to that valet.
        activity.findViewById(R.id.menu_locations_list).performClick();
        settle();
        // The ticket button replaces the container content with RequestVehicleFragment. The chosen
        // establishment is passed under the VALET argument, and its name becomes the toolbar
        // title.
        row("Navy Pier Garage").findViewById(R.id.row_location_ticket).performClick();
        settle();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(content instanceof RequestVehicleFragment);
        assertEquals("Navy Pier Garage", ((EstablishmentPage.Establishment) content.getArguments().get("VALET")).establishment_name);
        assertEquals("Navy Pier Garage", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aPageThatLandsWhileStoppedIsNotLoadedAgainAndTheMapCentersWithoutAFix() throws Exception {
        // The GPS provider is enabled but no location is set, so the app has a provider and no
        // fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainDrawerActivity> controller;
        // The server stand-in's routes hold the lock of its state: page 1 is answered once the screen has stopped
        synchronized (field(server, "backend")) {
            controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
            controller.pause().stop();
        }
        Fragment locations = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        map = ((MapView) locations.getView().findViewById(R.id.fragment_locations_map)).getMap();
        // Three markers arrive while the screen is stopped. With no fix, the camera sits at the
        // fragment's default location.
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals(LocationsFragment.DEFAULT_LOCATION, map.getCameraPosition().target);
        // Resuming loads the rest. The settle and the second count then show that the page already
        // received is not added again, so the total stays at five.
        controller.start().resume();
        waitFor(() -> map.getMarkers().size() == 5);
        settle();
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void aValetWithoutALocationIsListedLastAndItsDirectionsDoNothing() throws Exception {
        // Entry 3 of the backend's establishments map loses its location, and so does its first
        // branch. The branches are parsed from a string copy, edited, and put back under the same
        // key.
        Object ames = ((Map<?, ?>) field(field(server, "backend"), "establishments")).get(3);
        JsonObject amesJson = (JsonObject) field(ames, "json");
        amesJson.remove("location");
        JsonArray branches = new JsonParser().parse(amesJson.get("establishments").toString()).getAsJsonArray();
        branches.get(0).getAsJsonObject().remove("location"); // Ames Rooftop Bar
        amesJson.add("establishments", branches);
        open();
        // With the parent's location removed, only four markers appear.
        waitFor(() -> map.getMarkers().size() == 4);
        MenuItem search = menuItem(R.id.search);
        search.expandActionView();
        settle();
        ((SearchView) search.getActionView()).setQuery("Ames", false);
        // Typing without submitting fires the live query; the wait watches for the branch row to
        // know the results arrived.
        waitFor(() -> list.getAdapter() != null && find(list, "Ames Ballroom") != null);
        // The directions buttons on the two rows without a location start no activity.
        row("Hotel Ames").findViewById(R.id.row_location_car).performClick();
        row("Ames Rooftop Bar").findViewById(R.id.row_location_car).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Directions to a place with a location still open
        row("Ames Ballroom").findViewById(R.id.row_location_car).performClick();
        // The directions intent carries the destination coordinates in its daddr parameter.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("daddr=41.8826,-87.6231"));
        search.collapseActionView();
        settle();
        activity.findViewById(R.id.menu_locations_list).performClick();
        settle();
        // In the distance-sorted list, the place without a location comes last.
        assertEquals(Arrays.asList("Navy Pier Garage", "Museum Campus Valet", "Wicker Park Tavern", "Lakeview Grill", "Hotel Ames"), titles());
        row("Hotel Ames").findViewById(R.id.row_location_car).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedPageStopsLoadingAndDismissesTheProgress() {
        // With the server down, the first page fails.
        server.stop();
        ActivityController<MainDrawerActivity> controller = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        activity = controller.get();
        settle();
        // The failure still dismisses the progress dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        server = ValetServer.start(ValetServer.DEFAULT_PORT);
        // After the server is back, a stop/start cycle does not retry the failed page, so the map
        // stays empty.
        controller.pause().stop().start().resume();
        settle();
        Fragment locations = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(0, ((MapView) locations.getView().findViewById(R.id.fragment_locations_map)).getMap().getMarkers().size());
    }

    @Test
    public void searchShowsMixedResultsPinsAPlaceAndRestoresTheMap() {
        open();
        waitFor(() -> map.getMarkers().size() == 5);
        MenuItem search = menuItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        settle();
        // Expanding search switches to the list and hides the map.
        assertTrue(shown(R.id.fragment_locations_list));
        assertFalse(shown(R.id.fragment_locations_map_container));
        // Typing sends a live query (5 results at most), a submit a full one.
        searchView.setQuery("Chicago", false);
        // The live query returns at most five rows, mixing valet places with other results.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 5);
        assertEquals(Arrays.asList("Ames Rooftop Bar", "Hotel Ames", "Ames Ballroom", "Millennium Park", "Art Institute of Chicago"), titles());
        // The ticket button shows on Hotel Ames but not on Ames Rooftop Bar. A result such as
        // Millennium Park has no price view in its row at all.
        assertTrue(row("Hotel Ames").findViewById(R.id.row_location_ticket).isShown());
        assertFalse(row("Ames Rooftop Bar").findViewById(R.id.row_location_ticket).isShown());
        assertNull(row("Millennium Park").findViewById(R.id.row_location_price));
        // Submitting sends the full query, which returns more than five rows.
        searchView.setQuery("Chicago", true);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 5);
        // Collapsing search brings the map back.
        search.collapseActionView();
        settle();
        assertTrue(shown(R.id.fragment_locations_map_container));
        assertFalse(shown(R.id.fragment_locations_list));

        search.expandActionView();
        searchView.setQuery("Willis ", true); // sent trimmed, its answer still shown
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        // Tapping a search result's logo adds it as a sixth marker, centers the camera on it,
        // shows its info view and closes the search.
        row("Willis Tower").findViewById(R.id.row_location_logo).performClick();
        waitFor(() -> map.getMarkers().size() == 6);
        assertEquals("Willis Tower", map.getMarkers().get(5).getTitle());
        assertEquals(new LatLng(41.8789, -87.6359), map.getCameraPosition().target);
        assertEquals("Willis Tower", text(root.findViewById(R.id.google_info_view), R.id.row_location_title));
        assertTrue(root.findViewById(R.id.google_info_view).isShown());
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void aQueryUnderThreeCharactersSendsNothing() {
        // Under three characters neither typing nor submitting sends a request, so the list never
        // gets an adapter.
        open();
        waitFor(() -> map.getMarkers().size() == 5);
        MenuItem search = menuItem(R.id.search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // The server would find "am" (Hotel Ames...); neither typing nor submitting sends it.
        searchView.setQuery("Am", false);
        settle();
        assertNull(list.getAdapter());
        searchView.setQuery("Am", true);
        settle();
        assertNull(list.getAdapter());
    }
}
