package com.galnodor.ui.riderequest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.MobAppsApplication;
import com.galnodor.adapter.ItemClickListener;
import com.takusemba.spotlight.Spotlight;
import com.galnodor.core.Analytics;
import com.galnodor.data.SessionManager;
import com.galnodor.domain.places.Place;
import com.galnodor.models.Service;
import com.galnodor.passageiro.debug.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Map, places and route of the ride request screen. The subclass assigns {@link #mapFragment}
 * and calls getMapAsync(this); everything drawn on the map waits for {@link #onMapReady}.
 * A tap on a service page ({@link #onItemClick}) reaches {@link #onServiceSelected}.
 */
public abstract class BaseRequestActivity extends AppCompatActivity implements OnMapReadyCallback, ItemClickListener<Service> {

    /** Launch extras read by {@link #handleIntent(Intent)}. */
    public static final String EXTRA_ORIGIN_LAT = "originLat";
    public static final String EXTRA_ORIGIN_LNG = "originLng";
    public static final String EXTRA_ORIGIN_ADDRESS = "originAddress";
    public static final String EXTRA_DESTINY_LAT = "destinyLat";
    public static final String EXTRA_DESTINY_LNG = "destinyLng";
    public static final String EXTRA_DESTINY_ADDRESS = "destinyAddress";
    public static final String EXTRA_VOUCHER = "voucher";

    private static final float CONFIRM_ZOOM = 17f;
    private static final int ROUTE_PADDING = 120;

    protected SupportMapFragment mapFragment;
    protected GoogleMap googleMap;
    protected boolean mapReady = false;

    protected Marker originMarker;
    protected Marker destinyMarker;
    protected Polyline routePolyline;
    /** Points of the route; an encoded route is kept in {@link #polyline}. */
    protected List<LatLng> routePoints;
    protected String polyline;

    /** Distance and time of the route, -1 while unknown. */
    protected double distance = -1;
    protected double time = -1;
    protected String expectedTime;
    protected String voucherCode = "";
    protected String complementText;
    protected boolean hasToll = false;

    protected Place originPlace = new Place();
    protected Place destinyPlace = new Place();

    protected Spotlight spotlight;

    /** True while the request can be edited (map gestures, payment row). */
    private boolean editable = true;

    private SessionManager session() {
        return ((MobAppsApplication) getApplication()).getSession();
    }

    /**
     * Called when a service page is picked.
     */
    public abstract void onServiceSelected(Service service);

    /** The origin and the destination outlive a recreation of the screen. */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("originPlace", originPlace);
        outState.putSerializable("destinyPlace", destinyPlace);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        originPlace = (Place) savedInstanceState.getSerializable("originPlace");
        destinyPlace = (Place) savedInstanceState.getSerializable("destinyPlace");
    }

    @Override
    public void onItemClick(Service item) {
        onServiceSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        mapReady = true;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(editable);
        if (routePoints != null) {
            drawPolyline(null);
        } else if (polyline != null) {
            drawPolyline(polyline);
        } else {
            showDefaultRoute();
        }
    }

    /**
     * Reads the origin, the destination and the voucher from the launching intent. Without origin
     * extras (a request resumed after a restart) the places saved in the session are used.
     */
    protected void handleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_ORIGIN_LAT) && intent.hasExtra(EXTRA_ORIGIN_LNG)) {
            double lat = intent.getDoubleExtra(EXTRA_ORIGIN_LAT, 0);
            double lng = intent.getDoubleExtra(EXTRA_ORIGIN_LNG, 0);
            String address = intent.getStringExtra(EXTRA_ORIGIN_ADDRESS);
            originPlace = new Place(address, address, lat, lng, lat, lng);
            if (intent.hasExtra(EXTRA_DESTINY_LAT) && intent.hasExtra(EXTRA_DESTINY_LNG)) {
                String destinyAddress = intent.getStringExtra(EXTRA_DESTINY_ADDRESS);
                destinyPlace = new Place(destinyAddress, destinyAddress,
                        intent.getDoubleExtra(EXTRA_DESTINY_LAT, 0), intent.getDoubleExtra(EXTRA_DESTINY_LNG, 0), lat, lng);
            }
        } else {
            Place savedOrigin = session().getOriginPlace();
            if (savedOrigin != null) {
                originPlace = savedOrigin;
            }
            Place savedDestiny = session().getDestinyPlace();
            if (savedDestiny != null) {
                destinyPlace = savedDestiny;
            }
        }
        String voucher = intent.getStringExtra(EXTRA_VOUCHER);
        voucherCode = voucher != null ? voucher : "";
    }

    /**
     * Details of a service: its name, description and price.
     */
    protected void setServiceInfo(String name, String description, Double price, String id) {
        StringBuilder message = new StringBuilder();
        if (description != null && !description.isEmpty()) {
            message.append(description).append("\n\n");
        }
        if (price != null) {
            message.append(getString(R.string.request_service_info_price, formatPrice(price)));
        }
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(message.toString())
                .setPositiveButton(R.string.request_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Same currency text as the confirm button: the Brazilian symbol and two decimals.
     */
    protected String formatPrice(double price) {
        return Currency.getInstance(new Locale("pt", "BR")).getSymbol() + new DecimalFormat("0.00").format(price);
    }

    /**
     * Markers at the origin and the destination and the route between them (the route points,
     * else a straight line), with the camera fitted to both.
     */
    protected void showDefaultRoute() {
        hideOriginPin();
        if (googleMap == null) {
            return;
        }
        if (routePoints != null && !routePoints.isEmpty()) {
            drawPolyline(null);
            return;
        }
        placeMarkers();
        LatLng origin = originPlace.getLatLng();
        LatLng destiny = destinyPlace.getLatLng();
        if (origin == null) {
            return;
        }
        if (destiny == null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, CONFIRM_ZOOM));
            return;
        }
        removeRoute();
        routePolyline = googleMap.addPolyline(new PolylineOptions().add(origin, destiny).geodesic(true)
                .width(8f).color(Color.DKGRAY));
        fitCamera(Arrays.asList(origin, destiny));
    }

    /**
     * Draws an encoded route, or {@link #routePoints} when {@code encoded} is null.
     */
    protected void drawPolyline(String encoded) {
        List<LatLng> points = encoded == null ? routePoints : PolyUtil.decode(encoded);
        if (points == null || points.isEmpty()) {
            return;
        }
        routePoints = points;
        if (googleMap == null) {
            return;
        }
        placeMarkers();
        removeRoute();
        routePolyline = googleMap.addPolyline(new PolylineOptions().addAll(points).width(8f).color(Color.DKGRAY));
        fitCamera(points);
    }

    /**
     * Confirmation step: the route and the destination leave the map, the camera centres on the
     * origin and the centre pin lets the user adjust it; the origin marker follows the camera.
     */
    protected void resetRoute() {
        findViewById(R.id.originMaker).setVisibility(View.VISIBLE);
        findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.VISIBLE);
        if (googleMap == null) {
            return;
        }
        removeRoute();
        if (destinyMarker != null) {
            destinyMarker.remove();
            destinyMarker = null;
        }
        LatLng origin = originPlace.getLatLng();
        if (origin != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, CONFIRM_ZOOM));
        }
        if (originMarker != null) {
            originMarker.setVisible(false);
        }
        googleMap.setOnCameraIdleListener(() -> {
            if (originMarker != null) {
                originMarker.setPosition(googleMap.getCameraPosition().target);
            }
        });
    }

    protected void showTollInfo() {
        Toast.makeText(this, R.string.request_toll_notice, Toast.LENGTH_LONG).show();
    }

    protected void showPromotionApplied() {
        Toast.makeText(this, R.string.request_promotion_applied, Toast.LENGTH_LONG).show();
    }

    protected void showStatusMessage(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void trackScreen(String screenName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("screen", screenName);
        Analytics.events.log("screen_view", params);
    }

    /**
     * Callers pass TRUE when the search ends (the request can be edited again) and FALSE while
     * a driver is searched for: then the map gestures and the payment row are locked.
     */
    protected void setEditable(Boolean editable) {
        this.editable = Boolean.TRUE.equals(editable);
        if (googleMap != null) {
            googleMap.getUiSettings().setAllGesturesEnabled(this.editable);
        }
        View paymentRow = findViewById(R.id.linearMethodPay);
        if (paymentRow != null) {
            paymentRow.setEnabled(this.editable);
        }
    }

    private void hideOriginPin() {
        View pin = findViewById(R.id.originMaker);
        if (pin != null) {
            pin.setVisibility(View.GONE);
        }
        if (googleMap != null) {
            googleMap.setOnCameraIdleListener(null);
        }
    }

    private void placeMarkers() {
        LatLng origin = originPlace.getLatLng();
        if (origin != null) {
            if (originMarker == null) {
                originMarker = googleMap.addMarker(new MarkerOptions().position(origin).title(originPlace.getAddress())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            } else {
                originMarker.setPosition(origin);
                originMarker.setVisible(true);
            }
        }
        LatLng destiny = destinyPlace.getLatLng();
        if (destiny != null) {
            if (destinyMarker != null) {
                destinyMarker.remove();
            }
            destinyMarker = googleMap.addMarker(new MarkerOptions().position(destiny).title(destinyPlace.getAddress()));
        }
    }

    private void removeRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }

    private void fitCamera(List<LatLng> points) {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng point : points) {
            bounds.include(point);
        }
        // Before the map view is laid out the bounds need an explicit size.
        View mapView = mapFragment != null ? mapFragment.getView() : null;
        if (mapView != null && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), ROUTE_PADDING));
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), metrics.widthPixels, metrics.heightPixels, ROUTE_PADDING));
        }
    }
}
