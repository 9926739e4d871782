package com.galnodor.common;

/**
 * Keys of the Parse classes and columns, of intent extras, saved-state bundles and local
 * broadcasts. Where a sender and a receiver use two names for one thing, both names carry the
 * same value (e.g. {@link #ACTION_RIDE_FINISHED} == {@link #BROADCAST_STATUS_FINISHED}).
 */
public final class ParseKeys {

    private ParseKeys() {
    }

    //region Parse classes
    public static final String RIDE_CLASS = "Corrida";
    public static final String CLIENT_CLASS = "Cliente";
    /** The cards array lives on the signed-in user row (objectId = session user id). */
    public static final String CLASS_USER = "_User";
    public static final String DRIVER_CLASS = "Taxista";
    public static final String STATUS_CLASS = "Status";
    public static final String SERVICE_CLASS = "Servico";
    public static final String PAYMENT_METHOD_CLASS = "MetodoPagamento";
    public static final String PROMOTION_CLASS = "Promocao";
    public static final String SETTINGS_CLASS = "Configuracoes";
    public static final String CATEGORY_CLASS = "Categoria";
    public static final String WALLET_CLASS = "Carteira";
    /** objectId of the single settings row. */
    public static final String SETTINGS_ID = "3q3scLBkAd";
    //endregion

    //region Columns
    public static final String STATUS = "status";
    public static final String STATUS_KEY = STATUS;
    public static final String DRIVER = "taxista";
    public static final String DRIVER_KEY = DRIVER;
    public static final String CLIENT_KEY = "cliente";
    public static final String USER_KEY = "user";
    public static final String PAYMENT_METHOD = "metodo_pagamento";
    public static final String PAYMENT_METHOD_KEY = PAYMENT_METHOD;
    public static final String SERVICE_KEY = "servico";
    public static final String SETTINGS_KEY = "configuracoes";
    public static final String PROMOTION_KEY = "promocao";
    public static final String CATEGORY = "categoria";
    public static final String CHAT = "chat";
    /** Present on a ride that can be requested again after its driver canceled it. */
    public static final String REQUEST_DATA = "requestData";
    public static final String ORIGIN_NAME_KEY = "origem_nome";
    public static final String ORIGIN_DISTRICT_KEY = "origem_bairro";
    public static final String ORIGIN_CITY_KEY = "origem_cidade";
    public static final String ORIGIN_NUMBER_KEY = "origem_numero";
    public static final String ORIGIN_ADDRESS_KEY = "origem";
    public static final String ORIGIN_GEO_POINT_KEY = "origemGeoPoint";
    public static final String WHAT_TO_GET_KEY = "o_que_buscar";
    public static final String WHAT_TO_LEAVE_KEY = "o_que_entregar";
    public static final String DESTINY_NUMBER_KEY = "destino_numero";
    public static final String DESTINY_ADDRESS_KEY = "final_destino_texto";
    public static final String FINAL_COORDINATES_KEY = "final_coordenadas";
    public static final String COMPLEMENT_KEY = "complemento";
    public static final String ESTIMATED_PRICE_KEY = "preco_estimado";
    public static final String PRICE_KEY = "preco";
    public static final String DISTANCE_KEY = "distancia";
    public static final String RACE_CODE_KEY = "codigo_corrida";
    public static final String CPF_KEY = "cpf";
    public static final String USER_CARDS = "cards";
    /** Service "tipo" value of a service without a price (deliveries described by the user). */
    public static final String SERVICE_TYPE_MANUAL = "MANUAL";
    //endregion

    //region Saved-state and local-store keys
    public static final String RIDE_ID = "rideId";
    public static final String RACE_ID_KEY = "raceId";
    public static final String RACE_RUNNING_KEY = "raceRunning";
    public static final String RESTORING_FLAG_KEY = "restoringRace";
    public static final String TIME_KEY = "time";
    public static final String HAS_PROMOTION_STATE = "hasPromotion";
    public static final String PROMOTION_ID_KEY = "promotionId";
    public static final String VOUCHER_CODE_KEY = "voucherCode";
    public static final String PREFERRED_RACE_KEY = "preferredRace";
    //endregion

    //region Intent extras
    public static final String EXTRA_NEW_RACE = "newRace";
    public static final String EXTRA_RACE_ID = "extraRaceId";
    public static final String EXTRA_RESTORE_RACE = "restoreRace";
    public static final String EXTRA_RESUME_RIDE = EXTRA_RESTORE_RACE;
    public static final String EXTRA_RESUME_REQUEST = "resumeRequest";
    public static final String EXTRA_RACE_CANCELED = "raceCanceled";
    public static final String EXTRA_RIDE_CANCELLED = EXTRA_RACE_CANCELED;
    public static final String EXTRA_RIDE_INTERRUPTED = "rideInterrupted";
    //endregion

    //region Local broadcast actions
    public static final String ACTION_SESSION_LOADED = "com.galnodor.SESSION_LOADED";
    public static final String ACTION_UPDATE_ALERT = "com.galnodor.UPDATE_ALERT";
    public static final String ACTION_RIDE_ACCEPTED = "racingAccepted";
    public static final String ACTION_MEETING_REQUEST = "meetingRequest";
    public static final String BROADCAST_STATUS_CANCELED = "com.galnodor.RIDE_CANCELED_BY_DRIVER";
    public static final String ACTION_RIDE_CANCELLED_BY_DRIVER = BROADCAST_STATUS_CANCELED;
    public static final String BROADCAST_STATUS_FINISHED = "com.galnodor.RIDE_FINISHED";
    public static final String ACTION_RIDE_FINISHED = BROADCAST_STATUS_FINISHED;
    public static final String BROADCAST_STATUS_ON_COURSE = "com.galnodor.PASSENGER_EMBARKED";
    public static final String ACTION_PASSENGER_EMBARKED = BROADCAST_STATUS_ON_COURSE;
    public static final String BROADCAST_STATUS_DRIVER_ARRIVED = "com.galnodor.DRIVER_ON_SITE";
    public static final String ACTION_DRIVER_ON_SITE = BROADCAST_STATUS_DRIVER_ARRIVED;
    //endregion
}
