/*
 * Place of a ride, holding address texts and two positions. Each position is kept as a pair of
 * boxed Doubles, so an unknown position (null) differs from 0,0. LatLng objects are built on each
 * get call rather than stored.
 */
package com.galnodor.domain.places;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A place of a ride (origin or destination): its address texts, its position and the reference
 * position it was searched from.
 */
public class Place implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private String fullAddress;
    private String district;
    private String city;
    private String number;
    /**
     * lat and lng are written together by the constructor and setLatLng. getLatLng gives null if
     * either one is null.
     */
    private Double lat;
    private Double lng;
    private Double refLat;
    private Double refLng;

    public Place() {
    }

    /**
     * The primitive doubles are boxed, so a place built here always has both positions. Its name,
     * district, city and number stay null.
     */
    public Place(String address, String fullAddress, double lat, double lng, double refLat, double refLng) {
        this.address = address;
        this.fullAddress = fullAddress;
        this.lat = lat;
        this.lng = lng;
        this.refLat = refLat;
        this.refLng = refLng;
    }

    /** The position, or null when unknown. */
    @Nullable
    public LatLng getLatLng() {
        return lat == null || lng == null ? null : new LatLng(lat, lng);
    }

    public void setLatLng(@Nullable LatLng latLng) {
        // A null argument clears both coordinates, so getLatLng then returns null.
        this.lat = latLng == null ? null : latLng.latitude;
        this.lng = latLng == null ? null : latLng.longitude;
    }

    @Nullable
    public LatLng getReferenceLatLng() {
        // No setter fills the reference position. Only the six-argument constructor does, so a
        // place made with the empty constructor returns null here.
        return refLat == null || refLng == null ? null : new LatLng(refLat, refLng);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
