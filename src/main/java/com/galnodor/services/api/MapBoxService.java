package com.galnodor.services.api;

import com.galnodor.services.geocode.SearchResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Mapbox geocoding (v5) place search. The base URL and the access_token parameter come from
 * GeocodingClient.createMapBoxService.
 */
public interface MapBoxService {

    /**
     * Places matching the query text, in the given countries (e.g. "br"), nearer the proximity
     * point ("lng,lat") first, in the given language.
     */
    @GET("mapbox.places/{query}.json")
    Call<SearchResult> search(
            @Path("query") String query,
            @Query("country") String country,
            @Query("proximity") String proximity,
            @Query("language") String language,
            @Query("limit") Integer limit);
}
