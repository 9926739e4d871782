package com.galnodor.ui.ride.rideinprogress;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.MobAppsApplication;
import com.galnodor.common.MapMarkerHelper;
import com.galnodor.data.RideStatus;
import com.galnodor.data.category.Category;
import com.galnodor.domain.resources.TranslationHelper;
import com.galnodor.models.Ride;
import com.galnodor.passageiro.debug.R;
import com.galnodor.services.ForegroundService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.parse.ParseGeoPoint;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Map and ride state shared by the ride-in-progress screen (TrafficCorrida): the driver and pickup
 * markers, the route lines (driver to pickup while the driver is on the way, pickup to destination),
 * the camera, the vehicle icon, the connection warning and the ride tracker.
 */
public class BaseRideActivity extends AppCompatActivity implements OnMapReadyCallback {

  protected Ride ride;
  protected Category category;
  protected TranslationHelper textProvider;
  protected RideTracker rideTracker;
  protected String vehicleColor;
  protected GoogleMap googleMap;
  protected SupportMapFragment mapFragment;
  protected Marker driverMarker;
  protected Marker pickupMarker;
  protected Polyline routePolyline;
  protected Polyline secondRoutePolyline;
  protected List<LatLng> routePoints;
  protected String timeCar;
  protected String distanceCarText;
  protected int totalDirections;

  /** Last known driver position; kept until the map is ready. */
  private LatLng driverPosition;
  private String markerTitle;
  private String markerSnippet;
  private Snackbar connectionWarning;

  public MobAppsApplication getAppData() {
    return (MobAppsApplication) getApplication();
  }

  /** Starts following the ride: the foreground service keeps the app alive while it runs. */
  protected void initBase() {
    ForegroundService.Companion.start(this);
  }

  @Override
  protected void onDestroy() {
    if (rideTracker != null) {
      rideTracker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onMapReady(GoogleMap map) {
    googleMap = map;
    drawMap();
  }

  /** The colour's own marker drawable when the driver has a colour, else the category's icon. */
  protected BitmapDescriptor getVehicleIcon() {
    if (vehicleColor != null) {
      return BitmapDescriptorFactory.fromResource(MapMarkerHelper.INSTANCE.getResourceIdByColor(this, vehicleColor, false));
    }
    if (category != null) {
      return BitmapDescriptorFactory.fromResource(category.getIconRes());
    }
    return null;
  }

  protected void updateDriverMarkerInfo(String driverName, String driverPhotoUrl, String carInfo) {
    markerTitle = driverName;
    markerSnippet = carInfo;
    if (driverMarker != null) {
      driverMarker.setTitle(driverName);
      driverMarker.setSnippet(carInfo);
      driverMarker.showInfoWindow();
    }
  }

  protected void setDriverLocation(ParseGeoPoint location) {
    if (location == null) return;
    driverPosition = new LatLng(location.getLatitude(), location.getLongitude());
    drawMap();
  }

  protected void moveDriverMarker(double lat, double lng, double rotation) {
    driverPosition = new LatLng(lat, lng);
    if (driverMarker == null) {
      drawMap();
      return;
    }
    MapMarkerHelper.INSTANCE.animateMarker(driverMarker, driverPosition, 3000);
    driverMarker.setRotation((float) rotation);
    if (routePolyline != null && pickupMarker != null && isDriverOnTheWay()) {
      routePoints = pointsOf(driverPosition, pickupMarker.getPosition());
      routePolyline.setPoints(routePoints);
    }
  }

  /** Frames the driver and the pickup point (or the one of them that is known). */
  protected void updateCamera() {
    if (googleMap == null) return;
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    int count = 0;
    if (driverMarker != null) {
      bounds.include(driverMarker.getPosition());
      count++;
    }
    if (pickupMarker != null && isDriverOnTheWay()) {
      bounds.include(pickupMarker.getPosition());
      count++;
    }
    if (count == 0) return;
    if (count == 1) {
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 16));
    } else {
      googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150));
    }
  }

  protected void showConnectionWarning() {
    if (connectionWarning != null && connectionWarning.isShown()) return;
    connectionWarning = Snackbar.make(findViewById(android.R.id.content),
            R.string.ride_connection_warning, Snackbar.LENGTH_INDEFINITE);
    connectionWarning.show();
  }

  protected void dismissConnectionWarning() {
    if (connectionWarning != null) {
      connectionWarning.dismiss();
      connectionWarning = null;
    }
  }

  /** Tells the passenger the ride's PIN code (shown when the ride starts with the PIN feature on). */
  protected void showPinCodeNotice() {
    Snackbar.make(findViewById(android.R.id.content),
            getString(R.string.ride_pin_notice, getAppData().getPrefs().getPinCode()), Snackbar.LENGTH_LONG).show();
  }

  /** Whether the ride is still before pickup (accepted, the driver coming). */
  private boolean isDriverOnTheWay() {
    return RideStatus.ACCEPTED.equalsIgnoreCase(getAppData().getPrefs().getRideStatus());
  }

  /**
   * Draws what is known once the map is ready: the pickup marker and the pickup-to-destination
   * line while the driver is on the way, the driver marker, and the driver-to-pickup route.
   */
  private void drawMap() {
    if (googleMap == null) return;
    boolean onTheWay = isDriverOnTheWay();
    LatLng pickup = null;
    if (ride != null && ride.getOriginGeoPoint() != null) {
      pickup = new LatLng(ride.getOriginGeoPoint().getLatitude(), ride.getOriginGeoPoint().getLongitude());
    }
    if (pickupMarker == null && pickup != null && onTheWay) {
      pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickup)
              .title(getString(R.string.ride_pickup_marker)));
      LatLng destination = destinationOf(ride);
      if (destination != null) {
        secondRoutePolyline = googleMap.addPolyline(new PolylineOptions()
                .addAll(pointsOf(pickup, destination)).color(Color.GRAY).width(8));
      }
    }
    if (driverPosition != null) {
      if (driverMarker == null) {
        MarkerOptions options = new MarkerOptions().position(driverPosition).title(markerTitle).snippet(markerSnippet);
        BitmapDescriptor icon = getVehicleIcon();
        if (icon != null) options.icon(icon);
        driverMarker = googleMap.addMarker(options);
      } else {
        driverMarker.setPosition(driverPosition);
      }
      if (pickup != null && onTheWay) {
        routePoints = pointsOf(driverPosition, pickup);
        if (routePolyline == null) {
          routePolyline = googleMap.addPolyline(new PolylineOptions().addAll(routePoints)
                  .color(Color.BLACK).width(10));
        } else {
          routePolyline.setPoints(routePoints);
        }
      }
    }
    updateCamera();
  }

  private static List<LatLng> pointsOf(LatLng from, LatLng to) {
    List<LatLng> points = new ArrayList<>();
    points.add(from);
    points.add(to);
    return points;
  }

  /** The first [lat, lng] pair of the ride's final coordinates, or null. */
  private static LatLng destinationOf(Ride ride) {
    try {
      JSONArray coordinates = ride.getDestinyLatLng();
      if (coordinates == null || coordinates.length() == 0) return null;
      JSONArray first = coordinates.getJSONArray(0);
      return new LatLng(first.getDouble(0), first.getDouble(1));
    } catch (Exception e) {
      return null;
    }
  }
}
