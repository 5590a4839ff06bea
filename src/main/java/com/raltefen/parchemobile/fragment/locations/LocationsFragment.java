/*
 * Shows valet locations on a Google map or as a list, with a search box that mixes PlaceService
 * search results with locations already loaded. Once the map is ready, loadPage fetches
 * establishment pages one after another, sorts each page by distance from the user and stores it
 * in ValetLocationMarkers, which keeps one map marker per establishment. Marker taps and list or
 * search picks all go through selectMarker, which fills a popup and remembers the selected marker
 * until clearSelection. The flags isActive, isLoading and allPagesLoaded let paging pause while
 * the fragment is stopped and resume in onStart.
 */
package com.raltefen.parchemobile.fragment.locations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.PlaceService;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.models.api.Place;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocationsFragment extends BaseFragment
		implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener {

	public static final LatLng DEFAULT_LOCATION = new LatLng(41.8820670, -87.6278200); // Chicago
	private MapView mapView;
	private GoogleMap googleMap;
	private RecyclerView placesList;
	private LinearLayoutManager layoutManager;
		
	/**
	 * Latest known position. It is null after onCreateView, and becomes DEFAULT_LOCATION when GPS
	 * is off or a page arrives before any fix.
	 */
	private LatLng userLocation;
	/**
	 * True while a page chain is in flight; allPagesLoaded is set when the last page or a failure
	 * ends the chain.
	 */
	private boolean isLoading;
	private boolean allPagesLoaded;
	/**
	 * Next page to request. It starts at 1 and goes up after each page that has a next link.
	 */
	private int page = 1;
	/**
	 * True from onStart until onStop or onSaveInstanceState; paging and progress dismissal only
	 * continue while it is set.
	 */
	private boolean isActive;
	LocationsFragmentListener listener;
	private View popup;
	private View googleInfoView;
	private Menu menu;
	
	/**
	 * Marker icons scaled once in onCreate: pinBitmap for unselected valet markers,
	 * pinSelectedBitmap for the selected valet marker and branch markers, pinSearchedBitmap for
	 * search-result markers.
	 */
	private Bitmap pinBitmap;
	/**
	 * At most one of the two selected-marker fields is set, because selectMarker calls
	 * clearSelection before assigning either one.
	 */
	private Marker selectedValetMarker;
	private ValetLocationMarkers valetMarkers;

	private Marker selectedPlaceMarker;
	private Bitmap pinSelectedBitmap;
	private Bitmap pinSearchedBitmap;
	private View mapContainer;
	private ViewGroup infoContainer;
	private RecyclerView establishmentList;
	/**
	 * Untrimmed text of the latest query, or null after a reset; stale search responses are
	 * dropped by comparing against it.
	 */
	private String searchQuery;
	/**
	 * Null outside a search; during a search it records whether the map was showing when the
	 * search began, so collapsing can return there.
	 */
	private Boolean mapVisibleBeforeSearch;
	private boolean searchFocused;
	private boolean searchSubmitted;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement LocationsFragmentListener; otherwise attaching fails
		// with a message that names the activity's class.
		try {
			listener = (LocationsFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.getClass() + " must implement LocationsFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutResId = R.layout.fragment_locations;

		// Each pin is decoded at full size, scaled down, and the decoded original recycled. The
		// plain pin shrinks to a third, so a 90×120 image becomes 30×40; the selected and searched
		// pins shrink to half.
		Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
		pinBitmap = Bitmap.createScaledBitmap(tmp, tmp.getWidth() / 3, tmp.getHeight() / 3, false);
		tmp.recycle();

		tmp = BitmapFactory.decodeResource(getResources(), R.drawable.pin_selected);
		pinSelectedBitmap = Bitmap.createScaledBitmap(tmp, tmp.getWidth() / 2, tmp.getHeight() / 2, false);
		tmp.recycle();

		tmp = BitmapFactory.decodeResource(getResources(), R.drawable.pin_searched3x);
		pinSearchedBitmap = Bitmap.createScaledBitmap(tmp, tmp.getWidth() / 2, tmp.getHeight() / 2, false);
		tmp.recycle();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A new view starts from scratch: no position, page 1 and an empty marker store, so
		// loadPage's identity check drops answers to requests made for an earlier view.
		userLocation = null;
		page = 1;
		valetMarkers = new ValetLocationMarkers();

		mapContainer = rootView.findViewById(R.id.fragment_locations_map_container);

		mapView = (MapView) rootView.findViewById(R.id.fragment_locations_map);

		// On first creation there is no saved state and null is passed; otherwise this is the
		// bundle that onSaveInstanceState(Bundle) stored under map_bundle_key.
		Bundle mapState = savedInstanceState != null ?
				savedInstanceState.getBundle(map_bundle_key) : null;
		mapView.onCreate(mapState);
		// getMapAsync delivers the map later to mapReadyCallback, which does the map setup and
		// starts paging.
		mapView.getMapAsync(mapReadyCallback);


		placesList = (RecyclerView) rootView.findViewById(R.id.fragment_locations_list);
		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		placesList.setLayoutManager(layoutManager);

		establishmentList = (RecyclerView) rootView.findViewById(R.id.fragment_locations_list_establishments);
		LinearLayoutManager establishmentLayoutManager = new LinearLayoutManager(getActivity());
		establishmentLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		establishmentList.setLayoutManager(establishmentLayoutManager);
		// The branch list stays hidden until the info row of a selected valet location is tapped.
		establishmentList.setVisibility(View.GONE);

		popup = rootView.findViewById(R.id.popup);
		// Tapping the popup itself dismisses the current selection.
		popup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSelection();
			}
		});

		infoContainer = (ViewGroup) popup.findViewById(R.id.fragment_locations_info);
		googleInfoView = rootView.findViewById(R.id.google_info_view);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// With valetMarkers nulled, any page response still in flight fails the identity check in
		// loadPage. The flags are reset so the next view loads every page again.
		valetMarkers = null;
		isLoading = false;
		allPagesLoaded = false;
		if (googleMap != null) {
			// The location listener is removed so that later fixes no longer reach this fragment
			// once its map is gone.
			googleMap.setOnMyLocationChangeListener(null);
			googleMap = null;
		}
		mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.menu_locations);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_locations, menu);
		this.menu = menu;
		// The menu is rebuilt on each creation, so the icon and search box are set again from the
		// fields. search(null, false) clears the result adapter and resets searchQuery and
		// searchSubmitted.
		updateListIcon();
		search(null, false);
		setupSearchView();
	}

	private void updateListIcon() {
		// placesList is null before the first onCreateView. The icon names the view the item
		// switches to: map while the list is visible, list otherwise.
		if (placesList != null) {
			menu.findItem(R.id.menu_locations_list).setIcon(
					placesList.getVisibility() == View.VISIBLE ? R.drawable.map :
							R.drawable.list);
		}
	}

	private void setupSearchView() {
		MenuItem searchItem = menu.findItem(R.id.search);
		// The expand listener is registered before expandActionView, so expanding to restore a
		// search still runs onMenuItemActionExpand.
		MenuItemCompat.setOnActionExpandListener(searchItem, this);
		SearchView searchView = (SearchView) searchItem.getActionView();
		// With no stored query there is nothing to restore, so the map or the full list is shown
		// as it was before the search.
		if (TextUtils.isEmpty(searchQuery)) {
			restoreViewAfterSearch();
		} else {
			if (searchFocused) {
				searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
			}
			searchItem.expandActionView();
		}
		searchView.setOnQueryTextListener(this);
		if (! TextUtils.isEmpty(searchQuery)) {
			// setQuery replays the stored text and submits it again if it had been submitted,
			// which reaches this fragment's query callbacks through the listener set just above.
			searchView.setQuery(searchQuery, searchSubmitted);
			if (! searchFocused) {
				// The focus listener is attached first so that clearFocus records searchFocused as
				// false.
				searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
				searchView.clearFocus();
			}
		}
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Only the first expand of a search records whether the map was visible; a later expand
		// while the field is still set keeps that earlier answer.
		if (mapVisibleBeforeSearch == null) {
			mapVisibleBeforeSearch = mapContainer.getVisibility() == View.VISIBLE;
			SearchView view = (SearchView) item.getActionView();
			view.setOnQueryTextFocusChangeListener(searchFocusListener);
		}
		// The list/map toggle is hidden while the search box is open; returning true lets the
		// expansion go ahead.
		setListItemVisible(false);
		return true;
	}

	/**
	 * Focusing the search box switches from the map to the list, because results are shown in
	 * placesList; losing focus only records the state.
	 */
	private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			searchFocused = hasFocus;
			if (searchFocused) {
				showPlacesList();
			}
		}
	};

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Returns to the view from before the search, then detaches the focus listener so focus
		// changes of the closed box no longer switch views.
		restoreViewAfterSearch();
		SearchView view = (SearchView) item.getActionView();
		view.setOnQueryTextFocusChangeListener(null);
		setListItemVisible(true);
		return true;
	}

	private void restoreViewAfterSearch() {
		// When nothing was recorded or the map was hidden, the full list of loaded establishments
		// replaces any search results. Resetting the field to null ends the search session.
		if (mapVisibleBeforeSearch != null && mapVisibleBeforeSearch) {
			showMap();
		} else {
			fillPlacesList();
		}
		mapVisibleBeforeSearch = null;
	}

	private void setListItemVisible(boolean visible) {
		menu.findItem(R.id.menu_locations_list).setVisible(visible);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The submitted text is searched again with isSubmit true. The box then loses focus, which
		// sets searchFocused to false through searchFocusListener.
		search(query, true);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.clearFocus();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (TextUtils.isEmpty(newText)) {
			// An emptied query resets the search later via post, and only if !isDetached() && isAdded() still
			// holds at that time.
			mapView.post(new Runnable() {
				@Override
				public void run() {
					if (! isDetached() && isAdded()) {
						search(null, false);
					}
				}
			});

		} else {
			// Every non-empty change starts a search; text shorter than three characters after
			// trimming only clears the list.
			search(newText, false);
		}

		return false;
	}

	private void search(final String query, boolean isSubmit) {
		// The query is stored before any request so the response check below compares against the
		// latest one. The adapter is cleared at once, so the list stays empty until results
		// arrive.
		searchQuery = query;
		searchSubmitted = isSubmit;
		placesList.setAdapter(null);
		if (query != null) {
			final String trimmed = query.trim();
			// Example: "  ab " trims to length 2 and sends nothing, while "abc" is searched around
			// userLocation, or around DEFAULT_LOCATION when there is no fix yet.
			if (trimmed.length() >= 3) {
				LatLng location = userLocation != null ? userLocation :
						LocationsFragment.DEFAULT_LOCATION;
				PlaceService.searchPlaces(getActivity(), trimmed, location.latitude, location.longitude, ! isSubmit,
						new ApiClient.ApiCallback<List<Place>>() {
					// A failed search leaves the list empty.
					@Override
					public void onFailure(ParcheException e) {
					}

					@Override
					public void onSuccess(List<Place> response) {
						// Ignore results of an outdated query
						if (query.equals(searchQuery)) {
							showSearchResults(response);
						}
					}
				});
			}
		}
	}

	private void showSearchResults(List<Place> response) {
		// Results keep the order of the response. A valet_location item is replaced by the loaded
		// Establishment with that id, and an establishment item by the matching Branch; ids not
		// loaded yet are dropped. Any other type stays a Place, so MixedResultsAdapter gets three
		// kinds of objects.
		List<Object> combined = new ArrayList<>(response.size());
		for (Place place : response) {
			if ("valet_location".equals(place.type)) {
				EstablishmentPage.Establishment found =
						valetMarkers.findEstablishment(place.id);
				if (found != null) {
					combined.add(found);
				}
			} else if ("establishment".equals(place.type)) {
				EstablishmentPage.Branch found =
						valetMarkers.findBranch(place.id);
				if (found != null) {
					combined.add(found);
				}
			} else {
				combined.add(place);
			}
		}
		MixedResultsAdapter adapter = new MixedResultsAdapter(getActivity(),
				this, combined, userLocation);
		placesList.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_locations_list:
				// Each switch to the list rebuilds the full list, so it shows every page loaded so
				// far.
				if (mapContainer.getVisibility() == View.VISIBLE) {
					fillPlacesList();
					showPlacesList();
				} else {
					showMap();
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void fillPlacesList() {
		// The adapter is given the store's own list, which later pages are appended to.
		PlacesAdapter adapter = new PlacesAdapter(getActivity(),
				this, valetMarkers.getEstablishments(), userLocation);
		placesList.setAdapter(adapter);
	}

	private void showPlacesList() {
		// Does nothing if the list is already showing. Leaving the map also clears any selection
		// and popup.
		if (mapContainer.getVisibility() == View.VISIBLE) {
			menu.findItem(R.id.menu_locations_list).setIcon(R.drawable.map);
			placesList.setVisibility(View.VISIBLE);
			mapContainer.setVisibility(View.GONE);
			clearSelection();
		}
	}

	private void showMap() {
		if (mapContainer.getVisibility() != View.VISIBLE) {
			menu.findItem(R.id.menu_locations_list).setIcon(R.drawable.list);
			placesList.setVisibility(View.GONE);
			mapContainer.setVisibility(View.VISIBLE);
			// During a search, showing the map also collapses the search box, which runs
			// onMenuItemActionCollapse; this is how picking a search result ends the search.
			if (mapVisibleBeforeSearch != null) {
				menu.findItem(R.id.search).collapseActionView();
			}
		}
	}

	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap map) {
			// Load page only when map is ready
			if (isActive) {
				googleMap = map;
				// setupMap runs before loadPage because addMarkers and the camera moves in the
				// page callback need googleMap.
				setupMap();
				loadPage();
			}
		}
	};

	private void setupMap() {
		LocationManager lm =
				(LocationManager) ParcheApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

		boolean isGPSEnabled = false;
		try {
			isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception exception) {
			// treated as disabled
		}

		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		try {
			// If MapsInitializer fails, setup stops here. The map then has no location or
			// marker-click listener and no default camera position.
			MapsInitializer.initialize(getActivity());
		} catch (Exception ex) {
			android.util.Log.e("", "Have GoogleMap but then error", ex);
			return;
		}
		googleMap.setOnMyLocationChangeListener(locationListener);

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				selectMarker(marker, null);
				return true;
			}
		});

		// With GPS off, the default position is used at once and the camera starts there at zoom
		// 13; with GPS on, the first fix moves the camera instead.
		if (!isGPSEnabled) {
			userLocation = LocationsFragment.DEFAULT_LOCATION;
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 13));
		}
	}

	private GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener() {
		@Override public void onMyLocationChange(Location location) {
			try {
				MapsInitializer.initialize(getActivity());
			} catch (Exception ex) {
				android.util.Log.e("", "Have GoogleMap but then error", ex);
				return;
			}
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			// Only the first fix, while userLocation is still null, moves the camera; later fixes
			// only update the position used for distances and searches.
			if (userLocation == null) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
			}
			userLocation = latLng;
		}
	};

	void selectItem(Object place) {
		Marker marker;
		// A valet location reuses its existing marker, which is null when the establishment has no
		// location, and then nothing happens. A branch or Google place gets a new marker for this
		// selection, which clearSelection later removes.
		if (place instanceof EstablishmentPage.Establishment) {
			EstablishmentPage.Establishment establishment = (EstablishmentPage.Establishment) place;
			marker = valetMarkers.getMarkerFor(establishment);
		} else if (place instanceof EstablishmentPage.Branch) {
			EstablishmentPage.Branch branch = (EstablishmentPage.Branch) place;
			MarkerOptions options = new MarkerOptions().position(new LatLng(branch.location.lat, branch.location.lng))
					.title(branch.name).icon(BitmapDescriptorFactory.fromBitmap(pinSelectedBitmap));
			marker = googleMap.addMarker(options);
		} else if (place instanceof Place) {
			Place searched = (Place) place;
			MarkerOptions options = new MarkerOptions().position(new LatLng(searched.location.lat, searched.location.lng))
					.title(searched.name).icon(BitmapDescriptorFactory.fromBitmap(pinSearchedBitmap));
			marker = googleMap.addMarker(options);
		} else {
			marker = null;
		}
		if (marker != null) {
			showMap();
			selectMarker(marker, place);
		}
	}

	private void selectMarker(Marker marker, Object item) {
		// The camera centres on the marker at zoom 13 even when the selection does not change.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 13));
		// Reselecting the current marker, or one whose getTitle() equals "currentPosition" in any case,
		// leaves the popup as is.
		if (! marker.equals(selectedValetMarker) && ! marker.equals(selectedPlaceMarker) &&
				! marker.getTitle().equalsIgnoreCase("currentPosition")) {
			clearSelection();

			// A null item means a map tap, which only valet markers can trigger here.
			if (item == null || item instanceof EstablishmentPage.Establishment) {
				selectedValetMarker = marker;
			} else {
				selectedPlaceMarker = marker;
			}
			Object place;
			if (item == null) {
				place = valetMarkers.findEstablishmentByMarker(marker);
			} else {
				place = item;
			}
			// A marker that is not found among the valet markers stays recorded as selected, but
			// the popup stays hidden.
			if (place == null) {
				return;
			}
			popup.setVisibility(View.VISIBLE);
			if (place instanceof EstablishmentPage.Establishment) {
				// Only valet markers change their icon here; clearSelection sets them back to
				// pinBitmap.
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinSelectedBitmap));
				final EstablishmentPage.Establishment establishment = (EstablishmentPage.Establishment) place;
				googleInfoView.setVisibility(View.GONE);
				infoContainer.setVisibility(View.VISIBLE);
				// The branch list is filled now but only shown when the info row is tapped;
				// clearSelection hides it again.
				establishmentList.setAdapter(new EstablishmentAdapter(Arrays.asList(establishment.establishments)));
				establishmentList.setVisibility(View.GONE);
				PlacesAdapter.PlaceViewHolder holder = new PlacesAdapter.PlaceViewHolder(infoContainer);
				PlacesAdapter.bindRow(holder, establishment, userLocation, this, getActivity());
				holder.placesView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						establishmentList.setVisibility(View.VISIBLE);
					}
				});
			} else if (place instanceof EstablishmentPage.Branch) {
				EstablishmentPage.Branch branch = (EstablishmentPage.Branch) place;
				googleInfoView.setVisibility(View.GONE);
				infoContainer.setVisibility(View.VISIBLE);
				MixedResultsAdapter.ResultViewHolder holder = new MixedResultsAdapter.ResultViewHolder(infoContainer);
				MixedResultsAdapter.bindSearchResult(holder, branch, userLocation, this, getActivity());
			} else if (place instanceof Place) {
				Place googleMapsPlace = (Place) place;
				googleInfoView.setVisibility(View.VISIBLE);
				infoContainer.setVisibility(View.GONE);
				MixedResultsAdapter.GoogleResultViewHolder holder = new MixedResultsAdapter.GoogleResultViewHolder(googleInfoView);
				MixedResultsAdapter.bindGoogleResult(holder, googleMapsPlace, this);
			}
		}
	}

	private void clearSelection() {
		// With nothing selected, only the popup and the branch list are hidden.
		if (selectedValetMarker != null) {
			selectedValetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
			selectedValetMarker = null;
		}
		if (selectedPlaceMarker != null) {
			// Place markers are added per selection, so they are handled with remove() rather than
			// reset to the plain pin.
			selectedPlaceMarker.remove();
			selectedPlaceMarker = null;
		}
		popup.setVisibility(View.GONE);
		establishmentList.setVisibility(View.GONE);
	}

	private void loadPage() {
		// Requests pages one after another: each successful response with a next link increments
		// page and, while the fragment is active, calls loadPage again. requestMarkers fixes the
		// store this chain fills, so a response that arrives after the view was rebuilt is
		// ignored.
		showProgress(R.string.loading_locations);
		final ValetLocationMarkers requestMarkers = valetMarkers;
		isLoading = true;
		PlaceService.getValetPage(getActivity(), page, new ApiClient.ApiCallback<EstablishmentPage>() {
					@Override
					public void onFailure(ParcheException e) {
						finishLoading();
					}

					@Override
					public void onSuccess(EstablishmentPage response) {
						if (requestMarkers != valetMarkers) {
							return;
						}
						if (response != null) {
							// sortByDistance needs a position, so the fallback is used before any
							// fix arrives, and the camera goes there as it does with GPS off.
							if (userLocation == null) {
								userLocation = DEFAULT_LOCATION;
								googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 13));
							}
							EstablishmentPage ordered = sortByDistance(response);
							// Pages are appended to the store, and markers are added for them, but
							// each page is sorted on its own. For example, a page 1 at 5 and 1
							// miles becomes 1, 5, and a page 2 entry at 0.5 miles still comes
							// after both.
							requestMarkers.addEstablishments(ordered.results);
							if (ordered.next == null) {
								finishLoading();
							} else {
								// This page is added either way. When inactive the chain stops with
								// isLoading false, so onStart() can load the next page.
								page++;
								if (isActive) {
									loadPage();
								} else {
									isLoading = false;
								}
							}
						}
					}

					// A failure also counts as fully loaded, so onStart() will not retry.
					private void finishLoading() {
						isLoading = false;
						allPagesLoaded = true;

						if (isActive) {
							dismissProgress();
						}
					}
		});
	}

	/**
	 * Location.distanceBetween puts the distance in metres in results[0], and multiplying by
	 * 0.000621371 gives miles, so 1609.34 m is about 1.0 mile.
	 */
	public float distanceMiles(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[3];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0] * 0.000621371F;
	}

	private EstablishmentPage sortByDistance(EstablishmentPage response) {
		// userLocation must be set before this runs. Each establishment gets its distance, the
		// list is sorted by Establishment's natural ordering, and the order is written back into
		// response.results; the same response object is returned.
		EstablishmentPage.Establishment[] establishments = response.results;
		List<EstablishmentPage.Establishment> establishmentsArrayList = new ArrayList<>();
		for (int i = 0; i < establishments.length; i++) {
			EstablishmentPage.Establishment establishment = establishments[i];
			// An establishment without a location has no distance and sorts last.
			establishments[i].distance = establishment.location == null ? Float.MAX_VALUE :
					distanceMiles(userLocation.latitude, userLocation.longitude, establishment.location.lat, establishment.location.lng);
			establishmentsArrayList.add(establishments[i]);
		}

		if (establishmentsArrayList != null) {
			Collections.sort(establishmentsArrayList);
		}

		for (int i = 0; i < establishmentsArrayList.size(); i++) {
			response.results[i] = establishmentsArrayList.get(i);
		}

		return response;
	}

	@OnClick(R.id.request_vehicle_bar)
	public void showLogin() {
		listener.onLoginRequested();
	}

	/**
	 * Implemented by the host activity, as onAttach checks.
	 */
	public interface LocationsFragmentListener {
		void onValetRequested(EstablishmentPage.Establishment establishment);
		void onLoginRequested();
	}

	/**
	 * Keeps two parallel lists in which markerList.get(i) is the marker of establishments.get(i),
	 * or null for an establishment without a location, so lookups in either direction use the same
	 * index. Entries are only appended.
	 */
	private class ValetLocationMarkers {

		private ArrayList<EstablishmentPage.Establishment> establishments;
		private ArrayList<Marker> markerList;

		private ValetLocationMarkers() {
			establishments = new ArrayList<>();
			markerList = new ArrayList<>();
		}

		public ArrayList<EstablishmentPage.Establishment> getEstablishments() {
			return establishments;
		}

		public EstablishmentPage.Establishment findEstablishmentByMarker(Marker marker) {
			int i = markerList.indexOf(marker);
			return i >= 0 ? establishments.get(i) : null;
		}

		public Marker getMarkerFor(EstablishmentPage.Establishment establishment) {
			int i = establishments.indexOf(establishment);
			return i >= 0 ? markerList.get(i) : null;
		}

		public void addEstablishments(EstablishmentPage.Establishment[] array) {
			establishments.addAll(Arrays.asList(array));
			addMarkers(array);
		}

		private void addMarkers(EstablishmentPage.Establishment[] array) {
			for (EstablishmentPage.Establishment establishment : array) {
				Marker marker;
				if (establishment.location == null) {
					marker = null;
				} else {
					LatLng position = new LatLng(establishment.location.lat, establishment.location.lng);
					MarkerOptions options = new MarkerOptions().position(position)
							.title(establishment.establishment_name).icon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
					marker = googleMap.addMarker(options);
				}
				// A null entry is still added so the indices keep matching establishments.
				markerList.add(marker);
			}
		}

		/**
		 * Linear scan; if ids repeat, the first one loaded wins, and null means no loaded
		 * establishment has that id.
		 */
		public EstablishmentPage.Establishment findEstablishment(int id) {
			for (EstablishmentPage.Establishment establishment : establishments) {
				if (id == establishment.id) {
					return establishment;
				}
			}
			return null;
		}

		public EstablishmentPage.Branch findBranch(int id) {
			for (EstablishmentPage.Establishment establishment : establishments) {
				for (EstablishmentPage.Branch branch : establishment.establishments) {
					if (id == branch.id) {
						// The branch found gets a weak reference to its establishment, set again
						// on each lookup.
						branch.parent = new WeakReference<>(establishment);
						return branch;
					}
				}
			}
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapView needs each lifecycle call passed on to it, here and in onCreateView, onPause,
		// onLowMemory, onSaveInstanceState and onDestroyView.
		mapView.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map's state goes into a nested bundle under map_bundle_key, which onCreateView reads
		// back.
		Bundle mapState = new Bundle();
		mapView.onSaveInstanceState(mapState);
		outState.putBundle(map_bundle_key, mapState);
		// Saving state marks the fragment inactive, so a running page chain stops after its
		// current response.
		isActive = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		isActive = true;
		// Paging resumes only once the map exists. A finished load only dismisses progress, a
		// chain stopped while inactive continues from the stored page, and a chain still in flight
		// is left alone.
		if (googleMap != null) {
			if (allPagesLoaded) {
				dismissProgress();
			} else if (! isLoading) {
				loadPage();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}

	private static final String map_bundle_key = "map state dgsdfg;hd sdofgsdhgs;h sdg";

}
