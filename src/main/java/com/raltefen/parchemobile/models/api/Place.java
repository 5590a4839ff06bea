/*
 * Named place with address, place id, coordinates and type string.
 */
package com.raltefen.parchemobile.models.api;

public class Place extends BaseModel {
    public String name;
    public String address;
    public String place_id;
    public GeoLocation location;
    public String type;
}
