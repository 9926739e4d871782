/*
 * Shows a passenger's ride while it is in progress: driver details, map marker, status text and
 * the cancel, call, chat and emergency actions. The ride is loaded from the server by the id in
 * the start intent, or from the local datastore when it is restored. Each load then goes through
 * applyRaceStatus, which sends it to the boarding, arrival, cancellation or rating handling.
 * Status changes and driver positions also arrive as local broadcasts through statusReceiver,
 * which calls the same handlers. Driver data comes from the "getDriver" cloud function and is
 * cached in fields that refreshRaceViews redraws and that onSaveInstanceState keeps across
 * recreation.
 */
package com.galnodor.ui.ride.rideinprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.maps.android.PolyUtil;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.galnodor.common.AppUtils;
import com.galnodor.common.ParseKeys;
import com.galnodor.core.Analytics;
import com.galnodor.core.ChatModels;
import com.galnodor.data.LocalStore;
import com.galnodor.data.PreferredRace;
import com.galnodor.data.RideStatus;
import com.galnodor.models.Driver;
import com.galnodor.models.PaymentMethods;
import com.galnodor.models.Ride;
import com.galnodor.passageiro.debug.R;
import com.galnodor.services.ForegroundService;
import com.galnodor.ui.chat.ChatActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ridecancel.CancelRideActivity;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Map and ride fields such as googleMap, driverMarker, pickupMarker, routePolyline, routePoints,
 * ride, category, textProvider and rideTracker are not declared here and come from
 * BaseRideActivity.
 */
public class TrafficCorrida extends BaseRideActivity {

  private final String logTag = "TrafficRace";

  private NotificationManager notificationManager;
  private TextView driverNameView;
  private TextView carModelView;
  private TextView permitNumberView;
  private ImageView driverPhotoView;
  private TextView estimatedTimeView;
  private TextView driverRatingView;
  private TextView paymentMethodView;

  private CardView callButton;
  private CardView routeButton;


  private LinearLayout statusLayout;
  private TextView statusText;

  private LinearLayout cancelButton;
  private CardView chatButton;

  private SlidingUpPanelLayout slidingPanel;

  /**
   * Holds the running photo expand or collapse animation, so that a new one can cancel it first.
   * It is null when no animation runs.
   */
  private Animator currentAnimator;
  /**
   * Set in onCreate from the platform's short animation time and used by both photo animations.
   */
  private int animationDuration;
  /**
   * Built once on the first arrival and then reused, so repeated arrival events never stack
   * several dialogs.
   */
  private AlertDialog arrivedDialog;
  /**
   * Holds whichever cancel confirmation is showing. The refuse dialog and the fee dialog both
   * store themselves here.
   */
  private AlertDialog confirmDialog;
  private String driverPhone;
  /**
   * Holds only the first word of the driver's name, as set in onDriverFetched.
   */
  private String driverName;

  private LocalStore dataStore;
  /**
   * A formatted "payment method" label, kept across recreation through the saved state.
   */
  private String paymentMethod;



  private String permitNumber;

  private String carInfo;
  private String driverRating;
  private String driverId;
  private String driverPhotoUrl;



  /**
   * Set when a cancellation by the passenger or by the driver goes through. handleCancelRequest
   * uses it to choose between leaving the screen and asking again.
   */
  private boolean rideCancelled = false;

  private float zoomLevel;
  private final int callPermissionRequestCode = 20; // Request code used when calling the driver
  private ProgressDialog loadingDialog;
  /**
   * Set true in onCreate and onResume and cleared only in onDestroy, so it stays true while the
   * screen is paused.
   */
  public static boolean isRaceScreenOpen;
  /**
   * Set true on ON_COURSE and cleared on the other active statuses. It blocks cancelling and stops
   * driver marker info updates.
   */
  public boolean passengerBoarded = false;
  /**
   * Cleared in onDestroy only when it still points at this object, so a newer instance created
   * before the old one is destroyed keeps its reference.
   */
  public static TrafficCorrida instance;
  private boolean isMapReady = false;

  /**
   * Only saved and restored in the instance-state methods of this class.
   */
  private boolean needDirectionsRequest = false;
  /**
   * Static, so it outlives a single instance within the process. It is also written to the saved
   * state.
   */
  private static String polyline;
  /**
   * These three indices are only carried through onSaveInstanceState and onRestoreInstanceState
   * here.
   */
  private int nextAnimationIndex;
  private int animationIndex;
  private int lastCarAnimationIndex;



  private final int panicRequestCode = 21; // Request code used for the emergency call
  /**
   * Non-null while the second-race notice is on screen. applyRaceStatus checks it so that the
   * notice is shown once.
   */
  private Snackbar secondRaceSnackbar = null;


