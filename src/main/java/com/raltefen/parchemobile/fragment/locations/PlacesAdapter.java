/*
 * Lists Establishment rows in the order Collections.sort gives them, using Establishment's own
 * comparison. Its static members inflateViewHolder, bindRow, PlaceViewHolder and distanceMiles are
 * also used by MixedResultsAdapter, so establishment rows look and behave the same in both lists.
 * bindRow fills every view of a row and wires three taps. The ticket view asks the fragment's
 * listener for valet service, the car icon opens a directions URI, and the logo selects the
 * establishment in the fragment.
 */
package com.raltefen.parchemobile.fragment.locations;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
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
import com.raltefen.parchemobile.models.api.EstablishmentPage.Establishment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PlacesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context context;
    private LocationsFragment fragment;
    private LatLng userLocation;
    /**
     * Private copy, filled and sorted once in the constructor and never changed afterwards.
     */
    private ArrayList<Establishment> items;

    public PlacesAdapter(Context context, LocationsFragment fragment,
                         List<Establishment> itemsIn, LatLng userLocation)
    {
        this.context = context;
        this.fragment = fragment;
        this.userLocation = userLocation;

        // Copies the caller's entries into a private list, so later changes to the caller's list
        // do not change this adapter's row count. A null itemsIn throws here. Each page was sorted
        // on its own, so the rows are sorted by distance again as a whole.
        items = new ArrayList<>();
        items.addAll(itemsIn);
        // Requires Establishment to be Comparable.
        Collections.sort(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every row gets a PlaceViewHolder.
        return inflateViewHolder(parent);
    }

    /**
     * Static so that MixedResultsAdapter can build establishment rows identically.
     */
    static RecyclerView.ViewHolder inflateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_location, parent, false);
        return new PlaceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns PlaceViewHolder.
        final PlaceViewHolder viewHolder = (PlaceViewHolder) holder;
        final Establishment establishment = items.get(position);
        bindRow(viewHolder, establishment, userLocation, fragment, context);
    }

    /**
     * Holders are reused, so each optional view is explicitly shown or hidden on every bind.
     */
    static void bindRow(PlaceViewHolder viewHolder,
                        final Establishment establishment, final LatLng userLocation,
                        final LocationsFragment fragment, Context context)
    {
        viewHolder.titleView.setText(establishment.establishment_name);
        viewHolder.addressView.setText(establishment.address);

        String logoURL = establishment.logo_url;
        // A null or empty URL both fall back to the pin drawable.
        // A load still running for the row's earlier establishment is cancelled, or it would
        // overwrite the pin.
        if (logoURL != null && logoURL.length() > 0)
            Picasso.with(context).load(logoURL).into(viewHolder.logoView);
        else {
            // The pending load is cancelled before the drawable is set.
            Picasso.with(context).cancelRequest(viewHolder.logoView);
            viewHolder.logoView.setImageResource(R.drawable.pin_selected);
        }

        if (establishment.opening_hours_short != null && establishment.opening_hours_short.length() > 0)
        {
            viewHolder.hoursView.setVisibility(View.VISIBLE);
            viewHolder.hoursView.setText(establishment.opening_hours_short);
        } else {
            viewHolder.hoursView.setVisibility(View.GONE);
        }

        // A non-null array is shown even when it is empty, giving a count of 0.
        if (establishment.establishments != null)
        {
            viewHolder.placesView.setVisibility(View.VISIBLE);

            String placesString = context.getString(R.string.locations_places);
            // The first "12345" in the resource text is replaced by the count, so an array of 3
            // entries puts "3" in its place. replaceFirst treats the pattern as a regex, but these
            // digits have no special meaning.
            placesString = placesString.replaceFirst("12345", "" + establishment.establishments.length);
            viewHolder.placesView.setText(placesString);
        } else {
            viewHolder.placesView.setVisibility(View.GONE);
        }

        // Always shown, unlike on branch rows. For example, a base_price of 10 gives "10$".
        viewHolder.priceView.setText(establishment.base_price + "$");

        if (establishment.location != null && userLocation != null)
        {
            float miles = distanceMiles(establishment.location.lat, establishment.location.lng,
                    userLocation.latitude, userLocation.longitude);

            String distStr = String.format("%.1f", miles) + " " + context.getString(R.string.locations_miles);
            viewHolder.distanceView.setText(distStr);
            viewHolder.distanceView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.distanceView.setVisibility(View.GONE);
        }

        viewHolder.ticketView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fragment.listener is read when the tap happens, not when the row is bound.
                fragment.listener.onValetRequested(establishment);
            }
        });
        viewHolder.ticketView.setVisibility(View.VISIBLE);

        viewHolder.carView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If either place is unknown, or no app can handle the maps URI, the tap does
                // nothing.
                try {
                    String uri = "http://maps.google.com/maps?saddr=" + userLocation.latitude + "," + userLocation.longitude + "&daddr=" + establishment.location.lat + "," + establishment.location.lng;
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application object rather than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ParcheApplication.getInstance().startActivity(intent);
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        });

        viewHolder.logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the listed Establishment object itself to the fragment.
                fragment.selectItem(establishment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView logoView;
        public TextView titleView, addressView, hoursView, placesView, priceView, distanceView;
        public TextView ticketView;  // abuse of terminology
        public ImageView carView;

        public PlaceViewHolder(View view)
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
     * Location.distanceBetween writes the distance in meters to parts[0] and the bearings to
     * parts[1] and parts[2]. Only the distance is used. For example, 5000 m times 0.000621371
     * gives about 3.107 miles, which callers print as "3.1".
     */
    public static float distanceMiles(double lat1, double lng1, double lat2, double lng2)
    {
        float parts[] = new float[3];
        Location.distanceBetween(lat1, lng1, lat2, lng2, parts);

        float distanceMeters = parts[0];

        // Miles per meter.
        final float METER_TO_MILE = 0.000621371F;
        float miles = distanceMeters * METER_TO_MILE;

        return miles;
    }
}
