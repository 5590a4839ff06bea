/*
 * Lookup calls for places and valet listings. None sends an Authorization header, and results
 * reach the caller through ResultCallback.
 */
package com.raltefen.parchemobile.api;

import android.content.Context;

import com.raltefen.parchemobile.api.ParcheApi.ResultCallback;
import com.raltefen.parchemobile.models.api.EstablishmentPage;
import com.raltefen.parchemobile.models.api.Place;

import java.util.List;

import static com.raltefen.parchemobile.api.ApiClient.getApi;

public class PlaceService {

    public static void getValetPage(Context context, int page, final ApiClient.ApiCallback<EstablishmentPage> callback) {
        // page becomes the page query next to the fixed active and reviewed filters.
        getApi(context).getValetPage(page, new ResultCallback<EstablishmentPage>(callback));
    }

    /**
     * isLive is sent as the is_live query parameter, and lon as lng.
     */
    public static void searchPlaces(Context context, String query, double lat, double lon, boolean isLive,
                                    final ApiClient.ApiCallback<List<Place>> callback) {
        getApi(context).searchPlaces(query, lat, lon, isLive, new ResultCallback<List<Place>>(callback));
    }

    public static void getPlaceDetails(Context context, String placeId, final ApiClient.ApiCallback<Place> callback) {
        // placeId is put into the path as given, with no case change.
        getApi(context).getPlaceDetails(placeId, new ResultCallback<Place>(callback));
    }

}
