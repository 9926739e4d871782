/*
 * Retrofit interface that turns a coordinate into one place, or typed text into a list of places,
 * both parsed into PlaceResult.
 */
package com.galnodor.services.api;

import java.util.List;

import com.galnodor.services.geocode.PlaceResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GeocodeApi {
    /**
     * The URL is absolute, so Retrofit ignores the base URL for this call only.
     */
    @GET("https://us1.locationiq.com/v1/reverse.php")
    Call<PlaceResult> reverseGeocode(
            @Query("lat") double latitude,
            @Query("lon") double longitude);

    /**
     * This path is relative and resolves against the Retrofit base URL.
     */
    @GET("autocomplete.php")
    Call<List<PlaceResult>> autocomplete(
        @Query("q") String input,
        @Query("countrycodes") String countrycodes,
        @Query("viewbox") String viewbox,
        @Query("bounded") int bounded,
        @Query("limit") int limit,
        @Query("accept-language") String acceptlanguage);

}
