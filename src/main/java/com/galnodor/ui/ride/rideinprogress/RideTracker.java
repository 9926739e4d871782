package com.galnodor.ui.ride.rideinprogress;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.common.AppUtils;
import com.galnodor.common.MapMarkerHelper;
import com.galnodor.common.ParseKeys;
import com.galnodor.data.AppConfigCloud;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Follows the ride on screen: every {@link #INTERVAL_MS} it reads the ride's driver position (the
 * "localizacao" of the row the ride's "taxista" pointer names) and sends the local broadcast
 * "DRIVER_LOCATION_UPDATE" ("lat", "lng", "rotation" = bearing from the previous point), and
 * "CONNECTION_CHANGED" ("isConnected") whenever the connectivity differs from the last check.
 * Started by the first {@link #setRideId}, stopped by {@link #stop}.
 */
public class RideTracker {

  static final long INTERVAL_MS = 10_000;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String rideId;
  private boolean running;
  private boolean connected = true;
  private LatLng lastPosition;
  private double rotation;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      checkConnection();
      if (connected) {
        readDriverPosition();
      }
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  /** The config is the screen's; no setting of it bears on tracking. */
  public RideTracker(Context context, AppConfigCloud config) {
    this.context = context.getApplicationContext();
  }

  public void setRideId(String rideId) {
    this.rideId = rideId;
    if (!running && rideId != null) {
      running = true;
      handler.post(tick);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }

  private void checkConnection() {
    boolean online = AppUtils.isOnline(context);
    if (online != connected) {
      connected = online;
      Intent intent = new Intent("CONNECTION_CHANGED");
      intent.putExtra("isConnected", online);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  private void readDriverPosition() {
    ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
    query.getInBackground(rideId, (ride, e) -> {
      if (!running || e != null || ride == null) return;
      ParseObject driver = ride.getParseObject(ParseKeys.DRIVER);
      if (driver == null) return;
      driver.fetchInBackground((GetCallback<ParseObject>) (row, fetchError) -> {
        if (!running || fetchError != null || row == null) return;
        ParseGeoPoint point = row.getParseGeoPoint("localizacao");
        if (point != null) sendPosition(new LatLng(point.getLatitude(), point.getLongitude()));
      });
    });
  }

  private void sendPosition(LatLng position) {
    if (lastPosition != null && !lastPosition.equals(position)) {
      rotation = MapMarkerHelper.INSTANCE.computeBearing(lastPosition, position);
    }
    lastPosition = position;
    Intent intent = new Intent("DRIVER_LOCATION_UPDATE");
    intent.putExtra("lat", position.latitude);
    intent.putExtra("lng", position.longitude);
    intent.putExtra("rotation", rotation);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
