package com.galnodor.ui.notification

import com.galnodor.data.db.models.Notifications

interface NotificationsView {
    fun showDefaultError()
    fun showEmptyMessage()
    fun showListNotifications(notificationsStorage: List<Notifications>)
}
