/*
 * Gson model of one geocoding place: identifiers, category and type, coordinates, display strings,
 * a nested Address and a bounding box, each field bound to a JSON key by @SerializedName. Both
 * calls in GeocodeApi deserialize into it. A field the response lacks keeps its default, which is
 * null for objects and 0.0 for lat and lon.
 */
package com.galnodor.services.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaceResult   {

    @Expose
    @SerializedName("place_id")
    public String placeId;
    @Expose
    @SerializedName("osm_id")
    public String osmId;
    @Expose
    @SerializedName("osm_type")
    public String osmType;
    /**
     * The JSON key is "class", which is a Java keyword, so the field has to take another name.
     */
    @Expose
    @SerializedName("class")
    public String category;
    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("licence")
    public String licence;
    @Expose
    @SerializedName("lat")
    public double lat;
    @Expose
    @SerializedName("lon")
    public double lon;
    @Expose
    @SerializedName("display_name")
    public String displayName;
    @Expose
    @SerializedName("display_place")
    public String displayPlace;
    @Expose
    @SerializedName("display_address")
    public String displayAddress;
    @Expose
    @SerializedName("address")
    public Address address;
    /**
     * The values stay as strings, as the JSON gives them, and the field is null unless the
     * response has the key.
     */
    @Expose
    @SerializedName("boundingbox")
    public List<String> boundingBox = null;

    public class Address {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("house_number")
        public String houseNumber;
        @Expose
        @SerializedName("road")
        public String road;
        @Expose
        @SerializedName("suburb")
        public String suburb;
        @Expose
        @SerializedName("city")
        public String city;
        @Expose
        @SerializedName("state")
        public String state;
        @Expose
        @SerializedName("postcode")
        public String postcode;
        @Expose
        @SerializedName("country")
        public String country;
        @Expose
        @SerializedName("country_code")
        public String countryCode;
    }

}