  /**
   * Positive button of the fee dialog, which is the last step of a passenger cancellation.
   */
  private void onCancelRaceConfirmed(DialogInterface dialogInterface, int i) {
    // Clears the special-payment flag that onRaceLoaded sets for PIX rides.
    getAppData().getPrefs().setSpecialPayment(false);

    if (this.ride==null){

      // With no ride in memory, a pointer is built from the stored ride id so that the fetch can
      // load it.
      this.ride = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS,getAppData().getPrefs().getRideId());

    }
    // The ride is refreshed from the server, off the UI thread, before its status is compared.
    // Only ACCEPTED or DRIVER_ARRIVED are changed to canceled-by-passenger. Any other status is
    // left as it is, but the local cancel flow below still runs. When the refresh fails, the ride
    // stays active and so does this screen, with the connection problem shown.
    ride.fetchInBackground((GetCallback<ParseObject>) (fetched, e) -> {
      if (e != null) {
        e.printStackTrace();
        Toast.makeText(getBaseContext(), getString(R.string.traffic_race_connection_problem), Toast.LENGTH_LONG).show();
        return;
      }
      if (ride.getParseObject(ParseKeys.STATUS)
              .getObjectId()
              .equalsIgnoreCase(RideStatus.ACCEPTED) ||
              ride.getParseObject(ParseKeys.STATUS)
                      .getObjectId()
                      .equalsIgnoreCase(RideStatus.DRIVER_ARRIVED)) {
        // The save is not awaited, so the screen moves on whether or not it reaches the server.
        ride.put(ParseKeys.STATUS, RideStatus.canceledByPassenger());
        Analytics.INSTANCE.logEvent("race_canceled_passanger", new HashMap<>());
        ride.saveInBackground();
      }
      // Clears the stored category so that onCreate on a later ride does not pick up this ride's
      // texts.
      getAppData().getPrefs().setCategory(null);
      // Set before handleCancelRequest runs, so that method takes the branch that opens
      // CancelRideActivity instead of showing the refuse dialog again.
      this.rideCancelled = true;
      onBackPressed();
      ForegroundService.Companion.stop(this);
      // When the passenger has not boarded, this finishes into CancelRideActivity. When the
      // passenger has boarded, it shows the cannot-cancel message and checks the status again.
      handleCancelRequest();
    });
  }

  private void onKeepRaceClicked(DialogInterface dialogInterface, int i) {
    confirmDialog.dismiss();
  }

  private void onDriverPhotoClicked(View view) {
    animateImageExpand(view, driverPhotoView.getDrawable());
  }

  /**
   * Neutral button of the ride-cancelled dialog. It clears the ride state and leaves this screen
   * for good.
   */
  private void onCanceledByDriverOk(DialogInterface dialog, int which) {
    dialog.dismiss();
    rideCancelled = true;
    super.dismissConnectionWarning();
    getAppData().getPrefs().setRaceScreenActive(false);
    // Deletes any stored preferred-race record, so it does not carry over once the ride is
    // cancelled.
    PreferredRace preferRace = dataStore.get(PreferredRace.class, ParseKeys.PREFERRED_RACE_KEY);
    if (preferRace!=null){
      dataStore.delete(preferRace);
    }
    Intent in = new Intent(this, MainActivity.class);
    // A ride that still carries its request data sends the passenger to ConfirmarActivity with the
    // ride as the "race" extra. Otherwise the passenger goes to MainActivity.
    if (ride != null && ride.has(ParseKeys.REQUEST_DATA)){
      in = new Intent(this, ConfirmarActivity.class);
      in.putExtra("race", ride);
    }


    Analytics.INSTANCE.logEvent("race_canceled_driver", new HashMap<>());
    // CLEAR_TOP removes the activities above the target, and finish() closes this screen as well.
    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ForegroundService.Companion.stop(this);
    startActivity(in);
    finish();

  }

  /**
   * The empty override makes the back key do nothing. The screen is left only through the cancel,
   * cancelled-by-driver or rating flows.
   */
  @Override
  public void onBackPressed() {
  }

  /**
   * Callback for refreshing the ride already held in memory. The status is written to prefs before
   * it is applied, so code that reads prefs, such as updateDriverViews, sees the new value.
   */
  private void onRaceFetched(ParseObject object, ParseException e) {
    if (e == null) {
      ride = (Ride) object;
      getAppData().getPrefs().setRideStatus(ride.getParseObject(ParseKeys.STATUS).getObjectId());
      applyRaceStatus(ride.getParseObject(ParseKeys.STATUS).getObjectId());
    } else {
      e.printStackTrace();
    }
  }


  private void onArrivedDialogOk(DialogInterface dialog, int which) {
    // Checks isFinishing so the dialog is not dismissed while the activity is closing.
    if (!isFinishing() && dialog != null) dialog.dismiss();
  }



  /**
   * Callback for the server query made when no ride is in memory. Unlike onRaceFetched, it also
   * loads the category and redraws the driver views. An error is silently ignored.
   */
  private void onCloudRaceLoaded(ParseObject race, ParseException e) {
    if (e == null) {
      ride = (Ride) race;
      loadRideDetails();
      getAppData().getPrefs().setRideStatus(ride.getParseObject(ParseKeys.STATUS).getObjectId());
      refreshRaceViews(false);
      applyRaceStatus(ride.getParseObject(ParseKeys.STATUS).getObjectId());
    }
  }

  private void onSecondRaceSnackbarAction(View v) {
    secondRaceSnackbar.dismiss();
    // Clearing the field lets a later ACCEPTED status show the notice again.
    secondRaceSnackbar = null;
  }

  /**
   * Callback for loading the ride from the local datastore. It applies the status stored in prefs,
   * not the status pointer of the restored object.
   */
  private void onRaceRestored(ParseObject race, ParseException e) {
    if (e == null && race != null) {
      ride = (Ride) race;
      loadRideDetails();
      refreshRaceViews(false);
      applyRaceStatus(getAppData().getPrefs().getRideStatus());
      if (ride.getParseObject(ParseKeys.CHAT) != null) {
        // The stored chat id is overwritten only when it is missing or differs from the ride's
        // chat.
        if (getAppData().getPrefs().getChatId() == null ||
                !getAppData().getPrefs().getChatId().equals(ride.getParseObject(ParseKeys.CHAT).getObjectId())) {
          getAppData().getPrefs().setChatId(ride.getParseObject(ParseKeys.CHAT).getObjectId());
        }
      }
    }

    // Runs even when the restore failed. With ride still null, checkRaceStatusInCloud then queries
    // the server by the stored ride id.
    checkRaceStatusInCloud();
  }

  /**
   * Reverses animateImageExpand: it moves the overlay from where it is now back to the thumbnail
   * bounds and scale that were captured when it expanded. The end and cancel listeners run the
   * same restore, so an interrupted collapse still leaves the panel collapsed, touchable and the
   * thumbnail visible again.
   */
  private void animateImageBack(final ImageView image, final Rect startBounds,
                                final float startScaleFinal, View imageView, View view) {
    if (currentAnimator != null) {
      // Cancelling triggers the old animator's cancel listener, which clears currentAnimator
      // before the new set is stored.
      currentAnimator.cancel();
    }

    AnimatorSet set = new AnimatorSet();

    set.play(ObjectAnimator.ofFloat(image, View.X, startBounds.left))
            .with(ObjectAnimator.ofFloat(image, View.Y, startBounds.top))
            .with(ObjectAnimator.ofFloat(image, View.SCALE_X, startScaleFinal))
            .with(ObjectAnimator.ofFloat(image, View.SCALE_Y, startScaleFinal));

    set.setDuration(animationDuration);
    set.setInterpolator(new DecelerateInterpolator());

    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setTouchEnabled(true);
        findViewById(R.id.content).setVisibility(View.VISIBLE);

        imageView.setAlpha(1f);
        image.setVisibility(View.GONE);
        currentAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setTouchEnabled(true);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        imageView.setAlpha(1f);
        image.setVisibility(View.GONE);
        currentAnimator = null;
      }
    });

    set.start();
    currentAnimator = set;
  }

  /**
   * Passes request code 20 to AppUtils.callPhone. If a permission prompt results,
   * onRequestPermissionsResult calls this method again once the permission is granted.
   */
  private void callDriver() {


    AppUtils.callPhone(
            this,
            this.driverPhone,
            callPermissionRequestCode);
  }



  /**
   * Second step of a passenger cancellation. "Yes" leads to onCancelRaceConfirmed and "No" only
   * dismisses the dialog.
   */
  private void showCancelFeeDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setCancelable(false);
    dialog.setTitle(getString(R.string.traffic_race_cancel_question_two));

    // The fee message is added only when the fee is enabled. Otherwise the dialog shows just the
    // title and the two buttons.
    if (getAppData().getConfig().cancelFeeEnabled) {
      Currency cur = Currency.getInstance(new Locale("pt", "BR"));
      // The symbol comes from the currency of the pt-BR locale, and the amount is formatted with
      // two decimals in the device locale. For example, 5.0 gives the symbol followed by "5.00",
      // or "5,00" under a comma locale.
      String price = cur.getSymbol() + String.format("%.2f", getAppData().getConfig().cancelFeeValue);

      // A fee window of 0 minutes uses the message that takes only the price. Any other value,
      // such as 3, also fills in the minutes as the text "3".
      if (getAppData().getConfig().cancelFeeMinutes == 0) {
        dialog.setMessage(getString(R.string.activity_ride_in_progress_rate_cancel_ride_message_type_2, price));
      } else {
        dialog.setMessage(getString(R.string.activity_ride_in_progress_rate_cancel_ride_message_type_1, price, getAppData().getConfig().cancelFeeMinutes + ""));
      }
    }

    dialog.setPositiveButton(getString(R.string.traffic_race_yes),
            (dialogInterface, i) -> onCancelRaceConfirmed(dialogInterface, i));
    dialog.setNegativeButton(getString(R.string.traffic_race_no),
            (dialogInterface, i) -> onKeepRaceClicked(dialogInterface, i));
    confirmDialog = dialog.create();
    confirmDialog.show();
  }

  /**
   * First step of a passenger cancellation. The positive button dismisses it and opens the fee
   * dialog through onCancelRefuseConfirmed.
   */
  private void showCancelRefuseDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setCancelable(false);
    dialog.setTitle(getResources().getString(R.string.traffic_race_cancel_question));
    dialog.setMessage(textProvider.getText(R.array.traffic_race_cancel_refuse_multi));

    dialog.setPositiveButton("Sim", (dialogInterface, i) -> onCancelRefuseConfirmed(dialogInterface, i));
    dialog.setNegativeButton("N\u00e3o", (dialogInterface, i) -> onCancelRefuseDismissed(dialogInterface, i));
    confirmDialog = dialog.create();
    confirmDialog.show();
  }

  /**
   * Also publishes a Driver built from these values to ChatModels. The phone number is taken from
   * the driverPhone field rather than from a parameter.
   */
  private void updateDriverViews(String driverName,
                                 String carInfo,
                                 String permitNumber,
                                 String driverPhotoUrl,
                                 String driverRating) {

    driverNameView.setText(driverName);
    carModelView.setText(carInfo);

    Driver driver = new Driver();
    driver.setPhotoUrl(driverPhotoUrl);
    driver.setName(driverName);
    driver.setPhone(driverPhone);
    ChatModels.INSTANCE.setDriver(driver);
    if (driverRating != null) {

      // A rating longer than one character is parsed and shown with two decimals, so "4.8" becomes
      // "4.80". A single character such as "5" is shown unchanged.
      if (driverRating.length() > 1) {
        driverRatingView.setText(String.format("%.2f", Double.parseDouble(driverRating)));
      } else {
        driverRatingView.setText(driverRating);
      }
    }

    // matches("") is true only for an empty string, so the permit line is shown for any non-empty
    // number. This method never hides it again.
    if (permitNumber != null && !permitNumber.matches("")) {
      permitNumberView.setVisibility(View.VISIBLE);
      permitNumberView.setText(getString(R.string.traffic_race_number, permitNumber));
    }

    // The marker icon is recoloured only when the color, the marker and the map all exist, and
    // only when getVehicleIcon returns an icon.
    if (vehicleColor != null && driverMarker != null && googleMap
            != null) {

      BitmapDescriptor descriptor = getVehicleIcon();
      if (descriptor != null) {
        driverMarker.setIcon(descriptor);
      }
    }

    // Glide refuses to start a load for a destroyed activity, so the images load only while this
    // screen is alive.
    if (!this.isFinishing() && !this.isDestroyed()) {

      if (driverPhotoUrl != null) {
        Glide.with(this).load(driverPhotoUrl)
                .circleCrop().placeholder(R.drawable.photo_perfil)
                .into(driverPhotoView);

        // Tapping the photo opens the zoom animation, but only when a real photo URL exists.
        driverPhotoView.setOnClickListener(this::onDriverPhotoClicked);
      } else {
        Glide.with(this).load(R.drawable.photo_perfil)
                .circleCrop()
                .into(driverPhotoView);
      }
    }

    // The marker info window is updated only before arrival and before boarding. It uses the
    // cached fields, not the parameters.
    String status = getAppData().getPrefs().getRideStatus();
    if (!this.passengerBoarded &&
            !status.equals(RideStatus.DRIVER_ARRIVED)) {
      updateDriverMarkerInfo(this.driverName, this.driverPhotoUrl, this.carInfo);
    }
  }

  /**
   * Handles the ON_COURSE status and is also called from the broadcast receiver. It switches the
   * screen from waiting for pickup to riding.
   */
  private void onPassengerBoarded() {
    Analytics.INSTANCE.logEvent("passanger_boarded", new HashMap<>());

    // Removes all of this app's pending notifications, such as arrival alerts, once the passenger
    // is on board.
    notificationManager.cancelAll();
    passengerBoarded = true;

    statusLayout.setVisibility(View.GONE);

    if (pickupMarker != null) {
      pickupMarker.remove();
    }
    // The estimated time stays visible only when keepEstimatedTime is enabled in the config.
    if (!getAppData().getConfig().keepEstimatedTime && this.estimatedTimeView !=null){
      this.estimatedTimeView.setVisibility(View.GONE);
    }

    if (statusText != null) {
      String onCourseStatus;
      // The category's text provider chooses the text. Without one, element 4 of the string array
      // is used as the fallback.
      if (this.textProvider!=null) {
        onCourseStatus = this.textProvider.getText(
                R.array.traffic_race_embarked_text_multi);
      }else {
        onCourseStatus = getResources().getStringArray(R.array.traffic_race_embarked_text_multi)[4];
      }
      statusText.setText(onCourseStatus);
      TextViewCompat.setAutoSizeTextTypeWithDefaults(statusText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    if (chatButton != null) {
      chatButton.setVisibility(View.GONE);
    }

    // The route lines to the pickup point are removed because they no longer apply after boarding.
    if (routePolyline != null) {
      routePolyline.remove();
    }
    if (secondRoutePolyline != null) {
      secondRoutePolyline.remove();
    }

    if (driverMarker!=null && driverMarker.isInfoWindowShown()) {
      driverMarker.hideInfoWindow();
    }

  }

  /**
   * Asks the "getDriver" cloud function for the driver whose id is in driverId. The result goes to
   * onDriverFetched.
   */
  private void fetchDriverInfo() {
    Log.d(logTag, "getDriver:");
    HashMap<String, String> params = new HashMap<>();
    params.put("driverID", this.driverId);
    ParseCloud.callFunctionInBackground("getDriver", params,
            (FunctionCallback<ParseObject>) (object, e) -> onDriverFetched(object, e));
  }


  /**
   * The dialog is built on the first call and shown only when it is not already showing.
   * showDriverArrivedState runs on every call, so each arrival event places the marker again.
   */
  private void showDriverArrivedDialog() {
    if (arrivedDialog == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      arrivedDialog = dialog.create();
      arrivedDialog.setCancelable(false);
      arrivedDialog.setTitle(getResources().getString(R.string.traffic_race_arrived));
      arrivedDialog.setMessage(textProvider.getText(R.array.traffic_race_driver_arrived_multi));
      arrivedDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.traffic_race_ok), (dialogInterface, i) -> onArrivedDialogOk(dialogInterface, i));
    }
    if (!this.isFinishing() && !this.isDestroyed() && !arrivedDialog.isShowing()) {

      arrivedDialog.show();
    }

    showDriverArrivedState();
  }

  /**
   * SINGLE_TOP reuses an instance already at the top of the stack. The restore extra makes
   * onCreate take the restore branch.
   */
  public static Intent createStartIntent(Context context) {
    Intent intent = new Intent(context, TrafficCorrida.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(ParseKeys.EXTRA_RESTORE_RACE, true);
    return intent;
  }


  /**
   * Chooses the id in this order: the intent's "idCorrida" extra, then the ride's object id, then
   * the id stored in prefs. ride must not be null here.
   */
  private void storeCurrentRaceId() {
    String raceId = getIntent().getStringExtra("idCorrida");

    if (raceId == null) {
      raceId = ride.getObjectId();
    }

    if (raceId == null) {
      raceId = getAppData().getPrefs().getRideId();
    }

    rideTracker.setRideId(raceId);
  }




  /**
   * Runs only while the category is still unknown and the ride has one. Later calls do nothing, so
   * the texts are chosen once per screen.
   */
  private void loadRideDetails() {

    if (category == null &&
            ride.has(ParseKeys.CATEGORY)) {
      category = AppUtils.toCategory(ride.getParseObject(ParseKeys.CATEGORY));
      getAppData().getPrefs().setCategory(category);
      textProvider = AppUtils.textsFor(getBaseContext(),category);
      showDriverOnWayStatus();

    }
  }

  /**
   * Stops the foreground service and hands the ride id to RatingActivity, then closes this screen.
   * ride must be loaded here.
   */
  private void openRatingScreen() {
    Log.d(logTag, "startRatingActivity");

    Analytics.INSTANCE.logEvent("race_ended", new HashMap<>());

    ForegroundService.Companion.stop(this);
    Intent rating = new Intent(this, RatingActivity.class);
    rating.putExtra("idCorrida", ride.getObjectId());
    rating.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(rating);
    finish();
  }

  private void onCancelRefuseConfirmed(DialogInterface dialogInterface, int i) {
    confirmDialog.dismiss();
    showCancelFeeDialog();
  }

  /**
   * Moves the marker to the last route point, or, when there is no route, 50 meters north of the
   * pickup marker (heading 0 in computeOffset). Then the camera is updated.
   */
  private void showDriverArrivedState() {
    statusText.setText(textProvider.getText(R.array.traffic_race_driver_arrived_one_multi));
    if (!getAppData().getConfig().keepEstimatedTime) {
      estimatedTimeView.setVisibility(View.GONE);
    }

    if (routePolyline != null) {
      routePolyline.remove();
    }
    if (secondRoutePolyline != null) {
      secondRoutePolyline.remove();
    }

    // Without a driver marker, the method returns before the camera update.
    if (driverMarker == null) return;

    if (this.routePoints != null &&
            this.routePoints.size() > 0) {
      Log.d("ANIMATION","lista diferente de  null");
      LatLng driverLatLng = this.routePoints.get(this.routePoints.size() - 1);
      if (driverMarker!=null){

        driverMarker.setPosition(driverLatLng);
      }
    } else if (pickupMarker != null) {
      driverMarker.setPosition(com.google.maps.android.SphericalUtil.computeOffset(this.pickupMarker.getPosition(), 50, 0));

    }

    updateCamera();
  }

  private void onCancelRefuseDismissed(DialogInterface dialogInterface, int i) {
    confirmDialog.dismiss();
  }

  private void showDriverOnWayStatus() {
    statusText.setText(textProvider.getText(R.array.traffic_race_driver_on_the_way_multi));
  }

  /**
   * With a ride in memory, it refreshes that object. Otherwise it queries by the stored ride id
   * and includes the category when none is known yet.
   */
  private void checkRaceStatusInCloud() {
    Log.d(logTag, "verifyCloudRaceStatus ride:" + (this.ride != null));
    if (this.ride != null) {
      this.ride.fetchInBackground((GetCallback<ParseObject>) (object, e) -> onRaceFetched(object, e));
    } else {
      String raceId = getAppData().getPrefs().getRideId();
      ParseQuery<Ride> raceQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
      if (category == null) {
        raceQuery.include(ParseKeys.CATEGORY);
      }
      raceQuery.getInBackground(raceId, (object, e) ->
      {
        onCloudRaceLoaded(object, e);
      });
    }
  }


  /**
   * Dispatches on a status string. FINISHED opens rating, ON_COURSE means boarded, CANCELED shows
   * the cancelled dialog, and any other status is treated as still waiting, with DRIVER_ARRIVED
   * also showing the arrival dialog.
   */
  private void applyRaceStatus(final String status) {
    Log.d(logTag, "verifyRaceStatus: status:" + status);
    // Does nothing while no ride is loaded, for example when it is called with the stored status
    // before the ride arrives.
    if (ride == null) return;
    storeCurrentRaceId();

    // The second-race notice appears only for an ACCEPTED ride whose "segunda_corrida" flag is
    // true, and only while no notice is already shown.
    if (status.equalsIgnoreCase(RideStatus.ACCEPTED) &&
            ride.containsKey("segunda_corrida") &&
            ride.getBoolean("segunda_corrida") &&
            secondRaceSnackbar == null) {
      secondRaceSnackbar = Snackbar.make(findViewById(R.id.container),
              R.string.activity_traffic_second_race_message,
              Snackbar.LENGTH_INDEFINITE);

      secondRaceSnackbar.setAction(R.string.activity_traffic_second_race_action_label, this::onSecondRaceSnackbarAction);
      secondRaceSnackbar.setActionTextColor(Color.WHITE);
      secondRaceSnackbar.show();
    }

    if (status.equalsIgnoreCase(RideStatus.FINISHED)) {
      Log.d(logTag, "verifyRaceStatus startRatingActivity:");
      openRatingScreen();
    } else if (status.equalsIgnoreCase(RideStatus.ON_COURSE)) { //On Course

      onPassengerBoarded();
      // The PIN notice is shown only when PIN codes are enabled and a non-empty code is stored.
      if (getAppData().getPrefs().isPinCodeEnabled() && !getAppData().getPrefs().getPinCode().equals("")) {
        showPinCodeNotice();
      }

    } else if (status.equalsIgnoreCase(RideStatus.CANCELED)) { //cancelada
      ForegroundService.Companion.stop(this);
      showRaceCanceledDialog();
    } else {
      if (status.equalsIgnoreCase(RideStatus.DRIVER_ARRIVED)) {
        showDriverArrivedDialog();
      }
      // Reloads the chat models from prefs and marks the passenger as not boarded for every
      // waiting status.
      ChatModels.INSTANCE.loadFrom(getAppData().getPrefs());
      passengerBoarded = false;
    }
    storeCurrentRaceId();
  }

  /**
   * Caches the driver fields from the cloud result, updates the map position and redraws the
   * views. The loading dialog closes only on success.
   */
  private void onDriverFetched(ParseObject object, ParseException e) {
    if (e == null) {
      Log.d(logTag, "callFunctionInBackground(getDriver) : Success!");
      if (object != null) {
        getAppData().getPrefs().saveDriver(object, ride.getObjectId());
        setDriverLocation(object.getParseGeoPoint("localizacao"));
        ParseFile driverPhoto = object.getParseFile("foto");
        String name = object.getString("nome");
        if (name != null) {
          // Keeps the first word, so "Ana Maria" becomes "Ana". A name made only of spaces splits
          // into an empty array, and then the whole string is kept.
          String[] nameArray = name.split(" ");
          if (nameArray.length > 0) {
            driverName = nameArray[0];
          } else {
            driverName = name;
          }
        }

        driverPhone = object.getString("celular");
        if (object.containsKey("avaliacao")) {
          // The rating is the "averageDriver" entry of the "avaliacao" map, converted to a string
          // for updateDriverViews.
          driverRating = object.getMap("avaliacao").get("averageDriver").toString();
        }

        if (!getAppData().getConfig().isCallDisabled() && driverPhone != null) {
          callButton.setVisibility(View.VISIBLE);
        }

        permitNumber = object.getString("numero_alvara");
        // Builds a label such as "[ABC1D23] Model - Red". A missing field appears as "null"
        // because of string concatenation.
        carInfo = "[" + object.getString("placa") + "] " + object.getString("modeloMoto") + " - " + object.getString("cor_carro");
        driverPhotoUrl = null;
        if (driverPhoto != null) {
          driverPhotoUrl = driverPhoto.getUrl();
        }

        // The color is replaced only when the field exists, so a color restored from the saved
        // state survives a result without it.
        if (object.containsKey("cor_carro")) {
          vehicleColor = object.getString("cor_carro");
        }
        updateDriverViews(driverName, carInfo, permitNumber, driverPhotoUrl, driverRating);


        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.dismiss();
        }
      }
    } else {

      // On failure, redraws from whatever driver data is already known. With none known, the
      // redraw would ask for the driver again at once, so the connection problem is shown and the
      // next refresh asks again.
      e.printStackTrace();
      if (driverName != null && carInfo != null) {
        refreshRaceViews(false);
      } else {
        Toast.makeText(getBaseContext(), getString(R.string.traffic_race_connection_problem), Toast.LENGTH_LONG).show();
      }
    }
  }


  /**
   * Zooms the driver photo into the slide panel. Both rects are made relative to the slide, and
   * the start rect is widened to the final aspect ratio so the scale stays uniform. Example: a
   * 100x100 thumbnail into a 400x800 area takes the else branch, with startScale 100/400 = 0.25
   * and startHeight 200, so the top moves up by 50 and the bottom down by 50.
   */
  private void animateImageExpand(View imageView, Drawable drawable) {

    if (currentAnimator != null) {
      currentAnimator.cancel();
    }

    final ImageView expandedImageView = findViewById(R.id.expanded_image);
    expandedImageView.setImageDrawable(drawable);
    final Rect startBounds = new Rect();
    final Rect finalBounds = new Rect();
    final Point globalOffset = new Point();
    imageView.getGlobalVisibleRect(startBounds);
    findViewById(R.id.slide).getGlobalVisibleRect(finalBounds, globalOffset);

    // Shifting both rects by the slide's global offset puts the final rect's origin at 0,0, so the
    // X and Y values share one frame.
    startBounds.offset(-globalOffset.x, -globalOffset.y);
    finalBounds.offset(-globalOffset.x, -globalOffset.y);

    float startScale;
    if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
      startScale = (float) startBounds.height() / finalBounds.height();
      float startWidth = startScale * finalBounds.width();
      float deltaWidth = (startWidth - startBounds.width()) / 2;
      startBounds.left -= deltaWidth;
      startBounds.right += deltaWidth;
    } else {
      startScale = (float) startBounds.width() / finalBounds.width();
      float startHeight = startScale * finalBounds.height();
      float deltaHeight = (startHeight - startBounds.height()) / 2;
      startBounds.top -= deltaHeight;
      startBounds.bottom += deltaHeight;
    }

    imageView.setAlpha(0f);
    expandedImageView.setVisibility(View.VISIBLE);
    // A top-left pivot makes the scaling grow from the same corner that the X and Y animations
    // move.
    expandedImageView.setPivotX(0f);
    expandedImageView.setPivotY(0f);

    AnimatorSet set = new AnimatorSet();
    set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
            .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
    set.setDuration(animationDuration);
    set.setInterpolator(new DecelerateInterpolator());
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        findViewById(R.id.content).setVisibility(View.GONE);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        currentAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        currentAnimator = null;
      }
    });
    set.start();
    currentAnimator = set;

    // Copied into a final local so that the click lambda can capture it.
    final float startScaleFinal = startScale;
    expandedImageView.setOnClickListener((view) -> animateImageBack(expandedImageView, startBounds, startScaleFinal, imageView, view));
  }

  /**
   * Callback for the query made when the ride in memory had no driver. The ride is replaced only
   * when the result has one. Otherwise refreshRaceViews queries again, so this repeats until a
   * driver is assigned.
   */
  private void onRaceQueried(ParseObject object, ParseException e) {
    if (e == null) {
      if (object != null && object.getParseObject(ParseKeys.DRIVER) != null) {
        ride = (Ride) object;
        loadRideDetails();
        driverId = ride.getParseObject(ParseKeys.DRIVER).getObjectId();
        fetchDriverInfo();
      }
    }
    refreshRaceViews(false);
  }

  /*
   * Calls the emergency number 190.
   */
  private void onPanicConfirmed(DialogInterface dialog, int i) {
    AppUtils.callPhone(this, "190", panicRequestCode);
  }

  /**
   * The warning dialog appears only the first time. The flag is saved as soon as the dialog shows,
   * so later taps dial straight away even if the dialog was refused.
   */
  private void onPanicClicked(View view) {
    if (!getAppData().getPrefs().isPanicWarningShown()) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      AlertDialog emergencyDialog = dialog.create();
      emergencyDialog.setTitle(getResources().getString(R.string.traffic_race_title_panic_bt));
      emergencyDialog.setMessage(getResources().getString(R.string.traffic_race_msg_panic_bt));
      emergencyDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.traffic_race_yes), (dialogInterface, i) -> onPanicConfirmed(dialogInterface, i));
      emergencyDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.traffic_race_no), (dialogInterface, i) -> dialogInterface.dismiss());
      emergencyDialog.show();
      getAppData().getPrefs().setPanicWarningShown();
    } else {
      AppUtils.callPhone(this, "190", panicRequestCode);
    }
  }

  private void onCallClicked(View view) {
    callDriver();
  }

  /**
   * Set and cleared within the same click handler, around startActivity.
   */
  private boolean chatOpening = false;

  private void onChatClicked(View view) {
    // The chat opens only when a chat id is already stored in prefs.
    if (getAppData().getPrefs().getChatId() != null && !chatOpening) {
      chatOpening = true;
      Driver d = new Driver();
      d.setPhone(driverPhone);
      d.setName(driverName);
      d.setPhotoUrl(driverPhotoUrl);
      startActivity(ChatActivity.Companion.newIntent(this, d));
      chatOpening = false;
    }
  }
  private void onRouteClicked(View view) {
  }

  private void onCancelClicked(View v) {
    showCancelRefuseDialog();
  }

  /**
   * Callback for the query by the intent's ride id. A PIX payment method sets the special-payment
   * flag, and any other method clears it.
   */
  private void onRaceLoaded(ParseObject race, ParseException e) {
    if (e == null) {
      Log.d(logTag, "Ride getFirstInBackground: success!");
      ride = (Ride) race;

      if (ride.getMethodPayment() != null &&
              ride.getMethodPayment().getObjectId().equals(PaymentMethods.PIX)) {

        getAppData().getPrefs().setSpecialPayment(true);

      } else {

        getAppData().getPrefs().setSpecialPayment(false);
      }
      loadRideDetails();
      if (ride.getParseObject(ParseKeys.CHAT) != null) {
        getAppData().getPrefs().setChatId(ride.getParseObject(ParseKeys.CHAT).getObjectId());
      }
      refreshRaceViews(false);
      applyRaceStatus(ride.getParseObject(ParseKeys.STATUS).getObjectId());
    } else {
      Log.d(logTag, "Ride getFirstInBackground: fail!");
      Toast.makeText(
              getBaseContext(),
              getString(R.string.traffic_race_connection_problem),
              Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Redraws from cached driver data when it exists. Otherwise it loads the driver through the
   * ride, or through a query when the ride has no driver. When offline with no cached data, it
   * shows a message and calls itself once with true, which skips the offline branch and goes on to
   * the ride branch.
   */
  public void refreshRaceViews(final boolean isLoadDataSet) {
    Log.d(logTag, "loadDataSetView:");

    if (driverName != null && carInfo != null) {
      updateDriverViews(driverName, carInfo, permitNumber, driverPhotoUrl, driverRating);
      if (!getAppData().getConfig().isCallDisabled() && driverPhone != null) {
        callButton.setVisibility(View.VISIBLE);
      }
    } else if (!AppUtils.isOnline(this) && !isLoadDataSet) {
      AppUtils.showMessage(this, getString(R.string.traffic_race_cant_load_race),
              getResources().getColor(R.color.black), getResources().getColor(R.color.white));

      refreshRaceViews(true);
    } else if (ride != null) {

      if (!ride.has(ParseKeys.DRIVER)) {
        ParseQuery<Ride> raceQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
        if (category == null) {
          raceQuery.include(ParseKeys.CATEGORY);
        }
        raceQuery.getInBackground(getAppData().getPrefs().getRideId(), (object, e) -> onRaceQueried(object, e));
        return;
      } else {
        driverId = ride.getParseObject(ParseKeys.DRIVER).getObjectId();
        fetchDriverInfo();
        if (ride.getParseObject(ParseKeys.PAYMENT_METHOD) != null) {
          paymentMethod = getString(R.string.traffic_race_method_payment, getString(PaymentMethods.Companion.getNameRes(ride.getParseObject(ParseKeys.PAYMENT_METHOD).getObjectId())));
        }
      }
    }

    // The label is shown once it is set and is never hidden again here.
    if (paymentMethod != null && !paymentMethod.isEmpty()) {
      paymentMethodView.setText(paymentMethod);
      paymentMethodView.setVisibility(View.VISIBLE);
    }


    if (!getAppData().getConfig().isCallDisabled() && driverPhone != null) {
      callButton.setVisibility(View.VISIBLE);
    }
  }


  /**
   * A passenger who has boarded cannot cancel. They see a message and the status is checked again
   * in case it changed.
   */
  public void handleCancelRequest() {
    if (!this.passengerBoarded) {
      if (this.rideCancelled) {
        super.dismissConnectionWarning();
        getAppData().getPrefs().setRaceScreenActive(false);
        Intent in = new Intent(this, CancelRideActivity.class);
        in.putExtra("rideId", ride.getObjectId());
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ForegroundService.Companion.stop(this);
        startActivity(in);
        finish();
      } else {
        showCancelRefuseDialog();
      }
    } else {
      AppUtils.showMessage(this, textProvider.getText(R.array.traffic_race_cant_cancel_multi),
              getResources().getColor(R.color.black), getResources().getColor(R.color.white));
      checkRaceStatusInCloud();
    }
  }

  /**
   * Reads from the local datastore, where onDestroy and onSaveInstanceState pin the ride.
   */
  public void restoreRace(String objectId) {
    Log.d(logTag, "restoreRace rideI:" + objectId);
    ParseQuery<Ride> raceQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
    raceQuery.fromLocalDatastore();
    if (category == null) {
      raceQuery.include(ParseKeys.CATEGORY);
    }
    raceQuery.getInBackground(objectId, (object, e) -> onRaceRestored(object, e));
  }

  public void showRaceCanceledDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    AlertDialog cancelDialog = dialog.create();
    cancelDialog.setCancelable(false);
    cancelDialog.setTitle(getResources().getString(R.string.traffic_race_race_canceled));
    // Without the category's text provider, element 3 of the string array is used as the message.
    if (this.textProvider!=null) {
      cancelDialog.setMessage(this.textProvider.getText(R.array.traffic_race_driver_canceled_multi));
    }else {
      cancelDialog.setMessage(getResources().getStringArray(R.array.traffic_race_driver_canceled_multi)[3]);
    }
    cancelDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.traffic_race_ok), (dialogInterface, i) -> onCanceledByDriverOk(dialogInterface, i));
    if (!isFinishing()) cancelDialog.show();
  }

  /**
   * Kept as fields so that the same listener objects are attached in onCreate.
   */
  private View.OnClickListener cancelClickListener = (view) -> onCancelClicked(view);
  private View.OnClickListener panicClickListener = (view) -> onPanicClicked(view);
  private View.OnClickListener callClickListener = (view) -> onCallClicked(view);
  private View.OnClickListener routeClickListener = (view) -> onRouteClicked(view);
  private View.OnClickListener chatClickListener = (view) -> onChatClicked(view);


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(logTag, "onCreate:");
    super.onCreate(savedInstanceState);
    // Marks the driver search as over and this screen as active in prefs before anything loads.
    getAppData().getPrefs().setSearchingDriver(false);
    getAppData().getPrefs().setRaceScreenActive(true);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes any pending notifications from this app when the screen opens.
    notificationManager.cancelAll();
    instance = this;
    TrafficCorrida.isRaceScreenOpen = true;

    setContentView(R.layout.traffic_activity);
    IntentFilter filter = new IntentFilter();
    filter.addAction(ParseKeys.BROADCAST_STATUS_CANCELED);
    filter.addAction(ParseKeys.BROADCAST_STATUS_ON_COURSE);
    filter.addAction(ParseKeys.BROADCAST_STATUS_FINISHED);
    filter.addAction(ParseKeys.BROADCAST_STATUS_DRIVER_ARRIVED);
    filter.addAction("DRIVER_LOCATION_UPDATE");
    filter.addAction("CONNECTION_CHANGED");
    // Registered here and unregistered in onDestroy. The receiver uses views that are looked up
    // just below.
    LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

    driverNameView = findViewById(R.id.nomeTaxista);
    callButton = findViewById(R.id.btCall);
    carModelView = findViewById(R.id.modeloMoto);
    driverPhotoView = findViewById(R.id.fotoTaxista);
    driverRatingView = findViewById(R.id.avaliacaoTaxista);
    permitNumberView = findViewById(R.id.numeroPermissao);
    paymentMethodView = findViewById(R.id.methodPayment);
    slidingPanel = findViewById(R.id.container);
    statusLayout = findViewById(R.id.status_layout);
    statusText = findViewById(R.id.status_race);
    cancelButton = findViewById(R.id.cancelar_button);
    estimatedTimeView = findViewById(R.id.timeEstimated);
    routeButton = findViewById(R.id.btRota);
    CardView panicButton = findViewById(R.id.btPanic);
    panicButton.setOnClickListener(panicClickListener);
    chatButton = findViewById(R.id.btEnviarMsg);
    chatButton.setOnClickListener(chatClickListener);
    rideTracker = new RideTracker(this,getAppData().getConfig());

    super.initBase();

    this.dataStore = LocalStore.getInstance(this.getBaseContext());

    this.cancelButton.setOnClickListener(cancelClickListener);
    // The platform's short animation time, used as the duration of both photo animations.
    this.animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    this.cancelButton.setVisibility(View.VISIBLE);
    // A category stored by earlier screens lets the status text be set before the ride loads.
    category = getAppData().getPrefs().getCategory();
    if (category!=null){
      textProvider = AppUtils.textsFor( getBaseContext(),category);
      showDriverOnWayStatus();
    }
    if (getAppData().getConfig().isCancelDisabled()) {
      cancelButton.setVisibility(View.GONE);
    }

    if (getAppData().getConfig().isEstimatedTimeHidden()) {

      estimatedTimeView.setVisibility(View.GONE);
    }


    if (getAppData().getConfig().isCallDisabled()) {
      callButton.setVisibility(View.GONE);
    }
    if (getAppData().getPrefs().isPinCodeEnabled() && !getAppData().getPrefs().getPinCode().equals("")) {
      Chip pinCodeChip = findViewById(R.id.pinCode);
      pinCodeChip.setVisibility(View.VISIBLE);
      pinCodeChip.setText(getAppData().getPrefs().getPinCode());
    }

    callButton.setOnClickListener(callClickListener);
    routeButton.setOnClickListener(routeClickListener);

    // getMapAsync(this) means this activity, through BaseRideActivity, receives the map-ready
    // callback.
    mapFragment = (SupportMapFragment) getSupportFragmentManager()
            .findFragmentById(R.id.trafficMap);
    mapFragment.getMapAsync(this);
    MapsInitializer.initialize(getApplicationContext());

    Log.d(logTag, "onCreate has RideId :" + getIntent().hasExtra("idCorrida"));

    // Loading runs only on a fresh start. A recreated instance reloads through
    // onRestoreInstanceState instead.
    if (savedInstanceState == null) {
      loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.traffic_race_loading_information),
              this.textProvider!=null ? this.textProvider.getText(
                      R.array.traffic_race_driver_on_the_way_one_multi) :
                      getResources().getStringArray(R.array.traffic_race_driver_on_the_way_one_multi)[4], true);
      // An explicit ride id is queried from the server. Otherwise an explicit restore or an active
      // ride in prefs restores from the local datastore, and the extras for a cancelled or
      // finished ride then jump straight to that outcome.
      if (getIntent().hasExtra("idCorrida")) {
        String idCorrida = getIntent().getStringExtra("idCorrida");
        Log.d(logTag, "onCreate RideId :" + idCorrida);
        ParseQuery<Ride> raceQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
        raceQuery.whereEqualTo("objectId", idCorrida);
        if (category == null) {
          raceQuery.include(ParseKeys.CATEGORY);
        }
        raceQuery.getFirstInBackground((race, e) -> onRaceLoaded(race, e));
      } else if (getIntent().hasExtra(ParseKeys.EXTRA_RESTORE_RACE) || getAppData().getPrefs().hasActiveRide()) {

        applyRaceStatus(getAppData().getPrefs().getRideStatus());
        restoreRace(getAppData().getPrefs().getRideId());
        if (getIntent().hasExtra(ParseKeys.EXTRA_RACE_CANCELED)) {
          showRaceCanceledDialog();
        } else if (getIntent().hasExtra("finishRace")) {
          if (getIntent().getBooleanExtra("finishRace", false)) {
            Log.d(logTag, "onCreate value:" + getIntent().getBooleanExtra("finishRace", false));
            openRatingScreen();
          }
        }

      }
      // Shows the arrival dialog from the stored status without waiting for the ride to load.
      if (getAppData().getPrefs().getRideStatus().equalsIgnoreCase(RideStatus.DRIVER_ARRIVED)) {
        showDriverArrivedDialog();
      }
    }


    this.cancelButton.setOnClickListener(cancelClickListener);

  }


  /**
   * Pins the ride so a later restoreRace can find it in the local datastore.
   */
  @Override
  protected void onDestroy() {
    Log.d(logTag, "onDestroy");
    if (ride != null) {
      ride.pinInBackground();
    }
    isRaceScreenOpen = false;
    if (instance == this) instance = null;
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
    super.onDestroy();
  }

  /**
   * Closes the loading dialog so it does not outlive the paused screen. Nulling it makes
   * onDriverFetched skip the dismissal later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // Only the driver-call request code is retried after the grant. The emergency call code is
    // not.
    if (requestCode == this.callPermissionRequestCode) {
      if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        callDriver();
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Reads back the keys that onSaveInstanceState writes, then restores the ride from the local
   * datastore using the saved id.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.d(logTag, "onRestoreInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    String raceId = savedInstanceState.getString(ParseKeys.RIDE_ID);
    Log.d(logTag, "onRestoreInstanceState rideId:" + raceId);
    this.driverName = savedInstanceState.getString("nomeTaxistaS");
    this.driverPhone = savedInstanceState.getString("telTaxista");
    this.carInfo = savedInstanceState.getString("placaModeloTaxista");
    this.vehicleColor = savedInstanceState.getString("vehicleColor", null);
    this.permitNumber = savedInstanceState.getString("alvaraTaxista");
    this.driverPhotoUrl = savedInstanceState.getString("urlPhotoTaxista");
    this.paymentMethod = savedInstanceState.getString("methodPayment");
    this.timeCar = savedInstanceState.getString("timeCar");
    this.distanceCarText = savedInstanceState.getString("distanceCarText");
    this.animationIndex = savedInstanceState.getInt("indexAnimation", 0);
    this.lastCarAnimationIndex = savedInstanceState.getInt("lastIndexAnimationCar", 0);
    this.nextAnimationIndex = savedInstanceState.getInt("nextAnimation", 0);
    needDirectionsRequest = savedInstanceState.getBoolean("isNeedRequestDirections", false);
    totalDirections = savedInstanceState.getInt("totalDirections", 0);
    polyline = savedInstanceState.getString("polyline");
    restoreRace(raceId);
  }

  @Override
  protected void onResume() {
    super.onResume();
    TrafficCorrida.isRaceScreenOpen = true;
  }

  /**
   * Caches the driver and route state under fixed keys. onRestoreInstanceState reads them back,
   * except the encoded route list.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.i(logTag, "OnSaveInstance");
    if (ride != null) {
      outState.putString(ParseKeys.RIDE_ID, ride.getObjectId());
      ride.pinInBackground();
    }
    outState.putString("nomeTaxistaS", this.driverName);
    outState.putString("telTaxista", this.driverPhone);
    outState.putString("placaModeloTaxista", this.carInfo);
    outState.putString("alvaraTaxista", this.permitNumber);
    outState.putString("urlPhotoTaxista", this.driverPhotoUrl);
    outState.putString("methodPayment", this.paymentMethod);
    outState.putString("polyline", polyline);

    outState.putString("timeCar", this.timeCar);
    outState.putString("distanceCarText", this.distanceCarText);

    outState.putInt("indexAnimation", this.animationIndex);

    outState.putInt("lastIndexAnimationCar", this.lastCarAnimationIndex);
    outState.putInt("nextAnimation", this.nextAnimationIndex);
    outState.putBoolean("isNeedRequestDirections", needDirectionsRequest);
    outState.putInt("totalDirections", totalDirections);
    outState.putString("vehicleColor", vehicleColor);
    // PolyUtil.encode turns the route points into one encoded polyline string for the bundle.
    if (this.routePoints != null) {
      try {
        String encodedString = PolyUtil.encode(this.routePoints);
        outState.putString("polyLineList", encodedString);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    super.onSaveInstanceState(outState);
  }

  /**
   * Maps local broadcasts to the same handlers used for server status. Location updates move the
   * marker, and connection changes show or hide the warning.
   */
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {


      String action = intent.getAction();
      if (action != null) {

        if (action.equals(ParseKeys.BROADCAST_STATUS_CANCELED)) {

          showRaceCanceledDialog();
        } else if (action.equals(ParseKeys.BROADCAST_STATUS_ON_COURSE)) {

          onPassengerBoarded();
        } else if (action.equals(ParseKeys.BROADCAST_STATUS_FINISHED)) {
          Log.d(logTag, "broadcastReceiver BROADCAST_STATUS_FINALIZADA");
          openRatingScreen();
        } else if (action.equals(ParseKeys.BROADCAST_STATUS_DRIVER_ARRIVED)) {
          // The status is stored first because updateDriverViews reads the status from prefs.
          getAppData().getPrefs().setRideStatus(RideStatus.DRIVER_ARRIVED);
          showDriverArrivedDialog();

        } else if (action.equals("DRIVER_LOCATION_UPDATE")) {
          dismissConnectionWarning();

          // Missing extras default to 0, which moves the marker to latitude 0, longitude 0 with
          // rotation 0.
          double lat = intent.getDoubleExtra("lat", 0);
          double lon = intent.getDoubleExtra("lng", 0);
          double rotation = intent.getDoubleExtra("rotation",0);
          moveDriverMarker(lat, lon,rotation);
        } else if (action.equals("CONNECTION_CHANGED")) {
          boolean isConnected = intent.getBooleanExtra("isConnected", false);
          if (isConnected) {

            dismissConnectionWarning();
          } else {

            showConnectionWarning();

          }
        }
      }

    }


  };

}
