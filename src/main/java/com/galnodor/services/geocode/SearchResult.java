/*
 * Gson model of a search response: a list of features, each with a short text, a full place name
 * and a centre as a list of doubles, plus the query terms and a type string.
 */
package com.galnodor.services.geocode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResult   {

    @Expose
    @SerializedName("features")
    public List<Feature> features;
    @Expose
    @SerializedName("query")
    public List<String> query;
    @Expose
    @SerializedName("type")
    public String type;

    public class Feature {
        @Expose
        @SerializedName("text")
        public String text;
        @Expose
        @SerializedName("place_name")
        public String placeName;
        @Expose
        @SerializedName("center")
        public List<Double> center;

    }
}
