/*
 * Latitude and longitude pair, Serializable so establishments can embed it.
 */
package com.raltefen.parchemobile.models.api;

import java.io.Serializable;

public class GeoLocation implements Serializable {
    public double lat;
    public double lng;
}
