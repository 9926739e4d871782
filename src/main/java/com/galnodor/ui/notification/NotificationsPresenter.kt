package com.galnodor.ui.notification

import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications

/**
 * Reads the stored notifications for the view. The list handed to the view is the one that
 * clearNotifications empties, so the view's adapter shows the change.
 */
class NotificationsPresenter(private val view: NotificationsView, private val database: AppRoomDatabase) {

    private val notifications = ArrayList<Notifications>()

    fun loadNotifications() {
        try {
            notifications.clear()
            notifications.addAll(database.notificationsDao().getAll())
        } catch (e: Exception) {
            e.printStackTrace()
            view.showDefaultError()
            return
        }
        if (notifications.isEmpty()) view.showEmptyMessage() else view.showListNotifications(notifications)
    }

    fun clearNotifications() {
        database.notificationsDao().deleteAll()
        if (notifications.isEmpty()) return
        notifications.clear()
        view.showEmptyMessage()
    }
}
