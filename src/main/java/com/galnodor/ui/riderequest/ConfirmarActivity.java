/*
 * Runs the passenger's ride request screen, from choosing a service and payment method through the
 * wait for a driver. fetchFareEstimate calls the "fareEstimateNew" cloud function, and
 * onFareEstimateResult turns the reply into service pages, route, toll, promotion and debt
 * prompts. A second press of the continue button goes through canRequestRace,
 * capturePendingPayment or checkMergeAccountAndProceed to createRace, whose CreateRaceTask builds
 * the Ride with buildRace, saves it and schedules StatusCheckTask. The static statusTimer and
 * statusTask, the session held by the application object, and fields such as currentRace,
 * newRaceNeeded and restoringRace carry state across these steps, recreations and instances. Local
 * broadcasts and onNewIntent both reach handleIntentAction, which can open ride tracking or send
 * the user back to the confirmation step.
 */
package com.galnodor.ui.riderequest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.maps.android.PolyUtil;

import com.airbnb.lottie.LottieAnimationView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galnodor.MobAppsApplication;
import com.galnodor.adapter.ItemClickListener;
import com.galnodor.adapter.pager.ServicesPagerAdapter;
import com.galnodor.common.AppUtils;
import com.galnodor.common.CpfValidator;
import com.galnodor.common.InputMasks;
import com.galnodor.common.ParseKeys;
import com.takusemba.spotlight.Spotlight;
import com.galnodor.core.Analytics;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.domain.CardBrand;
import com.galnodor.data.RideStatus;
import com.galnodor.domain.places.Place;
import com.galnodor.domain.resources.TranslationHelper;
import com.galnodor.models.PaymentMethods;
import com.galnodor.models.Ride;
import com.galnodor.models.Service;
import com.galnodor.passageiro.debug.R;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.wallet.WalletActivity;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ItemClickListener for Service, and onServiceSelected is the override through which a
 * chosen service arrives; the pager adapter built in showServices receives this activity as its
 * argument.
 */
public class ConfirmarActivity extends BaseRequestActivity implements ItemClickListener<Service> {

    /**
     * Tag do Log
     */
    private static final String TAG = "ConfirmarActivity";

    /**
     * Timer que agenda a task de verificação do status da corrida
     */
    private static Timer statusTimer;
    /**
     * Request code for the wallet screen opened from the pending debt panel; onActivityResult
     * matches it to read the "card_id" extra and pick that card for the payment.
     */
    public static int cardRequestCode = 3;
    /**
     * Task usada para fazer consultas periódicas ao servidor para verificar o status da corrida
     */
    private static StatusCheckTask statusTask;
    /**
     * Digitos que podem ser usados para gerar um código aleatório
     */
    public static final String DIGITS = "0123456789";
    /**
     * SecureRandom source for randomDigits, which draws each PIN digit from it.
     */
    public static Random random = new SecureRandom();

    /**
     * Services
     */
    private ArrayList<Service> services;
    /**
     * Replaced by a new adapter on every showServices call, both after a fare estimate and after a
     * state restore.
     */
    private ServicesPagerAdapter servicesAdapter;
    /**
     * Stays null until onServiceSelected stores a pick; onResume clears it outside the
     * confirmation step, and onContinueClick refuses to go on while it is null.
     */
    private Service selectedService;

    /**
     * Corrida atual
     */
    private Ride currentRace;

    /**
     * Cliente que faz a corrida
     */
    public ParseObject client;

    /**
     * Id da cidade retornada pela estimativa
     */
    private String cityId;

    /**
     * Shows and cancels the ongoing "searching" notification under the id
     * R.drawable.ic_notification; cancelTasks also calls cancelAll on it.
     */
    private NotificationManager notificationManager;

    /**
     * Set by hideSteps from the platform short animation time and used by every fade on this
     * screen; it holds 0 until hideSteps runs in onCreate.
     */
    private int animationDuration;

    /**
     * Indica se há uma promoção aplicada
     */
    private boolean hasPromotion = false;

    /**
     * Indica que a corrida está sendo restaurada
     */
    private boolean restoringRace = false;

    /**
     * Tempo em milisegundos de espera entre consultas ao Parse para verificar o status da corrida
     */
    private int statusInterval = 30 * 1000;

    /**
     * Promoção da corrida
     */
    private ParseObject promotion = null;

    /**
     * Request code for the wallet screen opened by openMethodPayment; the result can trigger a new
     * fare estimate in onActivityResult.
     */
    private int paymentMethodRequestCode = 2;

    /**
     * Momento da última solicitação de corrida
     */
    private long lastRequestTime = 0L;

    /**
     * Referência para a classe de configurações gerais
     */
    private MobAppsApplication app;

    /**
     * Dialog exibido durante o cancelamento
     */
    private ProgressDialog waitDialog;

    /**
     * Código do erro retornado pelo servidor
     */
    private int errorCode = 0;

    /**
     * Mensagem de erro retornada pelo servidor
     */
    private String errorMessage;

    /**
     * Label do débito pendente
     */
    private TextView debitText;

    /**
     * cancelTasks dismisses this dialog and clears the reference, but only while it is showing.
     */
    private AlertDialog alertDialog;

    /**
     * Saved under "desconto" only while a promotion is applied and the value differs from -1, and
     * read back only when that key exists.
     */
    private double discount;

    /**
     * Label do metodo de pagamento
     */
    private TextView paymentMethodLabel;

    /**
     * Label do endereco de Origem
     */
    private TextView addressText;

    /**
     * Botão de Confirmar
     */
    private Button continueButton;

    /**
     * Botão de Voltar
     */
    private Button backButton;

    /**
     * Botão de Cancelar
     */
    private LinearLayout cancelButton;

    /**
     * Layout de Cancelar
     */
    private LinearLayout cancelSearchLayout;

    /**
     * Layout de Continuar
     */
    private LinearLayout continueLayout;

    /**
     * Layout da etapa de confirmação
     */
    private LinearLayout confirmStepLayout;

    /**
     * Layout da lista de serviços
     */
    private LinearLayout servicesLayout;

    /**
     * Imagem da Animação
     */
    private LottieAnimationView searchAnimation;

    /**
     * Cronometro
     */
    private Chronometer searchChronometer;

    /**
     * Sliding Panel
     */
    private SlidingUpPanelLayout slidingPanel;

    /**
     * Layout de Método de Pagamento
     */
    private LinearLayout paymentMethodLayout;

    /**
     * Icone do metodo de pagamento
     */
    private ImageView paymentIcon;

    /**
     * Referência a objeto de tradução p Strings
     */
    private TranslationHelper resourceHelper;

    private TextInputEditText complementInput;
    private TextInputEditText whatToGetInput;
    private TextInputLayout whatToGetLayout;
    private TextInputLayout whatToLeaveLayout;
    private TextInputEditText whatToLeaveInput;
    /**
     * toggleServicesLoading flips this bar, and the services pager always takes the opposite
     * visibility.
     */
    private ProgressBar servicesProgress;
    private CardView servicesCard;
    private ViewPager2 servicesPager;
    private TabLayout servicesTabs;

    /**
     * A non-empty value adds the promotional code suffix to the payment label in
     * updatePaymentMethod; loadPromotion reads it from the session, and onFareEstimateResult sets
     * it from the server's promotion data.
     */
    private String promotionCode;

    /**
     * Id do método de pagamento selecionado
     */
    private String paymentMethodId = PaymentMethods.CASH;

    /**
     * Indica se o serviço selecionado exige informações de entrega
     */
    private boolean needsExtraInfo = false;

    /**
     * Pendencia
     */
    private double pendingAmount;

    /**
     * Referência ao dialogo que informa a criação da corrida
     */
    private ProgressDialog creatingRaceDialog;

    /**
     * Indica se deve criar uma nova corrida
     */
    private boolean newRaceNeeded = true;

    /**
     * Momento em que a corrida foi montada
     */
    private long raceCreatedAt = 0L;

    /**
     * Set true when the wallet is opened to pay a debt; while true, showServices keeps the
     * continue button hidden, then resets the flag to false. It survives recreation through the
     * saved state.
     */
    private boolean returningFromPaymentCard = false;

    /**
     * Cartão Atual do usuário
     */
    private Card card;

    /**
     * Broadcast Receiver para as ações da corrida
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Gets the five local broadcast actions registered in onCreate and routes them through
        // handleIntentAction, the same path onNewIntent uses.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcastReceiver:");
            String action = intent.getAction();
            handleIntentAction(action);
        }
    };

    /**
     * Listeners are kept as fields so each view reuses one instance; paymentButtonsClickListener
     * serves both debt panel buttons, and onPaymentButtonClick tells them apart by view id.
     */
    private View.OnClickListener continueClickListener = view -> onContinueClick(view);
    private View.OnClickListener paymentMethodClickListener = view -> onPaymentMethodClick(view);
    private View.OnClickListener paymentButtonsClickListener = view -> onPaymentButtonClick(view);

