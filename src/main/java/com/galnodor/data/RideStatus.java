package com.galnodor.data;

import com.galnodor.common.ParseKeys;
import com.parse.ParseObject;

/**
 * The ride statuses. Server statuses are the objectIds of the rows of the status class
 * ({@link ParseKeys#STATUS_CLASS}); a ride's "status" column points at one of them. Names that mean
 * the same status carry the same id, so what one screen writes another recognises.
 * {@link #CREATING}, {@link #NONE} and {@link #EXPIRED} are session-only states.
 */
public final class RideStatus {

    private RideStatus() {
    }

    //region Status rows (objectIds)
    public static final String SEARCHING = "Qm7dNw2sLa";
    public static final String ACCEPTED = "Hx4pRt8vKe";
    public static final String DRIVER_ON_THE_WAY = "Bv6cYj3nPu";
    public static final String DRIVER_ARRIVED = "Lk9gTf5wZr";
    public static final String DRIVER_ON_SITE = DRIVER_ARRIVED;
    public static final String ON_COURSE = "Ea2hMq7xCs";
    public static final String IN_PROGRESS = ON_COURSE;
    public static final String PASSENGER_EMBARKED = ON_COURSE;
    public static final String FINISHED = "Fz8kUo1rVd";
    public static final String CANCELED = "Cd3jWp6yNb";
    public static final String CANCELED_BY_DRIVER = CANCELED;
    public static final String CANCELLED_BY_DRIVER = CANCELED;
    public static final String CANCELED_BY_PASSENGER = "Pr5nXe9tGh";
    /** Nobody accepted the request in time. */
    public static final String TIMEOUT = "Tm1qSa4iJo";
    //endregion

    //region Session-only states
    public static final String CREATING = "creating";
    public static final String NONE = "none";
    public static final String EXPIRED = "expired";
    //endregion

    private static ParseObject pointer(String statusId) {
        return ParseObject.createWithoutData(ParseKeys.STATUS_CLASS, statusId);
    }

    public static ParseObject searchingStatus() {
        return pointer(SEARCHING);
    }

    /** The status the passenger's cancel writes. */
    public static ParseObject canceledStatus() {
        return pointer(CANCELED_BY_PASSENGER);
    }

    public static ParseObject canceledByPassenger() {
        return pointer(CANCELED_BY_PASSENGER);
    }

    public static ParseObject timeoutStatus() {
        return pointer(TIMEOUT);
    }
}
