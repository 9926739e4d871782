package com.galnodor.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.galnodor.data.category.Category;
import com.galnodor.domain.places.Place;
import com.galnodor.models.Driver;
import com.galnodor.models.PaymentMethods;
import com.galnodor.models.Service;
import com.google.gson.Gson;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * The user's session, kept in the SharedPreferences file "session". One object serves every
 * caller: {@code MobAppsApplication.getSession()}, {@code sessionManager} (Kotlin) and
 * {@code getAppData().getPrefs()}. Where callers use two names for one stored value, both names
 * read and write the same key:
 * <ul>
 * <li>ride id: getRaceId/getRideId, setRaceId/setRideId;</li>
 * <li>ride status: getRaceStatus/getRideStatus (never null, "" when unset), setRaceStatus/setRideStatus;</li>
 * <li>request being created or searched: setCreatingRace, setSearchingDriver, setRequestPending,
 * waitingForDriver;</li>
 * <li>ride in progress: setInRide, riding;</li>
 * <li>promotion: setPromotionCode/getPromotionCode, setCouponId;</li>
 * <li>PIN: isPinRequired/isPinCodeEnabled.</li>
 * </ul>
 */
public class SessionManager {

    public static final String PREFS_NAME = "session";

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_RIDE_ID = "rideId";
    private static final String KEY_RIDE_STATUS = "rideStatus";
    private static final String KEY_SEARCHING = "searchingDriver";
    private static final String KEY_IN_RIDE = "inRide";
    private static final String KEY_SPECIAL_PAYMENT = "specialPayment";
    private static final String KEY_RACE_SCREEN_ACTIVE = "raceScreenActive";
    private static final String KEY_MEETING_REQUEST = "meetingRequest";
    private static final String KEY_PAYMENT_METHOD = "paymentMethodId";
    private static final String KEY_ESTIMATED_TIME = "estimatedTime";
    private static final String KEY_PROMOTION = "promotionCode";
    private static final String KEY_CREDITS = "credits";
    private static final String KEY_USE_CREDITS = "useCredits";
    private static final String KEY_CPF_SAVED = "cpfSaved";
    private static final String KEY_MERGE_CONFIRMED = "mergeAccountConfirmed";
    private static final String KEY_PIN_REQUIRED = "pinRequired";
    private static final String KEY_PIN_CODE = "pinCode";
    private static final String KEY_CHAT_ID = "chatId";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_PANIC_WARNING = "panicWarningShown";
    private static final String KEY_SELECTED_SERVICE = "selectedService";
    private static final String KEY_ORIGIN_PLACE = "originPlace";
    private static final String KEY_DESTINY_PLACE = "destinyPlace";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_INTENSITY = "intensity";
    private static final String KEY_DRIVER_RIDE = "driverRideId";
    private static final String KEY_DRIVER_ID = "driverId";
    private static final String KEY_DRIVER_NAME = "driverName";
    private static final String KEY_DRIVER_PHONE = "driverPhone";
    private static final String KEY_DRIVER_PHOTO = "driverPhoto";
    private static final String KEY_DRIVER_PLATE = "driverPlate";
    private static final String KEY_DRIVER_MODEL = "driverModel";
    private static final String KEY_DRIVER_COLOR = "driverColor";

    /** Keys of the current ride, removed by {@link #clearRide()}. */
    private static final String[] RIDE_KEYS = {
            KEY_RIDE_ID, KEY_RIDE_STATUS, KEY_SEARCHING, KEY_IN_RIDE, KEY_SPECIAL_PAYMENT,
            KEY_RACE_SCREEN_ACTIVE, KEY_MEETING_REQUEST, KEY_ESTIMATED_TIME, KEY_PIN_CODE,
            KEY_CHAT_ID, KEY_CATEGORY, KEY_SELECTED_SERVICE, KEY_DRIVER_RIDE, KEY_DRIVER_ID,
            KEY_DRIVER_NAME, KEY_DRIVER_PHONE, KEY_DRIVER_PHOTO, KEY_DRIVER_PLATE,
            KEY_DRIVER_MODEL, KEY_DRIVER_COLOR
    };

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public SessionManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String string(String key, String def) {
        return prefs.getString(key, def);
    }