    /**
     * Builds the string one character at a time, each taken from DIGITS at an index from
     * nextInt(10), so digits are uniform; with length 4 a draw of 3, 0, 9, 1 gives "3091". Length
     * 0 returns an empty string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
        }
        return sb.toString();
    }

    /**
     * SINGLE_TOP means an instance already on top gets the intent in onNewIntent instead of a new
     * screen; the action is set only when non-empty, matching handleIntentAction, which ignores
     * null or empty actions.
     */
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, ConfirmarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        return intent;
    }

    /**
     * Stores the pick and rebuilds resourceHelper for that service, so the searching texts and
     * notification use its wording; a null service only clears the selection and keeps the
     * previous helper.
     */
    @Override
    public void onServiceSelected(Service service) {
        // Compares references: setServiceInfo in the base class runs only when the same Service
        // object is reported again; a first pick just stores it.
        if (selectedService == service) {
            setServiceInfo(service.getName(), service.getDescription(), service.getPrice(), service.getId());
        }
        selectedService = service;

        if (service != null) {
            resourceHelper = AppUtils.createResourceHelper(getBaseContext(), service);
            TextView searchingDrivers = findViewById(R.id.searching_driver);
            if (searchingDrivers != null) {
                searchingDrivers.setText(resourceHelper.getText(R.array.confirm_request_searching_drivers_hold_message_multi));
            }
        }
    }

    /**
     * Does nothing while a race is active. Otherwise the debt panel check decides: with the debt
     * panel hidden, the services list leaves to the main screen and the confirmation step goes
     * back to the list; with the debt panel shown, only the panel closes.
     */
    @Override
    public void onBackPressed() {
        if (!app.getSession().isRaceActive()) {
            if (servicesLayout.getVisibility() == View.VISIBLE && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {
                goToMain();
            } else if (confirmStepLayout.getVisibility() == View.VISIBLE && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {

                // Going back from confirmation keeps the origin where the marker was dragged,
                // removes the drawn route and destination marker, and restores the first step
                // label and default route before fading the services list back in.
                findViewById(R.id.originMaker).setVisibility(View.GONE);
                findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.INVISIBLE);
                if (originMarker != null) {
                    originPlace.setLatLng(originMarker.getPosition());
                }
                if (routePolyline != null) {
                    routePolyline.remove();
                }
                if (destinyMarker != null) {
                    destinyMarker.remove();
                }

                continueButton.setText(R.string.acativity_confirm_continue_btn_label_step1);
                showDefaultRoute();
                confirmStepLayout.setVisibility(View.GONE);
                servicesLayout.setVisibility(View.VISIBLE);
                servicesLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);
                servicesPager.setVisibility(View.VISIBLE);

            } else if (findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
                // continue_layout is shown and then hidden, so the net result is continue_layout
                // and layout_debit gone with the services card and continue button visible;
                // onPaymentButtonClick runs the same sequence.
                findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
                findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);

                findViewById(R.id.continue_layout).setVisibility(View.GONE);
                findViewById(R.id.layout_debit).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Views must be bound before hideSteps and toggleServicesLoading touch them, and the receiver
     * is registered before any restored race can send broadcasts; the map loads asynchronously
     * through the base class's map callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.confirmar_pedido);
        app = (MobAppsApplication) getApplication();
        resourceHelper = app.getConfig().getTranslationHelper();
        // Referências aos elementos de Layout
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.confirmMapFragment);
        mapFragment.getMapAsync(this);
        MapsInitializer.initialize(this.getApplicationContext());

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        bindViews();

        paymentMethodLayout.setOnClickListener(this.paymentMethodClickListener);
        continueButton.setOnClickListener(this.continueClickListener);

        if (ParseUser.getCurrentUser() != null) {
            app.getSession().setUserId(ParseUser.getCurrentUser().getObjectId());
        }

        // Each toggle flips the progress bar and pager; fetchFareEstimate and onFareEstimateResult
        // flip them again, so the count of calls decides which one ends up showing.
        toggleServicesLoading();
        hideSteps();

        // With no stored client id and no logged-in user, an error dialog opens; with a user but
        // no id, the Client record is queried by user and stored later by onUserQueried; otherwise
        // a pointer is built from the stored id. client can stay null until the query returns, and
        // buildRace then falls back to the session id.
        String clientId = app.getSession().getClientId();
        // Verifica se o ID do cliente já está salvo
        if (clientId.equalsIgnoreCase("") && ParseUser.getCurrentUser() == null) {
            // Exibe alerta de erro
            showUserError();
        } else if (clientId.equalsIgnoreCase("")) {
            // Tenta buscar o Id do Cliente autenticado
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.CLIENT_CLASS);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.getFirstInBackground((object, e) -> onUserQueried(object, e));
        } else {
            client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId);
        }

        Intent intent = getIntent();

        // Only a fresh launch processes the intent and asks for a fare estimate; after recreation
        // onRestoreInstanceState brings back the same values instead.
        if (intent != null && savedInstanceState == null) {
            handleLaunchIntent(intent);

            // Order matters: handleLaunchIntent may set voucherCode through the base class, the
            // session's method id is read next, and applyExtraMethod then forces VOUCHER before
            // the estimate sends methodPaymentID.
            paymentMethodId = app.getSession().getPaymentMethodId();
            applyExtraMethod();
            expectedTime = app.getSession().getEstimatedTime();
            loadPromotion();
            fetchFareEstimate();
        }

        // newRaceNeeded is false only after handleLaunchIntent received a "race" extra. A CREATING
        // status means an earlier creation did not finish, so the server is asked for the newest
        // ride; an active race in the session restarts polling on a fresh launch only.
        if (newRaceNeeded) {
            if (app.getSession().getRaceStatus().equals(RideStatus.CREATING)) {
                // Verifica o status da ultima corrida do usuário
                restoringRace = true;
                verifyLastRace();
            } else {
                if (app.getSession().isRaceActive() && savedInstanceState == null) {
                    restoringRace = true;
                    // Obtem a referência da corrida atual
                    String rideId = app.getSession().getRaceId();
                    currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, rideId);
                    startStatusTimer();
                }
            }

        }


        // These five actions reach the receiver; ParseKeys.ACTION_RIDE_ACCEPTED, also handled by
        // handleIntentAction, is not in this filter and only arrives through onNewIntent.
        IntentFilter filter = new IntentFilter();
        filter.addAction("racingAccepted");
        filter.addAction(ParseKeys.ACTION_MEETING_REQUEST);
        filter.addAction("doesNotAcceptPaymentMethod");
        filter.addAction("doesNotAcceptService");
        filter.addAction("hasNoDrivers");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        createNotificationChannel(this);

        backButton.setOnClickListener((view) -> onBackClick(view));

        Log.d(TAG, "isMeeetingRequest:" + app.getSession().isMeetingRequest() + " Status:" + app.getSession().getRaceStatus());

        // For a meeting request, an accepted, on-the-way or in-progress ride jumps straight to
        // tracking, and a finished one goes to rating; both of those paths finish this activity.
        if (app.getSession().isMeetingRequest() && (app.getSession().getRaceStatus().equalsIgnoreCase(RideStatus.ACCEPTED) ||
                app.getSession().getRaceStatus().equalsIgnoreCase(RideStatus.IN_PROGRESS) ||
                app.getSession().getRaceStatus().equalsIgnoreCase(RideStatus.DRIVER_ON_THE_WAY))) {
            Log.d(TAG, "Ride In Progress go to Traffic");
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, app.getSession().getRaceId());
            startTrafficActivity();
        } else {
            if (app.getSession().isMeetingRequest() && app.getSession().getRaceStatus().equalsIgnoreCase(RideStatus.FINISHED)) {
                currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, app.getSession().getRaceId());
                startRatingActivity();
            }
        }
    }

    /**
     * dismissProgress runs first and re-enables editing; the static timer and task are cancelled
     * only while a race is active, and the receiver is always unregistered before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        if (app.getSession().isRaceActive()) {
            cancelTasks();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: action=" + intent.getAction());
        handleIntentAction(intent.getAction());
    }

    /**
     * While a race is active, leaving the screen posts the ongoing searching notification;
     * onResume cancels it with the same id.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideCreatingRace();
        if (app.getSession().isRaceActive()) {
            showSearchingNotification();
        }
    }

    /**
     * loadPromotion runs first so promotionCode is current when updatePaymentMethod builds the
     * label suffix; the cancel removes the notification posted by onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPromotion();
        notificationManager.cancel(R.drawable.ic_notification);
        // The assignment inside the call replaces the field with the session's method id before
        // the label and icon are updated; a voucher then forces its method again.
        updatePaymentMethod(paymentMethodId = app.getSession().getPaymentMethodId());
        applyExtraMethod();
        // Cleared on every resume outside the confirmation step; onContinueClick will not go on
        // until onServiceSelected sets it again. On the confirmation step the shown choice stays.
        if (confirmStepLayout.getVisibility() != View.VISIBLE) selectedService = null;
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(getTabTitle(position));
    }


    /**
     * Only positions 0 and 1 have titles; any other position returns null, so a third tab gets no
     * text.
     */
    private String getTabTitle(int position) {
        if (position == 0) {
            return getString(R.string.confirma_pedido_tab_title_1);
        } else if (position == 1) {
            return getString(R.string.confirma_pedido_tab_title_2);
        }

        return null;
    }

    /**
     * Race keys are written only while a race is active; the payment, route, promotion, voucher,
     * debt and services values are written every time so onRestoreInstanceState can rebuild the
     * screen without a new estimate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Se a corrida estiver ativa salva o ID para restaurar no onRestoreInstance
        if (app.getSession().isRaceActive()) {
            outState.putBoolean(ParseKeys.RACE_RUNNING_KEY, true);
            if (currentRace != null) {
                outState.putString(ParseKeys.RACE_ID_KEY, currentRace.getObjectId());
            }
            outState.putBoolean(ParseKeys.RESTORING_FLAG_KEY, restoringRace);
        }

        outState.putBoolean("isClickMethodPay", paymentMethodLayout.isClickable());

        outState.putBoolean("PAYMENT_CARD_ACTIVITY", returningFromPaymentCard);

        // Salva a distancia e o tempo
        outState.putDouble(ParseKeys.DISTANCE_KEY, distance);
        outState.putDouble(ParseKeys.TIME_KEY, time);

        // Salva o método de pagamento selecionado
        outState.putString(ParseKeys.PAYMENT_METHOD_KEY, paymentMethodId);

        // tempo estimado de chegada
        outState.putString("expectedTime", expectedTime);

        // The route is stored as an encoded polyline string and decoded with PolyUtil on restore;
        // any failure is printed and the key is simply left out.
        try {
            // Salva a polyline
            if (routePoints != null)
                outState.putString("polyline", PolyUtil.encode(routePoints));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Promoção da Corrida, se houver
        if (hasPromotion) {
            outState.putBoolean(ParseKeys.HAS_PROMOTION_STATE, true);
            //Salva o Id da promoção
            outState.putString(ParseKeys.PROMOTION_ID_KEY, promotion.getObjectId());

            //Salva o valor já calculado do desconto
            if (discount != -1)
                outState.putDouble("desconto", discount);
        }

        // Salva o código do voucher
        outState.putString(ParseKeys.VOUCHER_CODE_KEY, voucherCode);

        // pendencia
        outState.putDouble("pendencia", pendingAmount);

        // Os serviços exibidos, lidos de volta em onRestoreInstanceState
        if (services != null) outState.putSerializable("servicesList", services);

        super.onSaveInstanceState(outState);
    }

    /**
     * Mirrors onSaveInstanceState: restored services are shown again, a positive debt reopens the
     * debt panel, a meeting request in ACCEPTED opens tracking, and an active race restarts
     * polling.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState:");
        hasPromotion = savedInstanceState.getBoolean(ParseKeys.HAS_PROMOTION_STATE);
        paymentMethodId = savedInstanceState.getString(ParseKeys.PAYMENT_METHOD_KEY);
        returningFromPaymentCard = savedInstanceState.getBoolean("PAYMENT_CARD_ACTIVITY", false);
        if (paymentMethodId != null) {
            paymentMethodLabel.setText(PaymentMethods.Labels.labelFor(paymentMethodId));
        }

        // Restaura a distancia e o tempo
        distance = savedInstanceState.getDouble(ParseKeys.DISTANCE_KEY);
        time = savedInstanceState.getDouble(ParseKeys.TIME_KEY);
        expectedTime = savedInstanceState.getString("expectedTime");

        // With a promotion, the label is rebuilt with the promotion text around the method's
        // label, and the promotion is rebuilt as a pointer from the saved id.
        if (hasPromotion) {
            promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION_CLASS, savedInstanceState.getString(ParseKeys.PROMOTION_ID_KEY));
            paymentMethodLabel.setText(getString(R.string.confirm_request_promotion_in_app, getString(PaymentMethods.Labels.labelFor(paymentMethodId))));
            if (savedInstanceState.containsKey("desconto")) {
                discount = savedInstanceState.getDouble("desconto");
            }
        }

        if (savedInstanceState.containsKey("polyline") && savedInstanceState.getString("polyline") != null) {
            routePoints = PolyUtil.decode(savedInstanceState.getString("polyline"));
        }

        // Defaults to clickable when the key is absent; onActivityResult sets it clickable again
        // after the payment method screen returns.
        paymentMethodLayout.setClickable(savedInstanceState.getBoolean("isClickMethodPay", true));

        voucherCode = savedInstanceState.getString(ParseKeys.VOUCHER_CODE_KEY, "");
        // The voucher code is restored first so applyExtraMethod can force the VOUCHER method
        // again when the code is non-empty.
        applyExtraMethod();

        pendingAmount = savedInstanceState.getDouble("pendencia");

        // The saved list is cast back raw to the service list; any failure there is printed and
        // the services pager stays empty.
        try {
            if (savedInstanceState.containsKey("servicesList")) {
                showServices((ArrayList) savedInstanceState.getSerializable("servicesList"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The restored debt amount alone decides whether the payment panel reappears;
        // showPaymentPending may then overwrite the amount from errorMessage.
        if (pendingAmount > 0.0) {
            showPaymentPendingAsync();
        }

        Log.d(TAG, "isMeetingRequest:" + app.getSession().isMeetingRequest() + " status:" + app.getSession().getRaceStatus());
        if (app.getSession().isMeetingRequest() && app.getSession().getRaceStatus().equalsIgnoreCase(RideStatus.ACCEPTED)) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, app.getSession().getRaceId());
            startTrafficActivity();
        }

        // Bundle.getBoolean returns false when the key is absent, and the flag was saved only
        // while a race was active, so a missing key means not restoring.
        if (app.getSession().isRaceActive()) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, app.getSession().getRaceId());
            restoringRace = savedInstanceState.getBoolean(ParseKeys.RESTORING_FLAG_KEY);
            startStatusTimer();
        }
    }

    /**
     * Busca a última corrida do cliente para restaurar o estado
     */
    private void verifyLastRace() {
        // Asks for one ride of the session's client, newest createdAt first; onLastRaceFetched
        // decides whether to resume it or reset the session.
        Log.d(TAG, "verifyLastRace:");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
        query.whereEqualTo(ParseKeys.CLIENT_KEY, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app.getSession().getClientId()));
        query.setLimit(1);
        query.orderByDescending("createdAt");
        query.getFirstInBackground((object, e) -> onLastRaceFetched(object, e));
    }

    /**
     * Despite the parameter name, the object is the Client record; on error client stays null and
     * no id is written to the session.
     */
    private void onUserQueried(ParseObject user, ParseException e) {
        if (e == null) {
            app.getSession().setClientId(user.getObjectId());
            client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, user.getObjectId());
        }
    }

    /**
     * Resumes only a ride created today by the device clock: accepted, on the way or in progress
     * opens tracking, SEARCHING restarts polling, and any other status just sets currentRace and
     * the session status. An error, no ride, or a ride from an earlier day resets the session to
     * NONE and returns to the main screen.
     */
    private void onLastRaceFetched(ParseObject object, ParseException e) {
        Log.d(TAG, "getFirstInBackground:");
        if (e == null && object != null) {
            if (DateUtils.isToday(object.getCreatedAt().getTime())) {
                currentRace = (Ride) object;

                final String status = currentRace.getParseObject(ParseKeys.STATUS_KEY).getObjectId();
                app.getSession().setRaceStatus(status);
                Log.d(TAG, "status:" + status);
                if (status.equalsIgnoreCase(RideStatus.ACCEPTED) || status.equalsIgnoreCase(RideStatus.DRIVER_ON_THE_WAY) || status.equalsIgnoreCase(RideStatus.IN_PROGRESS)) {
                    startTrafficActivity();
                } else if (status.equals(RideStatus.SEARCHING)) {
                    startStatusTimer();
                }
                return;

            }
        }

        app.getSession().setRaceStatus(RideStatus.NONE);
        app.getSession().setCreatingRace(false);
        goToMain();

    }

    /**
     * Copies the fields of a previous ride into a new, unsaved Ride so it can be sent again as a
     * fresh search; the status is forced to searching and a new race code is made, so the copy
     * never reuses the old code.
     */
    private void restoreRaceData(final ParseObject object) {
        currentRace = new Ride();
        if (client == null)
            client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app.getSession().getClientId());

        currentRace.put(ParseKeys.CLIENT_KEY, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, client.getObjectId()));

        // Promoção
        promotion = object.getParseObject(ParseKeys.PROMOTION_KEY);
        if (promotion != null) {
            hasPromotion = true;
            currentRace.put(ParseKeys.PROMOTION_KEY, promotion);
        }

        // Obtem o nome da origem
        originPlace.setName(object.getString(ParseKeys.ORIGIN_NAME_KEY));
        // Verifica se possui nome da origem
        if (originPlace.getName() != null) {
            currentRace.put(ParseKeys.ORIGIN_NAME_KEY, originPlace.getName());
        }

        // Obtem o bairro
        originPlace.setDistrict(object.getString(ParseKeys.ORIGIN_DISTRICT_KEY));
        // Verifica se possui bairro
        if (originPlace.getDistrict() != null) {
            currentRace.put(ParseKeys.ORIGIN_DISTRICT_KEY, originPlace.getDistrict());
        }

        originPlace.setCity(object.getString(ParseKeys.ORIGIN_CITY_KEY));
        // Verifica se possui cidade
        if (originPlace.getCity() != null) {
            currentRace.put(ParseKeys.ORIGIN_CITY_KEY, originPlace.getCity());
        }

        // Reached only from handleLaunchIntent during onCreate, where needsExtraInfo still holds
        // its initial false, so on that path the else branch runs.
        if (needsExtraInfo) {
            String whatToGet = object.getString(ParseKeys.WHAT_TO_GET_KEY);
            if (whatToGet != null) {
                whatToGetInput.setText(whatToGet);
                currentRace.put(ParseKeys.WHAT_TO_GET_KEY, whatToGet);
            }

            String number = object.getString(ParseKeys.ORIGIN_NUMBER_KEY);
            if (number != null) {
                currentRace.put(ParseKeys.ORIGIN_NUMBER_KEY, number);
            }

            complementText = object.getString(ParseKeys.WHAT_TO_LEAVE_KEY);
            if (complementText != null) {
                currentRace.put(ParseKeys.WHAT_TO_LEAVE_KEY, complementText);
            }

            destinyPlace.setNumber(object.getString(ParseKeys.DESTINY_NUMBER_KEY));

            if (destinyPlace.getNumber() != null) {
                currentRace.put(ParseKeys.DESTINY_NUMBER_KEY, destinyPlace.getNumber());
            }

        } else {
            // Without delivery fields, the stored what-to-get text becomes the complement shown in
            // complementInput, and an empty origin number is replaced by the "without number" text
            // before it is copied.
            complementText = object.getString(ParseKeys.WHAT_TO_GET_KEY);
            originPlace.setNumber(object.getString(ParseKeys.ORIGIN_NUMBER_KEY));
            if (complementText != null && !complementText.isEmpty()) {
                complementInput.setText(complementText);
                currentRace.put(ParseKeys.WHAT_TO_GET_KEY, complementText);
            }

            if (originPlace.getNumber() != null && originPlace.getNumber().isEmpty()) {
                originPlace.setNumber(getString(R.string.activity_confirm_address_without_number));
            }

            if (originPlace.getNumber() != null) {
                currentRace.put(ParseKeys.ORIGIN_NUMBER_KEY, originPlace.getNumber());
            }
        }


        // Verifica a origem
        String originLocation = object.getString(ParseKeys.ORIGIN_ADDRESS_KEY);
        if (originLocation != null) {
            originPlace.setAddress(originLocation);
            currentRace.put(ParseKeys.ORIGIN_ADDRESS_KEY, originLocation);
        }

        // Verifica a previsao de preço
        String priceEstimate = object.getString(ParseKeys.ESTIMATED_PRICE_KEY);
        if (priceEstimate != null) {
            currentRace.put(ParseKeys.ESTIMATED_PRICE_KEY, priceEstimate);
        }

        // Going through toString accepts whatever Number type the server returns; -1 is the value
        // this screen treats as no distance, so it is not copied.
        if (object.getNumber(ParseKeys.DISTANCE_KEY) != null) {
            distance = Double.valueOf(object.getNumber(ParseKeys.DISTANCE_KEY).toString());
            if (distance != -1)
                currentRace.put(ParseKeys.DISTANCE_KEY, distance);
        }

        if (object.getNumber(ParseKeys.PRICE_KEY) != null) {
            currentRace.put(ParseKeys.PRICE_KEY, Double.valueOf(object.getNumber(ParseKeys.PRICE_KEY).toString()));
        }

        // Verifica o destino
        destinyPlace.setName(object.getString(ParseKeys.DESTINY_ADDRESS_KEY));
        if (destinyPlace.getFullAddress() != null && !destinyPlace.getFullAddress().equals("")) {
            currentRace.put(ParseKeys.DESTINY_ADDRESS_KEY, destinyPlace.getFullAddress());
        }


        if (object.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT_KEY) != null) {
            originPlace.setLatLng(new LatLng(object.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT_KEY).getLatitude(), object.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT_KEY).getLongitude()));

            currentRace.put(ParseKeys.ORIGIN_GEO_POINT_KEY, object.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT_KEY));
        }


        // The key holds a list of [latitude, longitude] pairs and only the first pair is read:
        // [[-23.5, -46.6], ...] gives LatLng(-23.5, -46.6), which is appended back as one pair.
        if (object.getJSONArray(ParseKeys.FINAL_COORDINATES_KEY) != null) {
            try {
                // Obtem as coordenadas do destino final
                JSONArray coords = object.getJSONArray(ParseKeys.FINAL_COORDINATES_KEY).getJSONArray(0);
                LatLng destinyPosition = new LatLng(coords.getDouble(0), coords.getDouble(1));
                destinyPlace.setLatLng(destinyPosition);
                currentRace.add(ParseKeys.FINAL_COORDINATES_KEY, Arrays.asList(destinyPosition.latitude, destinyPosition.longitude));
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }


        // The payment method pointer is copied only when present, while the service pointer is
        // always copied, even when it is null.
        ParseObject paymentMethod = object.getParseObject(ParseKeys.PAYMENT_METHOD_KEY);
        if (paymentMethod != null) {
            currentRace.put(ParseKeys.PAYMENT_METHOD_KEY, paymentMethod);
        }

        currentRace.put(ParseKeys.SERVICE_KEY, object.getParseObject(ParseKeys.SERVICE_KEY));

        // Marca a corrida no servidor como não atendida
        currentRace.put(ParseKeys.STATUS_KEY, RideStatus.searchingStatus());
        // The settings pointer uses the fixed id from ParseKeys, as buildRace does, so restored
        // and newly built rides point to the same settings record.
        currentRace.put(ParseKeys.SETTINGS_KEY, ParseObject.createWithoutData(ParseKeys.SETTINGS_CLASS, ParseKeys.SETTINGS_ID));

        // Gera e salva o código da corrida
        String raceCode = generateRaceCode();
        currentRace.put(ParseKeys.RACE_CODE_KEY, raceCode);
    }

    /**
     * Exibe o painel de busca e agenda o StatusCheckTask para verificar o status da corrida no servidor
     */
    private void startStatusTimer() {
        // showSearching runs on every call and restarts the chronometer from now, so the 15 minute
        // limit counts from the latest start of polling.
        showSearching();

        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }

        if (statusTimer != null) statusTimer.cancel();
        statusTask = new StatusCheckTask();
        statusTimer = new Timer();
        // The first check fires one statusInterval after scheduling and then every statusInterval
        // after that; with 30 × 1000 that is at 30 s, 60 s, 90 s and so on. Any previous task and
        // its timer are cancelled first.
        statusTimer.schedule(statusTask, statusInterval, statusInterval);
    }

    /**
     * A non-empty voucher code always wins over the session's method: the field and the label both
     * switch to VOUCHER.
     */
    private void applyExtraMethod() {
        if (voucherCode != null && !voucherCode.isEmpty()) {
            // Está recebendo um novo voucher, então desconsidera os dados anteriores
            paymentMethodId = PaymentMethods.VOUCHER;
            updatePaymentMethod(PaymentMethods.VOUCHER);
        }
    }

    /**
     * Carrega a promoção salva na sessão
     */
    private void loadPromotion() {
        promotionCode = app.getSession().getPromotionCode();
        // A null or empty code only clears hasPromotion and leaves the promotion object as it was;
        // fetchFareEstimate sends a coupon id only while hasPromotion is true.
        if (promotionCode == null || promotionCode.isEmpty()) {
            hasPromotion = false;
        } else {
            hasPromotion = true;
            applyPromotion(promotionCode);
        }
    }

    /**
     * Aplica a promoção informada
     *
     * @param desconto Código da promoção
     */
    private void applyPromotion(String desconto) {
        // The code is used directly as the object id of the promotion record; the label shows the
        // method plus promotional code text until updatePaymentMethod rewrites it.
        promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION_CLASS, desconto);
        paymentMethodLabel.setText(getString(R.string.confirm_request_promotional_code, getString(PaymentMethods.Labels.labelFor(paymentMethodId))));
    }

    /**
     * Para a busca e as tasks de verificação do status da corrida
     */
    public void cancelTasks() {
        Log.d(TAG, "cancelTasksRace:");
        // Sem corrida ativa mostra o botao voltar de novo
        backButton.setVisibility(View.VISIBLE);
        cancelSearchLayout.setVisibility(View.GONE);
        continueLayout.setVisibility(View.GONE);
        searchAnimation.setVisibility(View.GONE);
        slidingPanel.setCoveredFadeColor(Color.TRANSPARENT);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.setEnabled(false);
        searchChronometer.stop();

        // The visual reset above always runs; when the activity is finishing, the method stops
        // here and the dialog, timer, task and notification are left as they are.
        if (isFinishing()) {
            return;
        }


        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }


        if (statusTask != null) {
            Log.d(TAG, "taskRequestAceitar is not null");
            statusTask.cancel();
            statusTask = null;
        }

        if (statusTimer != null) {
            Log.d(TAG, "scheduleStatusRace is not null");
            // The timer and task are static, so setting both to null lets any later instance see
            // that no polling is scheduled.
            statusTimer.purge();
            statusTimer.cancel();
            statusTimer = null;
        }

        // Remove a notificacao caso exista
        notificationManager.cancelAll();
    }

    /**
     * The result is used only when there is no error and the price string passes the NumberUtils.isCreatable check;
     * otherwise the continue button is hidden. Either way, toggleServicesLoading at the end undoes
     * the toggle made in fetchFareEstimate.
     */
    private void onFareEstimateResult(HashMap<String, Object> result, ParseException e) {
        // isCreatable accepts a price such as "15.9" or "20" and rejects text such as "n/a"; on
        // rejection or error only the continue button is hidden.
        if (e == null && org.apache.commons.lang3.math.NumberUtils.isCreatable(result.get("price").toString())) {
            Analytics.events.log("fare_estimate", new HashMap<String, Object>());

            if (result.containsKey("services")) {
                loadServices((ArrayList) result.get("services"));
            }

            // Verifica se a rota possui pedágio
            if (result.get("hasToll") != null) {
                // The toll flag is kept in the base class field, and buildRace later writes it
                // into "otherInfos".
                hasToll = Boolean.parseBoolean(result.get("hasToll").toString());
                if (hasToll) {
                    super.showTollInfo();
                }
            }

            // Verifica a distancia retornada
            if (result.get("distance") != null) {
                distance = Double.valueOf(result.get("distance").toString());
            }

            if (result.get("time") != null) {
                time = Double.valueOf(result.get("time").toString());
            }
            if (result.get("city") != null) {
                cityId = (String) result.get("city");
            }

            // A promotion sent by the server is stored in the session and the field, so the next
            // loadPromotion applies it as the ride's promotion.
            if (result.get("promotion") != null && result.get("promotion") instanceof HashMap) {
                HashMap<String, String> promotionData = (HashMap<String, String>) result.get("promotion");
                String promotionCode = promotionData.get("id");
                app.getSession().setPromotionCode(promotionCode);
                this.promotionCode = promotionCode;
                super.showPromotionApplied();
            }

            // Verifica se o usuário possui pendências
            if (result.get("pending") != null && (!result.get("pending").toString().equals("0") && !result.get("pending").toString().equals("0.0"))) {
                // The debt dialog is skipped only for the exact strings "0" and "0.0"; "12.5"
                // opens it with that text as the amount.
                showPendingDialog(result.get("pending").toString());
            }

            // Route source order: a list of points from the server, then an encoded polyline
            // string, then the polyline kept from before, then the default route; nothing is drawn
            // here until the map is ready.
            if (result.containsKey("pointsLocations")) {
                ArrayList points = (ArrayList) result.get("pointsLocations");

                routePoints = AppUtils.parsePolylinePoints(points);

                // Verifica se o Mapa está pronto para desenhar a rota
                if (routePoints != null && mapReady && googleMap != null) {
                    drawPolyline(null);
                }
            } else {
                if (result.containsKey("polyline")) {
                    // Tenta desenhar a polyline no mapa
                    if (result.get("polyline") != null) {
                        polyline = result.get("polyline").toString();
                        // Verifica se o Mapa está pronto para desenhar a rota
                        if (mapReady && googleMap != null) {
                            drawPolyline(polyline);
                        }
                    }
                } else {
                    // Verifica se o Mapa está pronto para desenhar a rota
                    if (mapReady && googleMap != null) {
                        // Se já possui a polyline recria a polyline no mapa
                        if (polyline != null) {
                            drawPolyline(polyline);
                        } else {
                            showDefaultRoute();
                        }
                    }
                }
            }
        } else {
            // Esconde o botao de confirmar corrida
            continueButton.setVisibility(View.GONE);
        }

        toggleServicesLoading();
    }

    /**
     * Each entry is a map holding the Service record under "service" plus price fields; an entry
     * with a "manual" key is marked manual and gets no prices.
     */
    private void loadServices(ArrayList services) {
        ArrayList<Service> tempServices = new ArrayList<>();
        for (int x = 0; x < services.size(); x++) {
            Service item = new Service();
            HashMap<String, Object> service = ((HashMap<String, Object>) services.get(x));

            ParseObject serv = (ParseObject) service.get("service");

            if (serv.has("icone")) {
                item.setIconUrl(serv.getParseFile("icone").getUrl());
            }

            if (serv.containsKey("iconBase64")) {
                item.setIconBase64(serv.getString("iconBase64"));
            }

            if (serv.containsKey("mapIcon") && !"".equals(serv.getString("mapIcon"))) {
                item.setMapIconUrl(serv.getString("mapIcon"));
            }

            if (serv.containsKey("description")) {
                item.setDescription(serv.getString("description"));
            }

            item.setName(serv.getString("nome"));
            item.setActive(serv.getBoolean("ativo"));

            // "tipo" is itself a map whose "tipo" and "veiculo" entries become the service type
            // and vehicle; onContinueClick compares that type with ParseKeys.SERVICE_TYPE_MANUAL.
            HashMap<String, String> hashType = (HashMap<String, String>) serv.get("tipo");
            item.setType(hashType.get("tipo"));
            item.setVehicle(hashType.get("veiculo"));

            // An Integer finalPrice such as 25 becomes 25.0 directly, and any other value is
            // parsed from its text; "price" must arrive as a String because it is cast before
            // parsing.
            if (!service.containsKey("manual")) {
                // Possui preço final
                if (service.get("finalPrice") != null) {
                    if (service.get("finalPrice") instanceof Integer) {
                        item.setFinalPrice(new Double(((Integer) service.get("finalPrice"))));
                    } else {
                        item.setFinalPrice(Double.valueOf(service.get("finalPrice").toString()));
                    }
                }
                if (service.get("fee") != null) {
                    item.setFee(service.get("fee").toString());
                }
                item.setPrice(Double.valueOf((String) service.get("price")));
            } else {
                item.setManual(true);
            }

            // Salva o ID do serviço no ParseServer
            item.setId(serv.getObjectId());
            tempServices.add(item);
        }

        showServices(tempServices);
    }

    /**
     * Stores the list so onSaveInstanceState can save it, and installs a new adapter; a page
     * callback is registered on each call.
     */
    private void showServices(ArrayList<Service> services) {
        this.services = services;
        servicesAdapter = new ServicesPagerAdapter(this);
        servicesAdapter.setServices(services);
        servicesPager.setAdapter(servicesAdapter);
        servicesPager.setSaveEnabled(false);
        servicesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Once the user starts dragging the pager, swipe input is switched off for good;
                // with two or more services the attached tabs still change pages.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    servicesPager.setUserInputEnabled(false);
                }
            }
        });

        // Tabs appear only with two or more services; getTabTitle has titles for the first two
        // positions only.
        if (servicesAdapter.getServiceCount() >= 2) {
            servicesTabs.setVisibility(View.VISIBLE);
            new TabLayoutMediator(servicesTabs, servicesPager, (tab, position) -> configureTab(tab, position)).attach();
        } else {
            servicesTabs.setVisibility(View.GONE);
        }

        // The continue button comes back only when no status task exists and the wallet for a debt
        // was not just opened.
        if (statusTask == null && !returningFromPaymentCard) {
            continueButton.setVisibility(View.VISIBLE);
        }

        if (servicesPager.getAdapter() != null) {
            servicesPager.getAdapter().notifyDataSetChanged();
        }

        returningFromPaymentCard = false;

        // The screen is tracked only when tracking is on and the session holds no race id, so a
        // restored race is not counted as a new request.
        String raceId = app.getSession().getRaceId();
        if (app.getConfig().isTrackingEnabled() && (raceId == null || raceId.equals(""))) {
            trackScreen("RideRequestActivityStart");
        }
    }

    /**
     * Prepends the symbol of the Brazilian real, as shown in the device's default locale, with no
     * space: "12.50" becomes that symbol followed by "12.50".
     */
    private String formatCurrency(String price) {
        return Currency.getInstance(new Locale("pt", "BR")).getSymbol() + price;
    }

    /**
     * The label names the method and adds the promotional suffix when a promotion code is set;
     * when the session uses credits, the balance is included. The icon then follows the method.
     */
    private void updatePaymentMethod(String method) {
        String addendum = "";

        if (promotionCode != null && !promotionCode.isEmpty()) {
            addendum = " + Código Promocional";
        }
        if (app.getSession().usesCredits()) {
            paymentMethodLabel.setText(getString(R.string.traffic_race_method_payment_using_credits, app.getSession().getCreditsBalance(), getString(PaymentMethods.Labels.labelFor(method)) + addendum));
        } else {
            paymentMethodLabel.setText(getString(R.string.traffic_race_method_payment, getString(PaymentMethods.Labels.labelFor(method)) + addendum));
        }

        Card card = AppRoomDatabase.getInstance(this).cardDao().getSelectedCard();

        // A credit card choice with no card selected in the local database resets the field to
        // CASH and shows the money icon with a toast.
        if (method.equals(PaymentMethods.CREDIT_CARD)) {

            if (card == null) {
                // Sem cartão volta para dinheiro
                paymentMethodId = PaymentMethods.CASH;
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
                paymentIcon.setVisibility(View.VISIBLE);
                Toast.makeText(this, getString(R.string.confirm_request_couldnt_get_card), Toast.LENGTH_LONG).show();
            } else {
                String numbers = card.getFourFirstDigits();
                if (numbers == null || numbers.isEmpty()) {
                    paymentIcon.setVisibility(View.GONE);
                } else {
                    // Only VISA gets the Visa icon; MASTERCARD and every other brand get the
                    // Mastercard icon.
                    CardBrand brand = CardBrand.fromFirstDigits(numbers);
                    if (brand == CardBrand.VISA) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_visa));
                    } else {
                        if (brand == CardBrand.MASTERCARD) {
                            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));
                        } else {
                            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));
                        }
                    }
                    paymentIcon.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (method.equals(PaymentMethods.PIX)) {
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pix));
                paymentIcon.setVisibility(View.VISIBLE);
            } else {
                if (method.equals(PaymentMethods.CASH)) {
                    paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
                    paymentIcon.setVisibility(View.VISIBLE);
                } else {
                    if (method.equals(PaymentMethods.CARD_MACHINE) || method.equals(PaymentMethods.CARD_MACHINE_2)) {
                        paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_maquina));
                        paymentIcon.setVisibility(View.VISIBLE);
                    } else {
                        // A method not matched by any branch leaves the icon as it was.
                        if (method.equals(PaymentMethods.VOUCHER)) {
                            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_voucher));
                            paymentIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets returningFromPaymentCard before leaving so showServices keeps the continue button
     * hidden on return; the result comes back under cardRequestCode.
     */
    public void openWalletForPayment() {
        Intent intent = new Intent(ConfirmarActivity.this, WalletActivity.class);
        intent.putExtra("payment_pendent", true);
        returningFromPaymentCard = true;
        ConfirmarActivity.this.startActivityForResult(intent, cardRequestCode);
    }

    /**
     * Sends the origin coordinates when known plus "backToSelect"; the result arrives under
     * paymentMethodRequestCode.
     */
    public void openMethodPayment(View view) {

        Intent it = new Intent(ConfirmarActivity.this, WalletActivity.class);

        // Envia a localização atual do usuario
        LatLng position = originPlace.getLatLng();
        if (position != null) {
            it.putExtra("lat", position.latitude);
            it.putExtra("lng", position.longitude);
        }

        it.putExtra("backToSelect", true);
        ConfirmarActivity.this.startActivityForResult(it, paymentMethodRequestCode);
    }

    private void onPaymentMethodClick(View view) {
        openMethodPayment(view);
    }

    /**
     * Every view reference used by this activity is looked up here, so this must run right after
     * setContentView and before any other method touches a field.
     */
    private void bindViews() {
        // Botao voltar
        backButton = findViewById(R.id.btBack);
        // Texto do débito
        debitText = findViewById(R.id.debitText);

        // Botões de cancelamento
        cancelButton = findViewById(R.id.cancelar_button);
        cancelSearchLayout = findViewById(R.id.cancel_search);

        // Botao continue e label
        continueLayout = findViewById(R.id.continue_layout);
        continueButton = findViewById(R.id.btnContinue);
        // lottie view
        searchAnimation = findViewById(R.id.newRaceAnimation);
        searchChronometer = findViewById(R.id.time_searching);

        // Label do método de pagamento
        paymentMethodLabel = findViewById(R.id.methPayment);
        slidingPanel = findViewById(R.id.container);

        paymentMethodLayout = findViewById(R.id.linearMethodPay);
        paymentIcon = findViewById(R.id.iconPayment);
        confirmStepLayout = findViewById(R.id.continueLayout);

        servicesLayout = findViewById(R.id.ServicesLayout);

        complementInput = findViewById(R.id.txtComplementInput);
        whatToGetInput = findViewById(R.id.txtWhatToGetInput);

        whatToLeaveInput = findViewById(R.id.txtWhatToLeaveInput);
        whatToGetLayout = findViewById(R.id.txtWhatToGetLayout);
        whatToLeaveLayout = findViewById(R.id.txtWhatToLeaveLayout);

        servicesProgress = findViewById(R.id.progressbarServices);
        servicesCard = findViewById(R.id.cardServices);

        servicesPager = findViewById(R.id.pagerServices);
        servicesTabs = findViewById(R.id.tab_layout);

        addressText = findViewById(R.id.txtAddress);

        setupFocusListeners();
    }

    /**
     * Each input shows its hint only while focused and clears it on focus loss.
     */
    private void setupFocusListeners() {
        whatToGetInput.setOnFocusChangeListener((v, hasFocus) -> onWhatToGetFocusChanged(v, hasFocus));
        whatToLeaveInput.setOnFocusChangeListener((v, hasFocus) -> onWhatToLeaveFocusChanged(v, hasFocus));
        complementInput.setOnFocusChangeListener((v, hasFocus) -> onComplementFocusChanged(v, hasFocus));
    }

    private void onWhatToGetFocusChanged(View view, boolean hasFocus) {
        whatToGetInput.setHint(hasFocus ? getString(R.string.activity_confirm_what_to_get_hint) : "");
    }

    private void onWhatToLeaveFocusChanged(View view, boolean hasFocus) {
        whatToLeaveInput.setHint(hasFocus ? getString(R.string.activity_confirm_what_to_leave) : "");
    }

    private void onComplementFocusChanged(View view, boolean hasFocus) {
        complementInput.setHint(hasFocus ? getString(R.string.confirma_pedido_complement_hint) : "");
    }

    /**
     * The first press moves from the service list to the confirmation step; a press while
     * confirmation is visible runs the request checks and, if they pass, the account merge check
     * and race creation.
     */
    private void onContinueClick(View v) {
        // Verifica se o usuário já selecionou o serviço desejado
        if (selectedService != null) {
            // Se já está na etapa de confirmação, solicita a corrida
            if (confirmStepLayout.getVisibility() == View.VISIBLE) {
                if (canRequestRace()) {
                    checkMergeAccountAndProceed();
                }
            } else {
                resetRoute();

                // Exibe a tela de confirmação
                showConfirmStep();
                String raceId = app.getSession().getRaceId();
                if (app.getConfig().isTrackingEnabled() && (raceId == null || raceId.equals(""))) {
                    trackScreen("RideRequestActivityConfirm");
                }

                // A service whose upper-cased type equals SERVICE_TYPE_MANUAL shows the
                // what-to-get and what-to-leave fields, and buildRace then writes those fields and
                // the destination number.
                if (selectedService != null && selectedService.getType().toUpperCase().equals(ParseKeys.SERVICE_TYPE_MANUAL)) {
                    needsExtraInfo = true;
                    whatToGetLayout.setVisibility(View.VISIBLE);
                    whatToLeaveLayout.setVisibility(View.VISIBLE);
                } else {
                    needsExtraInfo = false;
                    whatToGetLayout.setVisibility(View.GONE);
                    whatToLeaveLayout.setVisibility(View.GONE);
                }


            }
        } else {
            Toast.makeText(getBaseContext(), "Selecione um Serviço!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks run in order: connection, CPF requirement, manual service paid by card, card payment,
     * open debt panel. Only a non-card method with the panel closed returns true; a missing
     * connection shows a snackbar.
     */
    private boolean canRequestRace() {
        // Verifica se está conectado a internet
        if (AppUtils.isConnected(this)) {
            // Verifica se exige o CPF e o usuario não possui o CPF preenchido
            if (app.getConfig().requiresCpf() && !app.getSession().hasCpf()) {
                // Pede o cpf do usuário
                askCpf();
                return false;
            }

            // Verifica se o serviço é apenas manual
            if (paymentMethodId.equals(PaymentMethods.CREDIT_CARD) && selectedService.isManual()) {
                Toast.makeText(getBaseContext(), getString(R.string.confirm_request_valid_price), Toast.LENGTH_LONG).show();
                return false;
            }

            // A card payment never returns true: capturePendingPayment either charges an open debt
            // first or goes straight to checkMergeAccountAndProceed.
            if (paymentMethodId.equals(PaymentMethods.CREDIT_CARD)) {
                capturePendingPayment();
                return false;
            }

            // Não permite nova solicitação com o painel de pagamento aberto
            if (findViewById(R.id.continue_layout).getVisibility() == View.VISIBLE) {
                // A visible continue_layout means the debt panel is open, so a new request is
                // refused with a toast.
                Toast.makeText(getBaseContext(), getString(R.string.activity_confirm_request_ride_in_progress_message), Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
        } else {
            AppUtils.showSnackbar(this, getString(R.string.confirm_request_no_connection), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        }
        return false;
    }

    /**
     * Respeita o tempo mínimo entre solicitações e inicia a criação da corrida
     */
    private void createRace() {
        // Requests closer than 20 000 ms on the elapsed clock are refused: a request at 100 000 ms
        // after one at 85 000 ms gives 15 000 and only shows a toast. onPaymentCaptured sets
        // lastRequestTime to 0 so a request right after paying passes.
        long currentTime = SystemClock.elapsedRealtime();
        // Verifica o tempo mínimo de espera entre solicitações
        if (currentTime - lastRequestTime < 20000) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_wait_to_create_race), Toast.LENGTH_LONG).show();
            return;
        }
        lastRequestTime = currentTime;
        Analytics.events.log("race_requested", new HashMap<String, Object>());

        new CreateRaceTask().execute();
    }

    /**
     * A driver set on the ride with any status other than CANCELED_BY_DRIVER opens tracking;
     * CANCELED_BY_DRIVER flips the search panel back; other cases and fetch errors change nothing.
     */
    private void onRaceFetched(ParseObject object, ParseException e) {
        // Verifica o status da corrida no servidor
        if (e == null && object != null) {
            final String status = object.getParseObject(ParseKeys.STATUS_KEY).getObjectId();
            Log.d(TAG, "currentRace.fetchInBackground:  Status:" + status);
            if (object.getParseObject(ParseKeys.DRIVER_KEY) != null && !status.equals(RideStatus.CANCELED_BY_DRIVER)) {
                startTrafficActivity();
            } else {
                if (status.equals(RideStatus.CANCELED_BY_DRIVER)) {
                    Analytics.events.log("race_canceled_driver", new HashMap<String, Object>());
                    // Cancelar a corrida local
                    app.getSession().setRaceStatus(RideStatus.CANCELED_BY_DRIVER);
                    cancelRaceLocal();
                }
            }
        }
    }

    /**
     * Abre a tela de acompanhamento da corrida
     */
    public void startTrafficActivity() {
        // Stops polling first so no status check runs during the move; a TrafficCorrida screen
        // already open is closed before a new one starts.
        Log.d(TAG, "startTrafficActivity:");
        // Para o temporizador que lida com o fetch periódico ao banco de dados
        cancelTasks();

        // Fecha a tela de acompanhamento se ela já estiver aberta
        if (TrafficCorrida.isRaceScreenOpen) {
            TrafficCorrida.instance.finish();
        }

        if (currentRace != null) {
            Log.d(TAG, "startTrafficActivity rideId:" + currentRace.getObjectId());
            // The session is marked accepted and in ride before the ride is pinned locally; with
            // no currentRace nothing else happens after cancelTasks.
            app.getSession().setCreatingRace(false);
            app.getSession().setInRide(true);
            app.getSession().setRaceStatus(RideStatus.ACCEPTED);
            app.getSession().setRequestPending(false);
            // Salva a corrida no armazenamento local
            currentRace.pinInBackground((e) -> onRaceAccepted(e));
        }

    }

    /**
     * Runs whether or not pinning failed: it opens TrafficCorrida with the ride id and finishes
     * this screen.
     */
    private void onRaceAccepted(ParseException e) {
        FlurryAgent.logEvent("confirm_ride_request_racing_accept");

        Intent intent = new Intent(ConfirmarActivity.this, TrafficCorrida.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("idCorrida", currentRace.getObjectId());
        intent.putExtra("finishRace", false);
        startActivity(intent);

        finish();
    }

    /**
     * Exibe um dialog que o usuário deve preencher com o CPF dele
     */
    private void askCpf() {
        // Digits only, with a "###.###.###-##" mask: typing eleven digits shows them grouped as
        // three, three, three and two.
        AlertDialog.Builder cpfAlert = new AlertDialog.Builder(ConfirmarActivity.this);
        final EditText cpfInput = new EditText(this);

        cpfInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cpfInput.setHint(getString(R.string.confirm_request_cpf_hint));
        cpfAlert.setMessage(getString(R.string.confirm_request_request_cpf));
        cpfAlert.setTitle(getString(R.string.confirm_request_inform_cpf));
        cpfAlert.setView(cpfInput);

        cpfInput.addTextChangedListener(InputMasks.mask(cpfInput, "###.###.###-##"));

        cpfAlert.setPositiveButton(getString(R.string.confirm_request_bt_confirm), (dialogInterface, i) -> onCpfEntered(cpfInput, dialogInterface, i));

        cpfAlert.setNegativeButton(getString(R.string.confirm_request_cancel_request), (dialog, i) -> dialog.dismiss());
        cpfAlert.show();
    }

    private void onCpfEntered(EditText input, DialogInterface dialogInterface, int i) {
        // The mask characters are removed before validation, so CpfValidator and the server see
        // only the eleven digits.
        String cpf = InputMasks.unmask(input.getText().toString());

        if (!CpfValidator.isValid(cpf)) {
            AppUtils.showSnackbar(this, getString(R.string.main_inform_valid_cpf), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        } else {
            // Falls back to the application's client when the Client record has not been resolved
            // yet.
            if (client == null) {
                client = app.getClient();
            }

            client.put(ParseKeys.CPF_KEY, cpf);
            client.saveInBackground((e) -> onCpfSaved(dialogInterface, e));
        }
    }

    /**
     * On success the session notes the CPF and the dialog closes; on failure only a snackbar is
     * shown.
     */
    private void onCpfSaved(DialogInterface dialogInterface, ParseException e) {
        if (e == null) {
            app.getSession().setCpfSaved(true);
            dialogInterface.dismiss();
        } else {
            AppUtils.showSnackbar(this, getString(R.string.main_cant_save_cpf), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        }
    }

    private void showConfirmStep() {
        // Manual services show no price on the button. A price of 12.5 gives " - " plus the
        // currency symbol and "12.50", with the decimal separator of the default locale.
        DecimalFormat df = new DecimalFormat("0.00");
        String priceString = selectedService.isManual() ? "" : " - " + formatCurrency(df.format(selectedService.getPrice()));
        continueButton.setText(getString(R.string.activity_confirm_continue_btn_label_step2, priceString));
        addressText.setText(originPlace.getAddress());
        confirmStepLayout.setAlpha(0);
        confirmStepLayout.setVisibility(View.VISIBLE);
        confirmStepLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);

        // The services list fades out while the confirmation step fades in, and is set GONE only
        // when its animation ends.
        servicesLayout.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Esconde a lista de serviços
                servicesLayout.setVisibility(View.GONE);
            }
        });
    }

    private void showNoCreditDialog() {
        // Shown for error code 201 from CreateRaceTask; it cannot be dismissed by back, only by
        // its button.
        if (!isFinishing()) {
            AlertDialog alert = new AlertDialog.Builder(ConfirmarActivity.this).create();
            alert.setTitle(getString(R.string.activity_ride_request_alert_wallet_no_credit_title));
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.activity_ride_request_alert_wallet_no_credit_message));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok), (dialog, which) -> onWalletNoCreditConfirm(dialog, which));

            alert.show();
        }
    }

    private void showSpecialCaseDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_request_attent)
                .setMessage(getString(R.string.confirm_request_special_case))
                .setNeutralButton(getString(R.string.confirm_request_ok), (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void hideSteps() {
        // Reads the short animation time here, so hideSteps must run before any fade uses
        // animationDuration.
        animationDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
        confirmStepLayout.setVisibility(View.GONE);
        whatToLeaveLayout.setVisibility(View.GONE);
        whatToGetLayout.setVisibility(View.GONE);
    }

    /**
     * Turns credits off in the session and rewrites the label without the credits wording.
     */
    private void onWalletNoCreditConfirm(DialogInterface dialog, int which) {
        if (dialog != null) {
            app.getSession().setCreditsAmount("0.0");
            app.getSession().setUseCredits(Boolean.FALSE);
            paymentMethodLabel.setText(getString(R.string.traffic_race_method_payment, getString(PaymentMethods.Labels.labelFor(paymentMethodId))));
            dialog.dismiss();
        }
    }

    private void showErrorDialog(String message) {
        // The OK button has no handler, so it only closes the dialog.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertBuilder
                .setTitle(getString(R.string.activity_confirm_error_request_race))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_request_ok), null)
                .create()
                .show();

    }

    private void showPendingDialog(String amount) {
        // Informs the user of the debt amount as the server sent it; the only button just closes
        // the dialog.
        AlertDialog pending = new AlertDialog.Builder(ConfirmarActivity.this).create();
        pending.setCancelable(false);
        pending.setTitle(getString(R.string.activity_confirm_pending_title));
        pending.setMessage(getString(R.string.activity_confirm_pending_subtitle, amount));
        pending.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.activity_confirm_pending_continue), (dialog, which) -> dialog.dismiss());
        pending.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Verifica se a activity de selecao de metodo de pagamento foi executada ou não
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so a new estimate is fetched when the result says
        // PAYMENT_CHANGE, or whenever no services were loaded yet, even with null data.
        if (requestCode == paymentMethodRequestCode) {
            paymentMethodLayout.setClickable(true);
            if (data != null && data.getBooleanExtra("PAYMENT_CHANGE", false) || services == null) {
                // Atualiza o estimado da corrida
                paymentMethodId = app.getSession().getPaymentMethodId();
                loadPromotion();
                fetchFareEstimate();
            }
        } else if (requestCode == cardRequestCode) {
            if (data != null) {
                // A missing "card_id" extra gives 0 to onCardSelected.
                onCardSelected(data.getIntExtra("card_id", 0));
            }
        }
    }

    private void handleIntentAction(String action) {
        Log.d(TAG, "handleIntentAction: " + action);
        // Null or empty actions come from plain launches and need no handling.
        if (action == null || action.isEmpty()) {
            return;
        }

        // A ride acceptance fetches the ride first; with no currentRace, a pointer is built from
        // the session's race id.
        if (action.equals("racingAccepted") || action.equals(ParseKeys.ACTION_RIDE_ACCEPTED)) {
            if (currentRace == null) {
                String objectId = app.getSession().getRaceId();

                currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, objectId);
            }

            // Obtem a corrida atual
            currentRace.fetchInBackground((GetCallback<ParseObject>) (object, e) -> onRaceFetched(object, e));
        } else if (action.equals(ParseKeys.ACTION_MEETING_REQUEST)) {
            Log.d(TAG, "isMeetingRequest:" + app.getSession().isMeetingRequest());

            // The meeting action opens tracking only when the session marks a meeting request.
            if (app.getSession().isMeetingRequest()) {
                startTrafficActivity();
            }

        } else {
            if (action.equals("doesNotAcceptPaymentMethod") || action.equals("doesNotAcceptService") || action.equals("hasNoDrivers")) {
                // The payment refusal message is the default; the service and no-driver actions
                // replace it, and all three send the user back to confirmation.
                int message = R.string.activity_ride_request_not_started_payment_message;
                if (action.equals("doesNotAcceptService")) {
                    message = R.string.activity_ride_request_not_started_service_message;
                } else if (action.equals("hasNoDrivers")) {
                    message = R.string.activity_ride_request_not_started_has_no_drivers;
                }

                showStatusMessage(message);
                returnToConfirmStep();
            }
        }

    }

    /**
     * Volta para a tela de confirmação do pedido
     */
    public void returnToConfirmStep() {
        // Stops polling, flips the services card back, clears the creating flag, re-enables
        // editing and allows buildRace to build a new ride.
        Log.d(TAG, "returnToConfirmStep:");
        cancelTasks();
        toggleSearchPanel();
        // Reseta o status da corrida
        app.getSession().setCreatingRace(false);
        super.setEditable(Boolean.TRUE);
        newRaceNeeded = true;
    }

    /**
     * Three launch cases: a newly created race without an explicit id starts polling the session's
     * race; a "race" extra is copied and sent again at once; anything else is passed to the base
     * class to prepare a new request.
     */
    private void handleLaunchIntent(Intent intent) {
        // Verifica se a corrida já foi criada
        if (intent.hasExtra(ParseKeys.EXTRA_NEW_RACE) && intent.getBooleanExtra(ParseKeys.EXTRA_NEW_RACE, false) && !intent.hasExtra(ParseKeys.EXTRA_RACE_ID)) {
            // Obtem o ID da corrida recem criada
            String rideId = app.getSession().getRaceId();
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, rideId);

            startStatusTimer();

        } else if (intent.hasExtra("race")) {
            // Refaz uma corrida recebida
            newRaceNeeded = false;
            // newRaceNeeded false makes CreateRaceTask skip buildRace and save the restored copy
            // as it is.
            restoreRaceData((ParseObject) intent.getParcelableExtra("race"));
            checkMergeAccountAndProceed();

        } else {
            // Prepara a requisição de corrida
            super.handleIntent(intent);
            // Runs after the base class handled the intent so a voucher code it set forces the
            // VOUCHER method.
            applyExtraMethod();
        }
    }

    private void checkMergeAccountAndProceed() {
        // Any running spotlight tour is dismissed before a dialog or the request takes the screen.
        if (spotlight != null) {
            // Remove a view de apresentação caso esteja sendo executada
            spotlight.dismiss();
        }

        // A client with a non-empty "taxistaId" that has not merged accounts must accept the
        // dialog first; it has no cancel path, and accepting records the merge and creates the
        // race.
        if (client != null && client.containsKey("taxistaId") && !client.getString("taxistaId").isEmpty() && !app.getSession().hasMergedAccount()) {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.activity_confirm_has_merge_account_dialog_title)
                    .setMessage(R.string.activity_confirm_has_merge_account_dialog_message)
                    .setPositiveButton(R.string.master_ok, (dialog, which) -> onMergeAccountConfirm(dialog, which))
                    .setCancelable(false)
                    .show();
        } else {
            createRace();
        }
    }

    private void onMergeAccountConfirm(DialogInterface dialog, int which) {
        app.getSession().confirmMergeAccount();
        createRace();
    }


    private void goToMain() {
        // Stops polling and clears the task stack above MainActivity before this screen finishes.
        cancelTasks();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Cria um dialog para o usuário cancelar ou continuar a busca
     *
     * @param v View clicada como botão de cancelar
     */
    private void showCancelDialog(final View v) {
        // The positive button keeps searching; only the negative button starts the cancellation.
        final AlertDialog dialog = new AlertDialog.Builder(ConfirmarActivity.this).create();
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.confirm_request_cancel_title));
        dialog.setMessage(getString(R.string.confirm_request_cancel_body));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_request_continue_bt), (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm_request_cancel_bt), (dialogInterface, i) -> onCancelConfirmed(dialogInterface, i));
        dialog.show();

    }

    /**
     * Runs on the Timer's thread; it only starts a background query and handles the answer in
     * onStatusFetched.
     */
    class StatusCheckTask extends TimerTask {

        private void onStatusFetched(ParseObject object, ParseException e) {
            Log.d(TAG, "getFirstInBackground:");
            // A driver with any status other than the two canceled ones opens tracking; a driver
            // cancellation instead clears currentRace and creates a new ride, which createRace
            // refuses if the last request was under 20 s ago.
            if (e == null && object != null) {
                // Obtem o estado da Corrida
                final String status = object.getParseObject(ParseKeys.STATUS_KEY).getObjectId();

                Log.d(TAG, "Driver:" + object.getParseObject(ParseKeys.DRIVER_KEY) + " status:" + status + " idRide:" + currentRace.getObjectId());

                if (object.getParseObject(ParseKeys.DRIVER_KEY) != null && !status.equals(RideStatus.CANCELED_BY_DRIVER) && !status.equals(RideStatus.CANCELED_BY_PASSENGER)) {
                    startTrafficActivity();
                } else {
                    if (status.equals(RideStatus.CANCELED_BY_DRIVER)) {
                        Log.d(TAG, "statusID:" + status + " next step->recreate race");

                        Analytics.events.log("race_canceled_driver", new HashMap<String, Object>());
                        app.getSession().setCreatingRace(false);
                        app.getSession().setRaceStatus(RideStatus.CANCELED_BY_DRIVER);

                        currentRace = null;
                        newRaceNeeded = true;
                        // Recria a corrida
                        createRace();
                    }
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "TaskRequestAceitar:");
            // Only the status and driver fields are fetched, for the single ride with
            // currentRace's id.
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
            query.selectKeys(Arrays.asList(ParseKeys.STATUS_KEY, ParseKeys.DRIVER_KEY));
            query.whereEqualTo("objectId", currentRace.getObjectId());
            query.getFirstInBackground((object, e) -> onStatusFetched(object, e));
        }

    }

    /**
     * Mostra o dialog de progresso ao criar a corrida
     */
    private void showCreatingRaceAsync() {
        // Posted to the UI thread because CreateRaceTask and capturePendingPayment may call it.
        runOnUiThread(() -> showCreatingRaceDialog());
    }

    private void showPaymentPendingAsync() {
        runOnUiThread(() -> showPaymentPending());
    }

    private void onPaymentButtonClick(View v) {
        // The continue button charges the debt only with a card chosen; the other button closes
        // the panel with the same view sequence as onBackPressed.
        if (v.getId() == R.id.continuar_pagamento) {
            if (card != null) {
                capturePendingPayment();
            } else {
                Toast.makeText(this, R.string.activity_confirm_no_card_select_message, Toast.LENGTH_LONG).show();
            }
        } else {
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);

            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
        }
    }

    private void capturePendingPayment() {
        // The charge runs only while a debt exists and its panel is showing; otherwise the request
        // goes on directly.
        if (pendingAmount > 0 && findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
            showCreatingRaceAsync();

            // Faz a transação
            HashMap<String, Object> params = new HashMap<>();
            // client must already be resolved here, since its id is what the
            // "capturePaymentPendent" function receives.
            params.put("clientId", client.getObjectId());
            ParseCloud.callFunctionInBackground("capturePaymentPendent", params, (FunctionCallback<Object>) (result, error) -> onPaymentCaptured(result, error));
        } else {
            // Cria o pedido por aqui diretamente
            checkMergeAccountAndProceed();
        }

    }

    /**
     * Success clears the debt, restores the services card and button, and resets the request clock
     * so the 20 s gap in createRace does not block the retry.
     */
    private void onPaymentCaptured(Object result, ParseException error) {
        hideCreatingRace();
        if (error == null) {
            pendingAmount = 0;
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
            servicesCard.setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            lastRequestTime = 0;
            checkMergeAccountAndProceed();
        } else {
            // Code 667 shows the server's own message; any other error shows the generic capture
            // error.
            if (error.getCode() == 667) {
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.activity_confirm_capture_payment_pendent_message_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mostra o painel para o usuário pagar a pendencia
     */
    private void showPaymentPending() {
        // errorMessage is parsed as the debt amount, so a server message of "35.5" gives 35.5,
        // shown as the currency symbol with "35.50"; a message that is not a number makes
        // parseDouble throw.
        findViewById(R.id.btnContinue).setVisibility(View.GONE);

        if (errorMessage != null) {
            pendingAmount = Double.parseDouble(errorMessage);
        }

        Button cancelPayment = findViewById(R.id.cancelar_pagamento);
        Button continuePayment = findViewById(R.id.continuar_pagamento);


        cancelPayment.setOnClickListener(this.paymentButtonsClickListener);
        continuePayment.setOnClickListener(this.paymentButtonsClickListener);

        // The card selected in the local database decides whether the card row or the "add card"
        // container is shown.
        card = AppRoomDatabase.getInstance(this).cardDao().getSelectedCard();

        if (card != null) {
            findViewById(R.id.noCardContainer).setVisibility(View.GONE);
            findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);
            showSelectedCard();
        } else {
            findViewById(R.id.addCardButton).setVisibility(View.GONE);
            findViewById(R.id.noCardContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.addCardBtn).setOnClickListener(view -> onAddCardClick(view));
        }

        String details = getString(R.string.confirm_request_pending_payment, formatCurrency(new DecimalFormat("0.00").format(pendingAmount)));
        debitText.setText(details);


        findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cardServices).setVisibility(View.GONE);
        findViewById(R.id.layout_debit).setVisibility(View.VISIBLE);
    }

    private void onAddCardClick(View view) {
        openWalletForPayment();
    }

    /**
     * Rebuilds currentRace from the session when it is null; a cancel is saved only when its id
     * equals the session's race id.
     */
    private void onCancelConfirmed(DialogInterface dialog, int which) {
        if (dialog != null) {
            Log.d(TAG, "Cancel Request:");

            if (currentRace == null) {
                restoreRaceFromPrefs();
            }

            // The wait dialog is held in waitDialog so dismissProgress can close it after the save
            // answers.
            waitDialog = ProgressDialog.show(ConfirmarActivity.this, getString(R.string.confirm_request_wait), getString(R.string.confirm_request_canceling_request));

            if (currentRace.getObjectId().equalsIgnoreCase(app.getSession().getRaceId())) {
                currentRace.put(ParseKeys.STATUS_KEY, RideStatus.canceledStatus());
                currentRace.saveInBackground((e) -> onRaceCancelSaved(e));
            }

            dialog.dismiss();
        }
    }

    /**
     * Any answer re-enables editing and stops polling; success re-fetches the ride to learn
     * whether a driver took it meanwhile.
     */
    private void onRaceCancelSaved(ParseException e) {
        Log.d(TAG, "currentRace.saveInBackground:");
        newRaceNeeded = true;
        if (!isFinishing()) {
            dismissProgress();
        }
        cancelTasks();
        if (e == null) {
            currentRace.fetchInBackground((GetCallback<ParseObject>) (object, error) -> onCancelRaceFetched(object, error));
        } else {
            // For 267 and 271 the save failed, but the race is treated as closed: the success
            // toast is shown and the search panel flipped. 267 is recorded as canceled by the
            // driver and 271 as canceled by the passenger. 270 opens ride tracking instead. With
            // any other code the ride still searches on the server, so the search goes on and the
            // passenger is told.
            if (e.getCode() == 267 || e.getCode() == 271) {
                Toast.makeText(getBaseContext(), getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
                Log.d(TAG, "error code:" + e.getCode());
                if (e.getCode() == 267) {
                    Analytics.events.log("race_canceled_driver", new HashMap<String, Object>());
                    app.getSession().setRaceStatus(RideStatus.CANCELED_BY_DRIVER);
                } else {
                    Analytics.events.log("race_canceled_passanger", new HashMap<String, Object>());
                    app.getSession().setRaceStatus(RideStatus.CANCELED_BY_PASSENGER);
                }
                cancelRaceLocal();
            } else {
                // Code 270 tells the user the ride can no longer be canceled and opens tracking.
                if (e.getCode() == 270) {
                    Log.d(TAG, "error code:270");
                    String message = resourceHelper.getText(R.array.confirm_request_cant_cancel_multi);
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                    startTrafficActivity();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.confirm_request_cancel_error), Toast.LENGTH_LONG).show();
                    // The services card shows again, as after a cancel, and the search hides it.
                    toggleSearchPanel();
                    startStatusTimer();
                }
            }
        }

    }

    /**
     * Clears the creating flag and flips the services card back so a new request can be made.
     */
    public void cancelRaceLocal() {
        app.getSession().setCreatingRace(false);
        toggleSearchPanel();
    }

    /**
     * Exibe o dialog de carregamento da criação da corrida
     */
    private void showCreatingRaceDialog() {
        // Skips the dialog when the activity is finishing or destroyed, since showing it on a dead
        // window would fail.
        if (!isFinishing() && !isDestroyed()) {
            creatingRaceDialog = new ProgressDialog(ConfirmarActivity.this);
            creatingRaceDialog.setTitle(R.string.confirm_request_wait);
            creatingRaceDialog.setMessage(getString(R.string.confirm_request_creating_race));
            creatingRaceDialog.show();
        }
    }

    /**
     * Fecha o dialog de carregamento da criação da corrida
     */
    private void hideCreatingRace() {
        // Can be called from doInBackground, so the dismiss is posted to the UI thread.
        if (!isFinishing() && !isDestroyed()) {
            if (creatingRaceDialog != null && creatingRaceDialog.isShowing()) {
                runOnUiThread(() -> dismissCreatingDialog());
            }
        }

    }

    private void dismissCreatingDialog() {
        creatingRaceDialog.dismiss();
    }

    /**
     * Exibe a barra inferior com o cronômetro e o botão de cancelar a corrida
     */
    private void showSearching() {
        //Verifica se ja não foi exibido antes
        if (searchAnimation.getVisibility() != View.VISIBLE) {
            // Esconde a seta Voltar
            backButton.setVisibility(View.GONE);
            // The guard on the animation's visibility keeps a second call from flipping the
            // services card back.
            cancelSearchLayout.setVisibility(View.VISIBLE);
            //Exibe a imagem animada da procura do motorista
            searchAnimation.setVisibility(View.VISIBLE);
            toggleSearchPanel();
        }

        super.setEditable(Boolean.FALSE);
        // The panel is enabled and collapsed with a grey cover fade on every call, not just the
        // first.
        slidingPanel.setEnabled(true);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setCoveredFadeColor(AppUtils.fadeColor(Color.GRAY, .40f));
        // Cronometra o tempo de busca
        searchChronometer.setBase(SystemClock.elapsedRealtime());
        searchChronometer.start();

        // Após 15 minutos de busca encerra a procura
        searchChronometer.setOnChronometerTickListener(chronometer -> onSearchTick(chronometer));

        cancelButton.setOnClickListener(view -> showCancelDialog(view));
    }

    private void onSearchTick(Chronometer chronometer) {
        // Ticks each second; at 900 000 ms, which is 15 minutes, polling stops and the panel flips
        // back.
        if (SystemClock.elapsedRealtime() - chronometer.getBase() >= 900000) {
            Log.d(TAG, "timeInMilis>900000");
            cancelTasks();
            //esconde a barra de corrida
            toggleSearchPanel();

            // The retry alert and server check run only for the ride the session still tracks.
            if (currentRace != null && currentRace.getObjectId().equalsIgnoreCase(app.getSession().getRaceId())) {
                AppUtils.showAlert(this, getString(R.string.confirm_request_try_again),
                        resourceHelper.getText(R.array.confirm_request_try_again_message_multi));

                currentRace.fetchInBackground((GetCallback<ParseObject>) (object, e) -> onRaceRetryFetched(object, e));
            }
        }

    }

    /**
     * Any answer allows a new ride to be built later; a fetch error stops here without saving
     * anything.
     */
    private void onRaceRetryFetched(ParseObject object, ParseException e) {
        // Marca para reiniciar a criação da corrida depois
        newRaceNeeded = true;
        // A driver already attached, and not canceled by either side, means the ride was taken, so
        // tracking opens instead of a timeout.
        if (e == null && object != null) {
            String status = object.getParseObject(ParseKeys.STATUS_KEY).getObjectId();

            // Verifica antes de cancelar se não foi atendida
            if (object.getParseObject(ParseKeys.DRIVER_KEY) != null && !status.equals(RideStatus.CANCELED_BY_DRIVER) && !status.equals(RideStatus.CANCELED_BY_PASSENGER)) {
                String message = resourceHelper.getText(R.array.confirm_request_cant_cancel_multi);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

                Log.d(TAG, "statusID:" + status);
                startTrafficActivity();
                return;
            }
            // Ninguém atendeu, encerra a corrida por tempo esgotado
            currentRace.setACL(new ParseACL(ParseUser.getCurrentUser()));
            // The ride is saved with an ACL for the current user alone. onRaceRetrySaved then
            // marks the session EXPIRED once this save succeeded.
            currentRace.put(ParseKeys.STATUS_KEY, RideStatus.timeoutStatus());
            currentRace.saveInBackground((error) -> onRaceRetrySaved(error));
        }

    }

    private void onRaceRetrySaved(ParseException error) {
        // Unsaved, the ride still searches on the server: the search goes on, and says so.
        if (error != null) {
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_cancel_error), Toast.LENGTH_LONG).show();
            startStatusTimer();
            return;
        }
        // A timed-out restored ride leaves to the main screen; otherwise the user stays to request
        // again.
        app.getSession().setCreatingRace(false);
        app.getSession().setRaceStatus(RideStatus.EXPIRED);
        if (restoringRace) {
            goToMain();
        }
    }

    /**
     * An empty id leaves currentRace null and only logs to Crashlytics.
     */
    private void restoreRaceFromPrefs() {
        String objectId = app.getSession().getRaceId();

        if (objectId != null && !objectId.equals("")) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, objectId);
        } else {
            FirebaseCrashlytics.getInstance().log("Não encontrou o id da corrida ao tentar restaurar");
        }
    }

    /**
     * A driver with any status but canceled by driver or finished opens tracking. Reaching the
     * second check with a driver means the status is CANCELED_BY_DRIVER, which opens rating.
     */
    private void onCancelRaceFetched(ParseObject object, ParseException e) {
        if (object != null) {
            final String status = object.getParseObject(ParseKeys.STATUS_KEY).getObjectId();
            if (object.getParseObject(ParseKeys.DRIVER_KEY) != null && !status.equals(RideStatus.CANCELED_BY_DRIVER) && !status.equals(RideStatus.FINISHED)) {
                String message = resourceHelper.getText(R.array.confirm_request_cant_cancel_multi);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "statusID:" + status);
                startTrafficActivity();
                return;
            }

            if (object.getParseObject(ParseKeys.DRIVER_KEY) != null && !status.equals(RideStatus.FINISHED)) {
                startRatingActivity();
            }
        }

        // The session records a passenger cancel whenever tracking did not open above.
        app.getSession().setCreatingRace(false);
        app.getSession().setRaceStatus(RideStatus.CANCELED_BY_PASSENGER);

        // A restored ride returns to the main screen; otherwise the ride is saved with an ACL for
        // the current user, and the screen flips back to the services card.
        if (restoringRace) {
            goToMain();
        } else {
            cancelTasks();
            currentRace.setACL(new ParseACL(ParseUser.getCurrentUser()));
            currentRace.saveInBackground();
            Toast.makeText(getBaseContext(), getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
            //esconde a barra de corrida
            toggleSearchPanel();

            Analytics.events.log("race_request_canceled", new HashMap<String, Object>());

        }
    }

    /**
     * Needs currentRace for the ride id; CLEAR_TOP drops screens above the rating screen before
     * this one finishes.
     */
    private void startRatingActivity() {
        Log.d(TAG, "startRatingActivity:");
        cancelTasks();
        if (currentRace != null && getApplicationContext() != null) {
            Intent intent = new Intent(this, RatingActivity.class);
            intent.putExtra("idCorrida", currentRace.getObjectId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fades the services card out and hides the continue button, or shows both back, depending on
     * the card's current visibility.
     */
    private void toggleSearchPanel() {
        if (servicesCard.getVisibility() == View.VISIBLE) {
            continueButton.setVisibility(View.GONE);
            servicesCard.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    servicesCard.setVisibility(View.GONE);
                }
            });
        } else {
            continueButton.setVisibility(View.VISIBLE);
            servicesCard.setVisibility(View.VISIBLE);
            servicesCard.animate().alpha(1.0f).setDuration(animationDuration).setListener(null);
        }
    }

    public void showSearchingNotification() {
        // create intent for the notification
        Intent notificationIntent = new Intent(getBaseContext(), ConfirmarActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is the flag Android 12 and later requires for PendingIntents; tapping
        // reopens this activity with SINGLE_TOP and CLEAR_TOP.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(resourceHelper.getText(R.array.confirm_request_searching_drivers_multi));
        builder.setContentText(resourceHelper.getText(R.array.confirm_request_searching_drivers_message_multi));
        builder.setSmallIcon(resourceHelper.getIcon());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);

        Notification notification = builder.build();

        // Show the notification
        notificationManager.notify(R.drawable.ic_notification, notification);
    }

    /**
     * When no wait dialog is showing, only setEditable runs.
     */
    private void dismissProgress() {
        super.setEditable(Boolean.TRUE);
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Shown when no client can be resolved or the session token is invalid; it can only be closed
     * by its button.
     */
    private void showUserError() {
        if (!isFinishing()) {
            AlertDialog alert = new AlertDialog.Builder(ConfirmarActivity.this).create();
            alert.setTitle(getString(R.string.confirm_request_ops));
            alert.setCancelable(false);
            alert.setMessage(getString(R.string.confirm_request_dialog_msg_error_user_not_find));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialog, which) -> onUserNotFoundConfirm(dialog, which));
            alert.show();
        }

    }

    private void onUserNotFoundConfirm(DialogInterface dialog, int which) {
        if (dialog != null) {
            // Registra o erro de corrida no Analytics
            Analytics.events.log("race_request_failed", new HashMap<String, Object>());
            dialog.dismiss();

            // The race and session stores are cleared along with the session object, so the next
            // screen starts with no user data.
            AppUtils.clearRace(getBaseContext());
            AppUtils.clearSession(getBaseContext());
            app.getSession().clearAll();
        }
    }

    /**
     * Task utilizada para criar a corrida no servidor do Parse
     */
    private class CreateRaceTask extends AsyncTask<String, String, Boolean> {

        /**
         * Shown for error code 255 after the session's promotion was cleared.
         */
        private void showPromotionInvalid() {
            Snackbar.make(findViewById(R.id.container), getString(R.string.confirm_request_promotion_not_valid), Snackbar.LENGTH_LONG).show();
        }

        /**
         * With a race already active nothing is sent and false is returned, so onPostExecute acts
         * on the errorCode left by an earlier failure, 0 at first, which reaches verifyLastRace.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = Boolean.FALSE;
            Log.d(TAG, "doInBackground:");
            // Verifica se usuário já possui uma corrida ativa
            if (!app.getSession().isRaceActive()) {
                // The ride is rebuilt only when allowed and more than 20 000 ms passed since the
                // last build; a retry 10 000 ms after building reuses the same object.
                if (newRaceNeeded && (raceCreatedAt == 0 || SystemClock.elapsedRealtime() - raceCreatedAt > 20000)) {
                    // Prepara o objeto Parse para ser salvo na nuvem
                    buildRace();
                }
                // CREATING is stored before the blocking save, so an interrupted creation makes
                // onCreate ask the server through verifyLastRace.
                app.getSession().setRaceStatus(RideStatus.CREATING);
                try {
                    // Envia o objeto com os dados ao Parse
                    currentRace.save();

                    // Salva a corrida como ativa no armazenamento persistente
                    app.getSession().setSelectedService(selectedService);
                    app.getSession().setRaceStatus(RideStatus.SEARCHING);
                    app.getSession().setCreatingRace(true);
                    app.getSession().setRaceId(currentRace.getObjectId());

                    // Same scheduling as startStatusTimer but without its UI work, since this runs
                    // off the UI thread; onPostExecute shows the search panel.
                    if (statusTask != null) {
                        statusTask.cancel();
                        statusTask = null;
                    }

                    if (statusTimer != null) statusTimer.cancel();
                    // Inicia a tarefa para verificar o status da corrida
                    statusTask = new StatusCheckTask();
                    statusTimer = new Timer();
                    statusTimer.schedule(statusTask, statusInterval, statusInterval);

                    result = Boolean.TRUE;

                } catch (ParseException e) {
                    // The code and message are kept in fields because onPostExecute and
                    // showPaymentPending read them later.
                    errorCode = e.getCode();
                    errorMessage = e.getMessage();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    app.getSession().setCreatingRace(false);
                    app.getSession().setRaceStatus(RideStatus.NONE);
                }
                hideCreatingRace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the creating dialog before the background save starts; doInBackground hides it
            // again.
            showCreatingRaceAsync();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Code 201 opens the no-credit dialog, 666 the debt panel, 303 the CPF prompt, 269 and
            // 266 error dialogs, INVALID_SESSION_TOKEN the user error; any other code checks the
            // newest ride.
            if (result) {
                // Mostra a barra com o botao cancelar e a label de "Buscando Motorista"
                showSearching();
            } else {

                switch (errorCode) {
                    case 255:
                        // Cupom inválido
                        app.getSession().clearPromotion();
                        runOnUiThread(() -> showPromotionInvalid());
                        break;
                    case 201:
                        showNoCreditDialog();
                        break;
                    case 666:
                        showPaymentPendingAsync();
                        break;
                    case ParseException.INVALID_SESSION_TOKEN:
                        showUserError();
                        break;
                    case 303:
                        askCpf();
                        break;
                    case 269:
                        showErrorDialog(getString(R.string.activity_confirm_payment_reproved));
                        break;
                    case 266:
                        showErrorDialog(getString(R.string.activity_confirm_user_block_message) + app.getConfig().getSupportPhone());
                        break;
                    default:
                        verifyLastRace();
                        break;
                }
            }

        }
    }

    private void buildRace() {
        Log.d(TAG, "createRace:");
        // The build time feeds the 20 s rebuild gap in CreateRaceTask.
        raceCreatedAt = SystemClock.elapsedRealtime();

        currentRace = new Ride();

        // Falls back to a pointer from the session when the Client query has not answered yet.
        if (client == null)
            client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app.getSession().getClientId());
        currentRace.put(ParseKeys.CLIENT_KEY, ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, client.getObjectId()));

        // Verifica se está usando uma promoção no momento
        if (hasPromotion && promotion != null) {
            currentRace.put(ParseKeys.PROMOTION_KEY, promotion);
        }

        // Verifica se possui nome da origem
        if (originPlace.getName() != null) {
            currentRace.put(ParseKeys.ORIGIN_NAME_KEY, originPlace.getName());
        }
        // Verifica se possui bairro
        if (originPlace.getDistrict() != null) {
            currentRace.put(ParseKeys.ORIGIN_DISTRICT_KEY, originPlace.getDistrict());
        }
        // Verifica se possui cidade
        if (originPlace.getCity() != null) {
            currentRace.put(ParseKeys.ORIGIN_CITY_KEY, originPlace.getCity());
        }

        // Não possui numero
        if (originPlace.getNumber() == null || originPlace.getNumber().isEmpty()) {
            // An empty origin number becomes the "without number" text, which is what
            // ORIGIN_NUMBER_KEY receives below.
            originPlace.setNumber(getString(R.string.activity_confirm_address_without_number));
        }

        // Delivery fields are sent only for manual-type services; a null destination number is
        // sent as the "without number" text.
        if (needsExtraInfo) {
            if (this.whatToGetInput != null && this.whatToGetInput.length() > 0) {
                currentRace.put(ParseKeys.WHAT_TO_GET_KEY, this.whatToGetInput.getText().toString());
            }

            if (this.whatToLeaveInput != null && this.whatToLeaveInput.length() > 0) {
                String whatToLeave = this.whatToLeaveInput.getText().toString();
                currentRace.put(ParseKeys.WHAT_TO_LEAVE_KEY, whatToLeave);
            }

            if (destinyPlace.getNumber() != null) {
                currentRace.put(ParseKeys.DESTINY_NUMBER_KEY, destinyPlace.getNumber());
            } else {
                currentRace.put(ParseKeys.DESTINY_NUMBER_KEY, getString(R.string.activity_confirm_address_without_number));
            }
        }

        String complement = this.complementInput.getText().toString();
        if (!complement.isEmpty()) {
            this.currentRace.put(ParseKeys.COMPLEMENT_KEY, complement);
        }

        // Salva a referência ao serviço selecionado
        currentRace.put(ParseKeys.SERVICE_KEY, ParseObject.createWithoutData(ParseKeys.SERVICE_CLASS, selectedService.getServiceId()));

        // Salva apenas o número da origem
        currentRace.put(ParseKeys.ORIGIN_NUMBER_KEY, originPlace.getNumber());
        // The short address is preferred, with the full address as fallback.
        if (originPlace.getAddress() != null) {
            currentRace.put(ParseKeys.ORIGIN_ADDRESS_KEY, originPlace.getAddress());
        } else {
            if (originPlace.getFullAddress() != null) {
                currentRace.put(ParseKeys.ORIGIN_ADDRESS_KEY, originPlace.getFullAddress());
            }
        }

        // Prices are skipped for manual services; a fee of 0 is not sent.
        if (!selectedService.isManual()) {
            // Verifica se possui previsão de preço da corrida
            if (selectedService.getFee() != 0) {
                currentRace.put(ParseKeys.ESTIMATED_PRICE_KEY, String.valueOf(selectedService.getFee()));
            }
            if (selectedService.getFinalPrice() != null) {
                currentRace.put(ParseKeys.PRICE_KEY, selectedService.getFinalPrice());
            }
        }

        // Envia um ponteiro da cidade onde a corrida está acontecendo
        if (cityId != null && cityId.length() > 0) {
            // The city pointer comes from the last fare estimate's "city" value.
            currentRace.put("city", ParseObject.createWithoutData("Cidade", cityId));
        }

        // Verifica se a distancia foi retornada, se sim salva no registro
        if (distance != -1) {
            // -1 is treated as no distance, so the field is left out.
            currentRace.put(ParseKeys.DISTANCE_KEY, distance);
        }

        // Verifica se possui destino com endereço completo
        if (destinyPlace.getFullAddress() != null && !destinyPlace.getFullAddress().equals("")) {
            currentRace.put(ParseKeys.DESTINY_ADDRESS_KEY, destinyPlace.getFullAddress());
        }


        // When credits are in use, the ride carries a "paymentVariation" object with credits set
        // to 0.
        if (app.getSession().usesCredits()) {
            try {
                JSONObject paymentVariation = new JSONObject();
                paymentVariation.put("credits", 0);
                currentRace.put("paymentVariation", paymentVariation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A toll route sends {"hasToll": true} under "otherInfos".
        if (hasToll) {
            try {
                JSONObject otherInfo = new JSONObject();
                otherInfo.put("hasToll", hasToll);

                currentRace.put("otherInfos", otherInfo);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Obtem o ponto geográfico da origem da corrida
        LatLng originPosition = originPlace.getLatLng();

        // Origin and destination are saved to the session only when the origin has coordinates;
        // the destination also adds one [latitude, longitude] pair to FINAL_COORDINATES_KEY.
        if (originPosition != null) {
            currentRace.put(ParseKeys.ORIGIN_GEO_POINT_KEY, new ParseGeoPoint(originPosition.latitude, originPosition.longitude));

            Place start = new Place(originPlace.getAddress(), originPlace.getFullAddress(), originPosition.latitude, originPosition.longitude, originPosition.latitude, originPosition.longitude);

            app.getSession().saveOriginPlace(start);

            LatLng destinyPosition = destinyPlace.getLatLng();
            if (destinyPosition != null) {
                Place end = new Place(destinyPlace.getAddress(), destinyPlace.getFullAddress(), destinyPosition.latitude, destinyPosition.longitude, originPosition.latitude, originPosition.longitude);
                currentRace.add(ParseKeys.FINAL_COORDINATES_KEY, Arrays.asList(destinyPosition.latitude,
                        destinyPosition.longitude));

                app.getSession().saveDestinyPlace(end);
            }
        }

        // Marca a corrida no servidor como não atendida
        currentRace.put(ParseKeys.STATUS_KEY, RideStatus.searchingStatus());
        currentRace.put(ParseKeys.PAYMENT_METHOD_KEY, ParseObject.createWithoutData(ParseKeys.PAYMENT_METHOD_CLASS, paymentMethodId));
        currentRace.put(ParseKeys.SETTINGS_KEY, ParseObject.createWithoutData(ParseKeys.SETTINGS_CLASS, ParseKeys.SETTINGS_ID));

        // Gera e salva o código da corrida
        currentRace.put(ParseKeys.RACE_CODE_KEY, generateRaceCode());

        // Gera o PINCode caso definido
        if (app.getSession().isPinRequired()) {
            // A four-digit PIN from randomDigits goes to both the session and the ride.
            String pinCode = randomDigits(4);
            app.getSession().setPinCode(pinCode);
            currentRace.put("pinCode", pinCode);
        }
    }

    /**
     * Joins the current epoch milliseconds, the session's client id and three characters from
     * AppUtils.randomString, in that order.
     */
    private String generateRaceCode() {
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String suffix = AppUtils.randomString(3);
        return timestamp + app.getSession().getClientId() + suffix;
    }

    private void toggleServicesLoading() {
        if (servicesProgress != null) {
            // The progress bar and pager always swap, so after each call exactly one of them is
            // visible.
            servicesProgress.setVisibility(servicesProgress.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (servicesProgress.getVisibility() == View.VISIBLE) {
                servicesPager.setVisibility(View.GONE);
            } else {
                servicesPager.setVisibility(View.VISIBLE);
            }
        }
    }

    public void fetchFareEstimate() {
        Log.d(TAG, "fareEstimateRace  methodPaymentID:" + paymentMethodId);

        // Without an origin no estimate is requested and the continue button is hidden; the
        // loading toggle happens only when a request is sent.
        if (originPlace.getLatLng() != null) {
            toggleServicesLoading();

            // Obtem a previsão de preço da corrida
            HashMap<String, Object> params = new HashMap<>();
            params.put("lat1", originPlace.getLatLng().latitude);
            params.put("lng1", originPlace.getLatLng().longitude);

            if (destinyPlace.getLatLng() != null) {
                params.put("lat2", destinyPlace.getLatLng().latitude);
                params.put("lng2", destinyPlace.getLatLng().longitude);
            }

            // The coupon id is also stored in the session whenever a promotion applies.
            if (hasPromotion) {
                app.getSession().setCouponId(promotion.getObjectId());
                params.put("cupomId", promotion.getObjectId());
            }
            params.put("clienteId", app.getSession().getClientId());
            params.put("methodPaymentID", paymentMethodId);

            // Time and distance are sent only when both are known, -1 being the value for unknown.
            if (time != -1 && distance != -1) {
                params.put("time", time);
                params.put("distance", distance);
            }

            // The reply goes to onFareEstimateResult, which ends with the toggle matching the one
            // above.
            ParseCloud.callFunctionInBackground("fareEstimateNew", params, (FunctionCallback<HashMap<String, Object>>) (res, err) -> onFareEstimateResult(res, err));
        } else {
            // Esconde o botao de confirmar corrida
            continueButton.setVisibility(View.GONE);
        }
    }

    @TargetApi(26)
    public void createNotificationChannel(Context context) {
        // O canal de notificação só existe a partir do API 26
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // The "default" id matches the one the searching notification builder uses.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = "default";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId, "Channel name", importance);

        channel.setDescription("Channel description");
        nm.createNotificationChannel(channel);
    }

    /**
     * Looks up the views of the selected-card row each time an instance is made.
     */
    public class CardHolder {
        final TextView cardNumberLabel;
        final ImageView cardIcon;
        final CardView cardContainer;

        CardHolder() {
            cardNumberLabel = findViewById(R.id.labelCardFinalNumber);
            cardIcon = findViewById(R.id.iconCard);
            cardContainer = findViewById(R.id.cardContainer);
        }
    }

    private void showSelectedCard() {
        // card must already be set, since its digits choose the brand and the label.
        CardHolder holder = new CardHolder();

        CardBrand brand = CardBrand.fromFirstDigits(card.getFourFirstDigits());
        holder.cardNumberLabel.setText(card.getFourLastDigits());
        // VISA gets the Visa icon; every other brand falls back to the Mastercard icon.
        if (brand == CardBrand.VISA) {
            holder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_visa));
        } else {
            if (brand == CardBrand.MASTERCARD) {
                holder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
            } else {
                holder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
            }
        }

        // Tapping the card row opens the wallet to pick another card.
        holder.cardContainer.setOnClickListener((view -> onAddCardButton(view)));
    }

    private void onAddCardButton(View view) {
        openWalletForPayment();
    }

    /**
     * showPaymentPendingAsync runs at once on the UI thread and loads the selected card; the loop
     * then replaces it with the card whose id matches, and keeps the loaded card if none matches.
     */
    private void onCardSelected(int cardId) {
        showPaymentPendingAsync();
        for (Card item : AppRoomDatabase.getInstance(this).cardDao().getAllCards()) {
            if (item.getId() == cardId) {
                card = item;
                break;
            }
        }

        showSelectedCard();
    }
}
