// Stand-in for the Parse Android SDK (com.parse): a latitude/longitude pair stored in a field.
package com.parse;

import java.io.Serializable;

public class ParseGeoPoint implements Serializable {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private final double latitude;
    private final double longitude;

    /**
     * No range check here. The Parse SDK throws IllegalArgumentException for a latitude outside
     * -90..90 or a longitude outside -180..180.
     */
    public ParseGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    /** Great-circle (haversine) distance. */
    public double distanceInKilometersTo(ParseGeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParseGeoPoint && ((ParseGeoPoint) o).latitude == latitude
                && ((ParseGeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override
    public String toString() { return "ParseGeoPoint[" + latitude + "," + longitude + "]"; }
}