    private void putString(String key, @Nullable String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    //region User and client
    public String getUserObjectId() {
        return string(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    /** The objectId of the user's Cliente row; "" when unknown. */
    public String getClientId() {
        return string(KEY_CLIENT_ID, "");
    }

    public void setClientId(String clientId) {
        putString(KEY_CLIENT_ID, clientId);
    }
    //endregion

    //region Ride
    @Nullable
    public String getRaceId() {
        return string(KEY_RIDE_ID, null);
    }

    @Nullable
    public String getRideId() {
        return getRaceId();
    }

    public void setRaceId(String rideId) {
        putString(KEY_RIDE_ID, rideId);
    }

    public void setRideId(String rideId) {
        setRaceId(rideId);
    }

    /** The status id of the current ride (see RideStatus); "" when none. */
    public String getRaceStatus() {
        return string(KEY_RIDE_STATUS, "");
    }

    public String getRideStatus() {
        return getRaceStatus();
    }

    public void setRaceStatus(String status) {
        putString(KEY_RIDE_STATUS, status);
    }

    public void setRideStatus(String status) {
        setRaceStatus(status);
    }

    /** A request is being created or searched for a driver. */
    public void setCreatingRace(boolean creating) {
        putBoolean(KEY_SEARCHING, creating);
    }

    public void setSearchingDriver(boolean searching) {
        setCreatingRace(searching);
    }

    public void setRequestPending(boolean pending) {
        setCreatingRace(pending);
    }

    public boolean getWaitingForDriver() {
        return prefs.getBoolean(KEY_SEARCHING, false);
    }

    public void setWaitingForDriver(boolean waiting) {
        setCreatingRace(waiting);
    }

    /** A driver has the ride (accepted until finished). */
    public void setInRide(boolean inRide) {
        putBoolean(KEY_IN_RIDE, inRide);
    }

    public boolean getRiding() {
        return prefs.getBoolean(KEY_IN_RIDE, false);
    }

    public void setRiding(boolean riding) {
        setInRide(riding);
    }

    /** A request is being searched or a ride is in progress. */
    public boolean isRaceActive() {
        return getWaitingForDriver() || getRiding();
    }

    public boolean isRideActive() {
        return isRaceActive();
    }

    /** A ride is active and its id is known, so it can be restored. */
    public boolean hasActiveRide() {
        return isRaceActive() && !isEmpty(getRaceId());
    }

    /**
     * A ride request is being created (status CREATING, even before its id is known) or searched
     * (searching flag or status SEARCHING, with a ride id), and no driver has it yet.
     */
    public boolean hasPendingRideRequest() {
        String status = getRaceStatus();
        if (RideStatus.CREATING.equals(status)) return true;
        if (getRiding() || isEmpty(getRaceId())) return false;
        return getWaitingForDriver() || RideStatus.SEARCHING.equals(status);
    }

    /**
     * A ride with a known id is accepted, has its driver on the way or on site, or is on course;
     * or the in-ride flag is set and the ride has not ended.
     */
    public boolean hasRideInProgress() {
        if (isEmpty(getRaceId())) return false;
        String status = getRaceStatus();
        if (status.equalsIgnoreCase(RideStatus.ACCEPTED)
                || status.equalsIgnoreCase(RideStatus.DRIVER_ON_THE_WAY)
                || status.equalsIgnoreCase(RideStatus.DRIVER_ARRIVED)
                || status.equalsIgnoreCase(RideStatus.ON_COURSE)) {
            return true;
        }
        return getRiding() && !isEnded(status);
    }

    private static boolean isEnded(String status) {
        return status.equalsIgnoreCase(RideStatus.FINISHED)
                || status.equalsIgnoreCase(RideStatus.CANCELED)
                || status.equalsIgnoreCase(RideStatus.CANCELED_BY_PASSENGER)
                || status.equalsIgnoreCase(RideStatus.TIMEOUT)
                || status.equalsIgnoreCase(RideStatus.NONE)
                || status.equalsIgnoreCase(RideStatus.EXPIRED);
    }

    /** The ride is paid with the special method (PIX). */
    public void setSpecialPayment(boolean special) {
        putBoolean(KEY_SPECIAL_PAYMENT, special);
    }

    public boolean isSpecialPayment() {
        return prefs.getBoolean(KEY_SPECIAL_PAYMENT, false);
    }

    public void setRaceScreenActive(boolean active) {
        putBoolean(KEY_RACE_SCREEN_ACTIVE, active);
    }

    public boolean isRaceScreenActive() {
        return prefs.getBoolean(KEY_RACE_SCREEN_ACTIVE, false);
    }

    public boolean isMeetingRequest() {
        return prefs.getBoolean(KEY_MEETING_REQUEST, false);
    }

    public void setMeetingRequest(boolean meetingRequest) {
        putBoolean(KEY_MEETING_REQUEST, meetingRequest);
    }

    @Nullable
    public String getEstimatedTime() {
        return string(KEY_ESTIMATED_TIME, null);
    }

    public void setEstimatedTime(String estimatedTime) {
        putString(KEY_ESTIMATED_TIME, estimatedTime);
    }

    public void setSelectedService(Service service) {
        putString(KEY_SELECTED_SERVICE, service == null ? null : gson.toJson(service));
    }

    @Nullable
    public Service getSelectedService() {
        String json = string(KEY_SELECTED_SERVICE, null);
        return json == null ? null : gson.fromJson(json, Service.class);
    }

    public void saveOriginPlace(Place place) {
        putString(KEY_ORIGIN_PLACE, place == null ? null : gson.toJson(place));
    }

    @Nullable
    public Place getOriginPlace() {
        String json = string(KEY_ORIGIN_PLACE, null);
        return json == null ? null : gson.fromJson(json, Place.class);
    }

    public void saveDestinyPlace(Place place) {
        putString(KEY_DESTINY_PLACE, place == null ? null : gson.toJson(place));
    }

    @Nullable
    public Place getDestinyPlace() {
        String json = string(KEY_DESTINY_PLACE, null);
        return json == null ? null : gson.fromJson(json, Place.class);
    }

    public void setCategory(@Nullable Category category) {
        putString(KEY_CATEGORY, category == null ? null : category.getKey());
    }

    @Nullable
    public Category getCategory() {
        String key = string(KEY_CATEGORY, null);
        return key == null ? null : Category.fromKey(context, key);
    }
    //endregion

    //region Driver and chat
    @Nullable
    public String getChatId() {
        return string(KEY_CHAT_ID, null);
    }

    public void setChatId(String chatId) {
        putString(KEY_CHAT_ID, chatId);
    }

    /** Keeps the driver row's details (the row the "getDriver" cloud function answers) for the ride. */
    public void saveDriver(ParseObject driver, String rideId) {
        if (driver == null) return;
        ParseFile photo = driver.getParseFile("foto");
        prefs.edit()
                .putString(KEY_DRIVER_RIDE, rideId)
                .putString(KEY_DRIVER_ID, driver.getObjectId())
                .putString(KEY_DRIVER_NAME, driver.getString("nome"))
                .putString(KEY_DRIVER_PHONE, driver.getString("celular"))
                .putString(KEY_DRIVER_PHOTO, photo != null ? photo.getUrl() : null)
                .putString(KEY_DRIVER_PLATE, driver.getString("placa"))
                .putString(KEY_DRIVER_MODEL, driver.getString("modeloMoto"))
                .putString(KEY_DRIVER_COLOR, driver.getString("cor_carro"))
                .apply();
    }

    /** The driver saved by {@link #saveDriver}, or null when none is saved. */
    @Nullable
    public Driver getDriver() {
        if (!prefs.contains(KEY_DRIVER_ID) && !prefs.contains(KEY_DRIVER_NAME)) return null;
        Driver driver = new Driver();
        String id = string(KEY_DRIVER_ID, null);
        if (id != null) driver.setObjectId(id);
        driver.setName(string(KEY_DRIVER_NAME, null));
        driver.setPhone(string(KEY_DRIVER_PHONE, null));
        driver.setPhotoUrl(string(KEY_DRIVER_PHOTO, null));
        driver.setPlate(string(KEY_DRIVER_PLATE, null));
        driver.setModel(string(KEY_DRIVER_MODEL, null));
        driver.setColor(string(KEY_DRIVER_COLOR, null));
        return driver;
    }

    @Nullable
    public String getDriverRideId() {
        return string(KEY_DRIVER_RIDE, null);
    }

    public boolean isPanicWarningShown() {
        return prefs.getBoolean(KEY_PANIC_WARNING, false);
    }

    public void setPanicWarningShown() {
        putBoolean(KEY_PANIC_WARNING, true);
    }
    //endregion

    //region Payment, promotion, credits
    /** The chosen payment method's objectId; cash when none is chosen. */
    public String getPaymentMethodId() {
        return string(KEY_PAYMENT_METHOD, PaymentMethods.CASH);
    }

    public void setPaymentMethodId(String paymentMethodId) {
        putString(KEY_PAYMENT_METHOD, paymentMethodId);
    }

    @Nullable
    public String getPromotionCode() {
        return string(KEY_PROMOTION, null);
    }

    public void setPromotionCode(String promotionCode) {
        putString(KEY_PROMOTION, promotionCode);
    }

    public void setCouponId(String couponId) {
        setPromotionCode(couponId);
    }

    public void clearPromotion() {
        putString(KEY_PROMOTION, null);
    }

    public String getCreditsBalance() {
        return string(KEY_CREDITS, "0.0");
    }

    public void setCreditsAmount(String amount) {
        putString(KEY_CREDITS, amount);
    }

    public boolean usesCredits() {
        return prefs.getBoolean(KEY_USE_CREDITS, false);
    }

    public void setUseCredits(Boolean useCredits) {
        putBoolean(KEY_USE_CREDITS, Boolean.TRUE.equals(useCredits));
    }
    //endregion

    //region CPF, merged account, PIN
    public boolean hasCpf() {
        return prefs.getBoolean(KEY_CPF_SAVED, false);
    }

    public void setCpfSaved(boolean saved) {
        putBoolean(KEY_CPF_SAVED, saved);
    }

    /** The user has confirmed the notice about an account merged with a driver account. */
    public boolean hasMergedAccount() {
        return prefs.getBoolean(KEY_MERGE_CONFIRMED, false);
    }

    public void confirmMergeAccount() {
        putBoolean(KEY_MERGE_CONFIRMED, true);
    }

    public boolean isPinRequired() {
        return prefs.getBoolean(KEY_PIN_REQUIRED, false);
    }

    public boolean isPinCodeEnabled() {
        return isPinRequired();
    }

    public void setPinRequired(boolean required) {
        putBoolean(KEY_PIN_REQUIRED, required);
    }

    /** The PIN of the current ride; "" when none. */
    public String getPinCode() {
        return string(KEY_PIN_CODE, "");
    }

    public void setPinCode(String pinCode) {
        putString(KEY_PIN_CODE, pinCode);
    }
    //endregion

    //region App version
    @Nullable
    public String getVersionCode() {
        return string(KEY_VERSION_CODE, null);
    }

    public void setVersionCode(String versionCode) {
        putString(KEY_VERSION_CODE, versionCode);
    }

    @Nullable
    public String getIntensity() {
        return string(KEY_INTENSITY, null);
    }

    public void setIntensity(String intensity) {
        putString(KEY_INTENSITY, intensity);
    }
    //endregion

    /** Forgets the current ride (id, status, flags, driver, chat, PIN, category). */
    public void clearRide() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : RIDE_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /** Forgets everything in the session. */
    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
