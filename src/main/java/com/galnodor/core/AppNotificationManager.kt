/*
 * Turns ride status changes and push payloads for the passenger app into local broadcasts, system
 * notifications and activity launches. updateRideStatus is the entry point for status changes. It
 * uses the session manager's cached ride id and status to drop repeats and other rides, stores the
 * new status, then hands off to one private notifier per status. The notifiers send local
 * broadcasts so open screens can react. When the app is in the background or the ride screen is
 * closed, they resolve the ride's category on the main thread and post through showNotification or
 * buildFullScreenNotification. Every notification goes out through postNotification, and
 * createNotificationChannels has to run first on API 26 and later, because that is where the
 * channels used here are registered.
 */
package com.galnodor.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnodor.MobAppsApplication
import com.galnodor.common.AppUtils
import com.galnodor.common.ImageLoader
import com.galnodor.common.ParseKeys
import com.galnodor.data.RideStatus
import com.galnodor.data.category.Category
import com.galnodor.data.category.PackageCategory
import com.galnodor.models.Driver
import com.galnodor.models.PaymentMethods
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A singleton with no mutable fields of its own: the ride state it reads and writes lives in the
 * application's sessionManager and appConfigCloud. The coroutines it starts each get a fresh
 * scope, so no screen's lifecycle cancels them.
 */
object AppNotificationManager {

    private const val TAG = "AppNotificationManager"
    /**
     * These ids must match the ones registered in createNotificationChannels. RIDE_CHANNEL_ID,
     * which has high importance, carries every ride alert, and COMMON_CHANNEL_ID carries chat and
     * push messages.
     */
    private const val COMMON_CHANNEL_ID = "MOBAPPS_com.galnodor.passageiro.debug"
    private const val RIDE_CHANNEL_ID = "RIDE_CHANNEL_IDcom.galnodor.passageiro.debug"
    private const val DETAILS_CHANNEL_ID = "DETAILS_CHANNEL_IDcom.galnodor.passageiro.debug"
    private const val CHAT_CHANNEL_ID = "CHAT_CHANNEL_IDcom.galnodor.passageiro.debug"
    /**
     * Every full-screen alert is posted under this id, so a new one replaces any still showing.
     * The other ids in use are 244 for showNotification and 320 for chat and push messages.
     */
    private const val RIDE_ACCEPT_NOTIFICATION_ID = 342

    //region Ride Status
    fun updateRideStatus(context: Context, status: String, rideId: String) {

        // Example with cached ride A in status ACCEPTED: ride A with ACCEPTED returns at the first
        // check, and any call for ride B returns at the second. Ride A with FINISHED stores
        // FINISHED and then runs notifyRideFinished. A null cached ride id never equals the
        // non-null rideId, so nothing happens until a ride is cached.
        Log.d(TAG, "updateStatusRace - RideId:${rideId} Status:${status}")

        if (context.applicationContext == null) return
        val application: MobAppsApplication = context.applicationContext as MobAppsApplication

        val cachedRideId: String? = application.sessionManager.rideId
        val cachedRideStatus: String? = application.sessionManager.rideStatus

        if (cachedRideStatus == status && cachedRideId == rideId) return
        if (cachedRideId != rideId) return

        // The status is stored before dispatch. It is therefore recorded even when no branch
        // matches, or when ACCEPTED is skipped because isRideActive is false, and the next
        // identical call is filtered out above.
        application.sessionManager.rideStatus = status
        when {
            status == RideStatus.CANCELLED_BY_DRIVER -> notifyRideCancelByDriver(
                context,
                application,
                rideId
            )
            status == RideStatus.FINISHED -> notifyRideFinished(
                context,
                cachedRideId.toString(),
                application
            )
            status == RideStatus.PASSENGER_EMBARKED -> notifyPassengerEmbarked(
                context,
                application,
                rideId
            )
            status == RideStatus.ACCEPTED -> {
                if (application.sessionManager.isRideActive) notifyRideAccept(
                    context,
                    application,
                    rideId
                )
            }
            // Only this status is compared without regard to case; every other status must match
            // exactly.
            status.equals(RideStatus.DRIVER_ON_SITE, ignoreCase = true) -> notifyDriverOnSite(
                context,
                application,
                rideId
            )
        }
    }

