/*
 * Shows one list that mixes three kinds of row (Establishment, Branch and Place objects), choosing
 * the row kind from each item's runtime class. getItemViewType maps the class to a number,
 * onCreateViewHolder turns that number into a holder, and onBindViewHolder picks the binder from
 * the holder's class and casts the item at the same position. Establishment rows reuse
 * PlacesAdapter's holder and bindRow. Branch rows share its layout with some views hidden. Place
 * rows tapped on the logo fetch the place's details before handing it to the fragment.
 */
package com.raltefen.parchemobile.fragment.locations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.PlaceService;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.EstablishmentPage.Branch;
import com.raltefen.parchemobile.models.api.EstablishmentPage.Establishment;
import com.raltefen.parchemobile.models.api.Place;
import com.squareup.picasso.Picasso;

import java.util.List;

class MixedResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private LocationsFragment fragment;
    private LatLng userLocation;

    /**
     * Raw list that may hold any object. Entries of other classes, and null entries, fall to view
     * type 0 and show placeholder text. The caller's list is held by reference, not copied, so the
     * caller's later changes to it change what this adapter reports.
     */
    private List items;

    public MixedResultsAdapter(Context context, LocationsFragment fragment,
                               List itemsIn, LatLng userLocation)
    {
        this.context = context;
        this.fragment = fragment;
        this.userLocation = userLocation;

        items = itemsIn;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof Establishment)
            return 1;  // Parche establishment
        else if (item instanceof Branch)
            return 2;  // our search result
        else if (item instanceof Place)
            return 3;  // google place

        // instanceof is false for null, so a null entry also lands here.
        return 0;  // unknown? empty?
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The case numbers must match those returned by getItemViewType. Type 0, and any other
        // number, gets the placeholder holder.
        switch (viewType)
        {
            case 1:
                // Parche establishment
                return PlacesAdapter.inflateViewHolder(parent);

            case 2:
                // Our result
                return createResultHolder(parent);

            case 3:
                // Google result
                return createGoogleResultHolder(parent);

            default:
                return createUnknownHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each holder class comes from exactly one view type, so the item cast in each branch
        // matches the class that chose the type. EmptyViewHolder matches no branch, so it keeps
        // its placeholder text.
        if (holder instanceof PlacesAdapter.PlaceViewHolder)
        {
            PlacesAdapter.PlaceViewHolder placeHolder = (PlacesAdapter.PlaceViewHolder) holder;
            Establishment establishment = (Establishment) items.get(position);
            PlacesAdapter.bindRow(placeHolder, establishment, userLocation, fragment, context);
        }
        else if (holder instanceof ResultViewHolder)
        {
            ResultViewHolder searchHolder = (ResultViewHolder) holder;
            Branch branch = (Branch) items.get(position);
            bindSearchResult(searchHolder, branch, userLocation, fragment, context);
        }
        else if (holder instanceof GoogleResultViewHolder)
        {
            GoogleResultViewHolder googleHolder = (GoogleResultViewHolder) holder;
            Place place = (Place) items.get(position);
            bindGoogleResult(googleHolder, place, fragment);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static RecyclerView.ViewHolder createUnknownHolder(ViewGroup parent) {

        // Built in code rather than inflated, so this row needs no layout resource.
        TextView tv = new TextView(parent.getContext());
        tv.setText("Unknown (yet) result");

        return new EmptyViewHolder(tv);
    }

    static RecyclerView.ViewHolder createResultHolder(ViewGroup parent) {

        // Uses the same layout as establishment rows, so ResultViewHolder looks up the same view
        // ids as PlaceViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location, parent, false);
        return new ResultViewHolder(view);
    }

    static RecyclerView.ViewHolder createGoogleResultHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_google_search_result, parent, false);
        return new GoogleResultViewHolder(view);
    }

    /**
     * Holders are recycled, so every optional view is set either visible or gone on each bind.
     * Otherwise a row that last showed another branch would keep that branch's hours, price or
     * distance.
     */
    static void bindSearchResult(ResultViewHolder viewHolder, final Branch branch, final LatLng userLocation,
                                 final LocationsFragment fragment, Context context)
    {
        viewHolder.titleView.setText(branch.name);
        viewHolder.addressView.setText(branch.address);

        String logoURL = branch.logo_url;
        // A null or empty URL falls back to the pin drawable.
        if (logoURL != null && logoURL.length() > 0)
            Picasso.with(context).load(logoURL).into(viewHolder.logoView);
        else
            viewHolder.logoView.setImageResource(R.drawable.pin_selected);

        // hours & opening

        if (branch.opening_hours_short != null && branch.opening_hours_short.length() > 0)
        {
            viewHolder.hoursView.setText(branch.opening_hours_short);
            viewHolder.hoursView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.hoursView.setVisibility(View.GONE);
        }

        // Branch rows never show the places count or the ticket view.
        viewHolder.placesView.setVisibility(View.GONE);

        // Branches carry no price of their own. The price comes from the parent establishment and
        // is hidden when there is none.
        final Establishment establishment = branch.getParent();

        if (establishment == null) {
            viewHolder.priceView.setVisibility(View.GONE);
        } else {
            viewHolder.priceView.setVisibility(View.VISIBLE);
            // For example, a base_price of 5 shows as "5$".
            viewHolder.priceView.setText(establishment.base_price + "$");
        }

        // distance

        if (branch.location != null && userLocation != null) {

            // For example, 1609 m gives about 0.99995 miles, which "%.1f" prints as "1.0".
            // String.format uses the default locale, so the decimal separator may be a comma.
            float miles = PlacesAdapter.distanceMiles(branch.location.lat, branch.location.lng,
                    userLocation.latitude, userLocation.longitude);

            String distStr = String.format("%.1f", miles) + " " + context.getString(R.string.locations_miles);
            viewHolder.distanceView.setText(distStr);
            viewHolder.distanceView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.distanceView.setVisibility(View.GONE);
        }

        viewHolder.ticketView.setVisibility(View.GONE);

        viewHolder.carView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like PlacesAdapter's: an unknown place makes the tap do nothing.
                try {
                    // A null userLocation or branch.location throws inside the try, and the catch
                    // swallows it.
                    String uri = "http://maps.google.com/maps?saddr=" + userLocation.latitude + "," + userLocation.longitude + "&daddr=" + branch.location.lat + "," + branch.location.lng;
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // The activity is started from the application object rather than an Activity,
                    // and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ParcheApplication.getInstance().startActivity(intent);
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        });

        // The Branch itself is passed to selectItem, whereas Place rows pass a fetched copy.
        viewHolder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.selectItem(branch);
            }
        });
    }

    /**
     * Sets only the title and address. A null address hides the view, while an empty string still
     * shows it, blank.
     */
    static void bindGoogleResult(GoogleResultViewHolder viewHolder, final Place place,
                                 final LocationsFragment fragment)
    {
        viewHolder.titleView.setText(place.name);

        if (place.address != null) {
            viewHolder.addressView.setText(place.address);
            viewHolder.addressView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressView.setVisibility(View.GONE);
        }

        // Add click listener to logo view in this row
        viewHolder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /** second call to get details about the place */

                String placeId = place.place_id;

                // The list entry is fetched again by place_id. selectItem receives the fetched
                // Place, not the entry shown in the list.
                PlaceService.getPlaceDetails(fragment.getHostActivity(), placeId, new ApiClient.ApiCallback<Place>(){
                    @Override
                    public void onSuccess(Place result) {

                        // Now forward the call to the fragment - it will take care of the rest

                        fragment.selectItem(result);
                    }

                    // selectItem is not called when the lookup fails, so the tap then has no
                    // visible effect.
                    @Override
                    public void onFailure(ParcheException t) {

                    }
                });
            }
        });
    }

    /**
     * Holder with no fields, used only for rows of unknown type.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Mirrors PlaceViewHolder field for field over the same ids. It is a separate class so that
     * onBindViewHolder can tell Branch rows from Establishment rows by holder class.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView logoView;
        public TextView titleView, addressView, hoursView, placesView, priceView, distanceView;
        public TextView ticketView;  // abuse of terminology
        public ImageView carView;

        public ResultViewHolder(View view)
        {
            super(view);

            logoView = (ImageView) view.findViewById(R.id.row_location_logo);
            titleView = (TextView) view.findViewById(R.id.row_location_title);
            addressView = (TextView) view.findViewById(R.id.row_location_address);
            hoursView = (TextView) view.findViewById(R.id.row_location_opening_hours);
            placesView = (TextView) view.findViewById(R.id.row_location_number_places);
            priceView = (TextView) view.findViewById(R.id.row_location_price);
            distanceView = (TextView) view.findViewById(R.id.row_location_distance);
            ticketView = (TextView) view.findViewById(R.id.row_location_ticket);
            carView = (ImageView) view.findViewById(R.id.row_location_car);
        }
    }

    /**
     * The row_google_search_result layout must define these three ids. findViewById returns null
     * for a missing id, and binding would then throw.
     */
    static class GoogleResultViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView logoView;
        public TextView titleView, addressView;

        public GoogleResultViewHolder(View view)
        {
            super(view);

            logoView = (ImageView) view.findViewById(R.id.row_location_logo);
            titleView = (TextView) view.findViewById(R.id.row_location_title);
            addressView = (TextView) view.findViewById(R.id.row_location_address);
        }
    }

}