    private fun notifyRideCancelByDriver(
        context: Context,
        application: MobAppsApplication,
        rideId: String
    ) {
        Log.d(TAG, "rideCancelByDriver rideId:" + rideId)
        // A driver cancellation always leaves the special payment flag false.
        application.sessionManager.isSpecialPayment = false
        val intent = Intent(ParseKeys.ACTION_RIDE_CANCELLED_BY_DRIVER)

        // The broadcast goes out before any check, so an open ride screen learns of the
        // cancellation even when no notification follows.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        // With the app visible and the ride screen open, that screen handles the broadcast, and
        // nothing is posted or launched.
        if (MobAppsApplication.isForeground && TrafficCorrida.isRaceScreenOpen) return

        // The default category stays in use when getRideById returns null or the ride has no
        // service.
        var category = application.appConfigCloud.defaultCategory
        // A new main-thread scope is created for each call. category is reassigned inside it
        // before the message text is built from it.
        CoroutineScope(Dispatchers.Main).launch {

            RideManager.getInstance().getRideById(rideId)?.let {
                it.service?.let { service ->
                    category = AppUtils.loadCategory(
                        context,
                        AppUtils.toCategoryKey(service)
                    )
                }
            }

            val title = context.getString(R.string.handler_notification_action_ride_cancellation_title)
            val message = context.getString(
                R.string.handler_notification_action_ride_cancellation_message,
                category.getName(R.array.category_driver)
            )

            // This intent opens the ride screen on a cleared back stack, marked as cancelled and
            // interrupted. It is only started in the else branch below.
            val intent = Intent(context, TrafficCorrida::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(ParseKeys.EXTRA_RIDE_CANCELLED, true)
                putExtra(ParseKeys.EXTRA_RIDE_INTERRUPTED, true)
            }

            // A case-insensitive manufacturer match or API 29 and later takes the full-screen
            // path, which opens ConfirmarActivity. Other devices get a regular notification plus a
            // direct launch of the ride screen.
            if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val requestIntent = ConfirmarActivity.createIntent(context, "racingAccepted")

                buildFullScreenNotification(context, title, message, category, requestIntent)
            }
            else {
                showNotification(context, title, message, category, TrafficCorrida.createStartIntent(context))
                context.startActivity(intent)
            }
        }
    }

    private fun notifyRideFinished(context: Context,
                                   lastRideId: String,
                                   application: MobAppsApplication
        ) {
        val intent = Intent(ParseKeys.ACTION_RIDE_FINISHED)

        // The broadcast is sent first, so an open ride screen can close out the ride itself.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        if (MobAppsApplication.isForeground && TrafficCorrida.isRaceScreenOpen) return

        var category = application.appConfigCloud.defaultCategory
        CoroutineScope(Dispatchers.Main).launch {
            // The lookup also refreshes isSpecialPayment. When it returns null, the flag keeps
            // whatever value it had.
            RideManager.getInstance().getRideById(lastRideId)?.let {
                it.service?.let { service ->
                    category = AppUtils.loadCategory(
                        context,
                        AppUtils.toCategoryKey(service)
                    )
                }
                // The special payment flag is true only for a ride paid with PIX. A missing payment
                // method gives false.
                application.sessionManager.isSpecialPayment =
                    it.methodPayment?.objectId == PaymentMethods.PIX
            }

            val title = context.getString(R.string.handler_notification_action_ride_finish_title)
            val message = context.getString(R.string.handler_notification_action_ride_finish_message)
            // SINGLE_TOP reuses a ride screen already at the top instead of clearing the stack,
            // and finishRace and idCorrida tell it which ride ended. Unlike the cancellation path,
            // this one intent serves both the full-screen alert and the direct launch.
            val intent = Intent(context, TrafficCorrida::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("finishRace", true)
                putExtra("idCorrida", lastRideId)
            }

                if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    buildFullScreenNotification(context, title, message, category, intent)
                }
                else {
                    showNotification(context, title, message, category, intent)
                    context.startActivity(intent)
                }
        }
    }

    private fun notifyRideAccept(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "rideAccept: " + " isForeground:" + MobAppsApplication.isForeground)

        // The session flags are set before the lookup, so they change even when the ride cannot be
        // fetched.
        var category = application.appConfigCloud.defaultCategory
        application.sessionManager.apply {
            riding = true
            waitingForDriver = false
            rideStatus = RideStatus.ACCEPTED
        }

        CoroutineScope(Dispatchers.Main).launch {

            RideManager.getInstance().getRideById(rideId)?.let { ride ->
                ride.service?.let {
                    category = AppUtils.loadCategory(context, AppUtils.toCategoryKey(it))
                }
                application.sessionManager.isSpecialPayment =
                    ride.methodPayment?.objectId == PaymentMethods.PIX
            }

            //region Notification Data
            // RideManager keeps the driver while the ride's driver stays the same.
            val driver = RideManager.getInstance().getDriverByRide(rideId)
            // With a driver, the message carries the category's driver label, vehicle and plate.
            // With none, the shorter accepted string with only the label is used.
            val message =
                driver?.let {
                    context.getString(
                        R.string.handler_notification_message_accepted,
                        category.getName(R.array.category_driver),
                        it.vehicle, it.plate
                    )
                } ?: context.getString(
                    R.string.handler_notification_accepted,
                    category.getName(R.array.category_driver)
                )
            //endregion

            if (MobAppsApplication.isForeground) {
                // In the foreground nothing is posted, and receivers of this action take over.
                val intent = Intent("racingAccepted")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
            else {
                when {
                    "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        val title =
                            context.getString(R.string.handler_notification_action_ride_accept)
                        val requestIntent =
                            ConfirmarActivity.createIntent(context, "racingAccepted")

                        buildFullScreenNotification(context, title, message, category, requestIntent)
                        // The full-screen path also sends the same broadcast as the foreground
                        // path, so a screen that opens from the alert finds listeners in the same
                        // state.
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(Intent("racingAccepted"))
                    }
                    else -> {
                        val title =
                            context.getString(R.string.handler_notification_action_ride_accept)

                        val intent = TrafficCorrida.createStartIntent(context).apply {
                            putExtra("finishRace", false)
                        }
                        showNotification(
                            context,
                            title,
                            message,
                            category,
                            intent
                        )

                        // Tapping the notification opens the ride screen, while ConfirmarActivity
                        // is started right away through the application context.
                        application.startActivity(
                            ConfirmarActivity.createIntent(
                                context,
                                "racingAccepted"
                            )
                        )
                    }
                }
            }
        }
    }


    private fun notifyPassengerEmbarked(context: Context, application: MobAppsApplication, rideId: String) {
        val intent = Intent(ParseKeys.ACTION_PASSENGER_EMBARKED)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

        // This broadcast is always sent; the notification follows only when the app is in the
        // background.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        var category = application.appConfigCloud.defaultCategory

        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {

                RideManager.getInstance().getRideById(rideId)?.let { ride ->
                    ride.service?.let {
                        category = AppUtils.loadCategory(context, AppUtils.toCategoryKey(it))
                    }
                }

                // The category decides the text: a PackageCategory gets the package string, and
                // any other category gets the passenger string.
                val message =
                    if (category !is PackageCategory)
                        context.getString(R.string.handler_notification_passenger_going_to_destination)
                    else
                        context.getString(R.string.handler_notification_package_going_to_destination)

                showNotification(
                    context,
                    context.getString(R.string.app_name),
                    message,
                    category,
                    TrafficCorrida.createStartIntent(context)
                )
            }
        }
    }

    private fun notifyDriverOnSite(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "driverOnSite rideId:${rideId}")

        var category = application.appConfigCloud.defaultCategory
        // This broadcast depends only on the ride screen flag, not on foreground state. It is
        // skipped whenever that screen is closed, even with the app visible.
        if (TrafficCorrida.isRaceScreenOpen) {
            val intent = Intent(ParseKeys.ACTION_DRIVER_ON_SITE)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {
                RideManager.getInstance().getRideById(rideId)?.let { ride ->
                    ride.service?.let {
                        category = AppUtils.loadCategory(context, AppUtils.toCategoryKey(it))
                    }
                }

                // Package deliveries get no driver-on-site notification
                if (category is PackageCategory) return@launch

                // driver may be null, in which case its name, vehicle and plate are passed as null
                // format arguments.
                val driver = RideManager.getInstance().getDriverByRide(rideId)

                val title = context.getString(R.string.handler_notification_driver_on_site)
                val message = context.getString(
                    R.string.handler_notification_message,
                    category.getName(R.array.category_driver),
                    driver?.name,
                    driver?.vehicle,
                    driver?.plate
                )

                showNotification(
                    context,
                    title,
                    message,
                    category,
                    TrafficCorrida.createStartIntent(context)
                )
            }
        }
    }

    //endregion

    //region Full-Screen Notification
    private fun buildFullScreenNotification(context: Context, title: String, message: String, category: Category, intent: Intent) {
        // Called for cancellations, finishes, acceptances and rides not started. One PendingIntent
        // serves as the full-screen intent, the tap target and the extra action. PRIORITY_MAX and
        // CATEGORY_CALL rank the alert on devices below API 26, where channel importance does not
        // apply.
        Log.d(TAG, "showNotificationWithFullScreen:")

        // Request code 0 is shared with the other PendingIntents built with 0 here. For an equal
        // intent (same action, component and data) FLAG_UPDATE_CURRENT returns the same
        // PendingIntent and replaces its extras. The vibration pattern alternates off and on in
        // ms: wait 0, buzz 250, pause 500, buzz 1000, pause 100, buzz 100, pause 100. On API 26+
        // the channel's vibration setting governs instead.
        // Create a PendingIntent to launch the full-screen activity
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Create a NotificationCompat.Builder
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
                .setSmallIcon(category.smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent)
                .setAllowSystemGeneratedContextualActions(false)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(0, 250, 500, 1000, 100, 100, 100))

        // The action button opens the same screen as tapping the notification body.
        builder.addAction(
            R.drawable.ic_view_list,
            context.getString(R.string.handler_notification_action_see),
            pendingIntent
        )

        // Build the notification
        val notification = builder.build()

        // Show the notification
        postNotification(context, notification, RIDE_ACCEPT_NOTIFICATION_ID)
    }
    //endregion

    //region Push Notifications
    fun notifyDriverOnTheWay(context: Context, application: MobAppsApplication, rideId: String) {
        // A public entry for the driver-on-the-way push. In the foreground it only logs, since no
        // broadcast is sent here.
        Log.d(TAG, "driverOnTheWay rideId:" + rideId)
        var category = application.appConfigCloud.defaultCategory
        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {
                RideManager.getInstance().getRideById(rideId)?.let { ride ->
                    ride.service?.let {
                        category = AppUtils.loadCategory(context, AppUtils.toCategoryKey(it))
                    }
                }
                val message = context.getString(
                    R.string.handler_notification_driver_on_the_way,
                    category.getName(R.array.category_driver)
                )
                val title = context.getString(R.string.app_name)
                showNotification(
                    context,
                    title,
                    message,
                    category,
                    TrafficCorrida.createStartIntent(context)
                )
            }
        }
    }

    fun notifyRideNotStarted(context: Context, rideId: String, reason: String) {
        Log.d(TAG, "handlerRideNotStarted - RideId:$rideId Reason:$reason")

        // reason doubles as the broadcast action and as the action handed to ConfirmarActivity, so
        // receivers register for the reason strings themselves.
        val intentRideNotStarted = Intent(reason)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentRideNotStarted)
        if (MobAppsApplication.isForeground) return

        // Unlike the other entry points, this casts the context itself rather than its
        // applicationContext, so callers must pass the application instance.
        val application = context as MobAppsApplication
        var category = application.appConfigCloud.defaultCategory
        CoroutineScope(Dispatchers.Main).launch {

            RideManager.getInstance().getRideById(rideId)?.let { ride ->
                ride.service?.let {
                    category = AppUtils.loadCategory(context, AppUtils.toCategoryKey(it))
                }
            }
            //region Show Push Notification
                val title =
                    context.getString(R.string.handler_notification_action_ride_not_started_title)
                val message =
                    context.getString(R.string.handler_notification_action_ride_not_started_message)

                // This intent carries the same cancelled and interrupted extras as a driver
                // cancellation, so the ride screen treats both cases alike.
                val intent = Intent(context, TrafficCorrida::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(ParseKeys.EXTRA_RIDE_CANCELLED, true)
                    putExtra(ParseKeys.EXTRA_RIDE_INTERRUPTED, true)
                }

                if ("xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ) {
                    val requestIntent =
                        ConfirmarActivity.createIntent(context, reason)

                    buildFullScreenNotification(context, title, message, category, requestIntent)
                } else {
                    showNotification(
                        context,
                        title,
                        message,
                        category,
                        TrafficCorrida.createStartIntent(context)
                    )
                    context.startActivity(intent)
                }
            //endregion

        }// CoroutineScope

    }
    //endregion

    //region Notification Channels
    fun createNotificationChannels(context: Context) {
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // change its importance or the user's settings, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.d(TAG, "initialize: creating channel")
            // getSystemService may return null, hence the safe calls below; in that case no
            // channel is created.
            val manager: NotificationManager? =
                context.getSystemService(NotificationManager::class.java)

            //region Regular notification channel
            val channel = NotificationChannel(
                COMMON_CHANNEL_ID,
                "push_service",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // Private visibility hides the notification content on a secure lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.lightColor = Color.BLUE
            manager?.createNotificationChannel(channel)
            //endregion

            //region Ride notification channel
            val rideChannel = NotificationChannel(
                RIDE_CHANNEL_ID,
                "ride_channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            rideChannel.enableLights(true)
            rideChannel.enableVibration(true)
            rideChannel.lightColor = Color.BLUE
            manager?.createNotificationChannel(rideChannel)
            //endregion

            //region Ride Chat notification channel
            val chatChannel = NotificationChannel(
                CHAT_CHANNEL_ID,
                "chat_notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager?.createNotificationChannel(chatChannel)
            //endregion

            //region Ride Details notification channel
            val detailsChannel = NotificationChannel(
                DETAILS_CHANNEL_ID,
                "details_notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager?.createNotificationChannel(detailsChannel)
            //endregion

        }
    }
    //endregion

    fun buildRideInProgressNotification(context: Context): Notification {
        // This method builds the notification but does not post it; the caller decides how to show
        // it.
        Log.d(TAG, "rideInProgressNotification: ")
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, RIDE_CHANNEL_ID)

        notificationBuilder.setTicker(context.resources.getString(R.string.notification_ride_in_progress_title))
            .setContentTitle(context.getString(R.string.notification_ride_in_progress_title))
            .setContentText(context.getString(R.string.notification_ride_in_progress_message))
            .setWhen(System.currentTimeMillis())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
        notificationBuilder.setContentTitle(context.getString(R.string.notification_ride_in_progress_title))
        val intent = TrafficCorrida.createStartIntent(context)
        // Request code 1 keeps this PendingIntent apart from the code-0 ones, so
        // FLAG_UPDATE_CURRENT here cannot overwrite the extras of a ride alert's intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 1,
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        notificationBuilder.setContentIntent(pendingIntent)
        return notificationBuilder.build()
    }

    fun storeVersionInfo(context: Context, intensity: String?, versionCode: String?) {
        // NumberUtils.isCreatable rejects null and empty strings and accepts forms such as 12,
        // 1.5, 0x1F or 1e3. Any other value leaves the session untouched and sends no broadcast.
        if (org.apache.commons.lang3.math.NumberUtils.isCreatable(versionCode)) {
            val application = context.applicationContext
            if (application != null) {
                (application as MobAppsApplication).sessionManager.apply {
                    this.versionCode = versionCode
                    this.intensity = intensity
                }
                val updateAlertIntent = Intent(ParseKeys.ACTION_UPDATE_ALERT)
                // The update-alert broadcast goes out only after both values are stored, so
                // receivers can read them from the session.
                LocalBroadcastManager.getInstance(application).sendBroadcast(updateAlertIntent)
            }
        }
    }

    private fun showNotification(context: Context, title: String, message: String, category: Category, intent: Intent) {
        Log.d(TAG, "showNotification title:$title message:$message")

        // FLAG_CANCEL_CURRENT discards any earlier matching PendingIntent, so a tap on an older
        // notification built from an equal intent no longer launches anything.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // BigTextStyle lets a long message expand past one line. The small icon comes from the
        // resolved category, so the icon follows the ride's service.
        val builder = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setTicker("com.galnodor.passageiro.debug")
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(category.smallIcon)

        val notification = builder.build()

        // A fixed id of 244 means each status notification replaces the previous one instead of
        // stacking.
        postNotification(context, notification, 244)
    }

    fun showNewMessageNotification(context: Context, message: String) {
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, COMMON_CHANNEL_ID)
                .setContentTitle(context.resources.getString(R.string.notification_label_activity))
                .setTicker(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.icon_message)

        // Without a current chat driver no content intent is set, so tapping the notification does
        // nothing.
        val driver: Driver? = ChatModels.driver
        if (driver != null) {
            val pi = PendingIntent.getActivity(
                context,
                0, ChatActivity.newIntent(
                    context,
                    driver
                ), PendingIntent.FLAG_CANCEL_CURRENT
            )

            builder.setContentIntent(pi)
        }
        val notification = builder.build()
        // Id 320 is shared with showPushNotification, so a chat alert and a push message replace
        // each other.
        postNotification(context, notification, 320)
    }

    fun broadcastNewNotification(context: Context, title: String, message: String, coupon: String, image: String) {
        // Posts nothing itself: the payload fields travel as extras of a NEW_NOTIFICATION
        // broadcast for whichever screen listens.
        if (context.applicationContext == null) return
        val application: MobAppsApplication = context.applicationContext as MobAppsApplication
        val intent = Intent("NEW_NOTIFICATION")
        intent.putExtra("firebaseTitle", title)
        intent.putExtra("firebaseMessage", message)
        intent.putExtra("firebaseCoupon", coupon)
        intent.putExtra("firebaseImage", image)
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    fun showPushNotification(
        context: Context,
        title: String = "",
        message: String = "",
        image: String = "",
        link: String = "",
        intent: Intent
    ) {
        // Both PendingIntents here use request code 0 with FLAG_CANCEL_CURRENT. They stay separate
        // only while the two intents differ in action, data or component.
        val pi: PendingIntent = PendingIntent.getActivity(
            context,
            0, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // An empty link parses to an empty Uri. The intent is built regardless, but it is used
        // only when link is not empty.
        val intentOpenURL = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(link)
        )
        val contentIntent = PendingIntent.getActivity(
            context,
            0, intentOpenURL, PendingIntent.FLAG_CANCEL_CURRENT
        )

        var builder: NotificationCompat.Builder = NotificationCompat.Builder(context, COMMON_CHANNEL_ID)
            .setContentIntent(pi)
            .setContentTitle(title)
            .setTicker(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_notification)

        // A non-blank image replaces the builder with one carrying the same fields plus the
        // bitmap, loaded inline before the notification is built. bigLargeIcon with null hides the
        // large icon while the notification is expanded, so the picture shows alone.
        if (!image.isBlank()) {
            val notificationImage: Bitmap = ImageLoader().loadBitmap(image)
            builder = NotificationCompat.Builder(context, COMMON_CHANNEL_ID)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(notificationImage)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(notificationImage)
                        .bigLargeIcon(null as Bitmap?)
                )
        }

        // A link made only of spaces passes this check, unlike the image check above, which uses
        // isBlank.
        if (link.isNotEmpty()) {
            builder.addAction(
                android.R.drawable.ic_menu_view,
                context.getString(R.string.alert_push_open_link),
                contentIntent
            )
        }
        val notification = builder.build()
        postNotification(context, notification, 320)
    }

    private fun postNotification(
        context: Context,
        notification: Notification,
        notificationId: Int
    ) {
        // Calling notify with an id that is already showing replaces that notification instead of
        // adding another.
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }
}
