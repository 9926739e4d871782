/*
 * Lists stored notifications through a presenter built from the Room database, which reports back
 * through showListNotifications, showEmptyMessage or showDefaultError. onCreate creates the
 * database and presenter and starts loading before it wires the back and clear buttons, so the
 * adapter stays null until a list arrives. A ViewFlipper switches between the list and another
 * child view, and tapping a row opens NotificationActivity with that row's fields as extras.
 */
package com.galnodor.ui.notification

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.base.activity.BaseActivity
import com.galnodor.adapter.ItemClickListener
import com.galnodor.adapter.NotificationsAdapter
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications
import com.galnodor.passageiro.debug.R
import com.galnodor.common.hide

class NotificationsActivity : BaseActivity(), NotificationsView, ItemClickListener<Notifications> {

    /**
     * Stays null until showListNotifications runs, and while it is null the clear button does
     * nothing.
     */
    private var adapter: NotificationsAdapter? = null
    private lateinit var database: AppRoomDatabase
    private lateinit var presenter: NotificationsPresenter

    override fun showDefaultError() {
        this.showMessage(R.string.notification_default_error_message)
    }

    override fun showEmptyMessage() {
        Log.d(TAG, "showEmptyMessage: ")
        hideLayout()
        val flipper = findViewById<ViewFlipper>(com.galnodor.R.id.viewFlipper)
        // Moves the flipper one child forward from whatever view it is currently showing.
        flipper.showNext()
    }

    private fun hideLayout() {
        val progress = findViewById<RelativeLayout>(com.galnodor.R.id.progressLayout)
        if (progress != null) {
            progress.hide()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        database = AppRoomDatabase.getRoomDatabase(this)
        presenter = NotificationsPresenter(this, database)
        // Loading begins before initViews, so a callback made during this call runs before the
        // buttons have listeners.
        presenter.loadNotifications()
        initViews()
    }

    private fun initViews() {
        Log.d(TAG, "initViews: ")
        findViewById<ImageButton>(com.galnodor.R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<AppCompatImageButton>(com.galnodor.R.id.clearButton).setOnClickListener {
            adapter?.let {
                presenter.clearNotifications()
                // The adapter is redrawn right after the presenter is asked to clear, from the
                // list it was built with.
                it.notifyDataSetChanged()
            }
        }
    }

    override fun onItemClick(item: Notifications) {
        Log.d(TAG, "onItemClicked: ")
        val intent = Intent(this, NotificationActivity::class.java)
        intent.putExtra("alert", item.message)
        intent.putExtra("title", item.title)
        intent.putExtra("image", item.image)
        intent.putExtra("link", item.link)
        intent.putExtra("coupon", item.coupon)
        intent.putExtra("onBack", true)
        startActivity(intent)
    }

    override fun showListNotifications(notificationsStorage: List<Notifications>) {
        Log.d(TAG, "showListNotifications: ")
        hideLayout()
        // Each call builds a new adapter over the given list and replaces the previous one.
        adapter = NotificationsAdapter(notificationsStorage, this, database, this)
        val list = findViewById<RecyclerView>(com.galnodor.R.id.notificationsList)
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        list.adapter = adapter
        val flipper = findViewById<ViewFlipper>(com.galnodor.R.id.viewFlipper)
        // If the flipper is on the noDriversAlert child, it steps back one child so the list shows
        // again.
        if (flipper?.currentView?.id == R.id.noDriversAlert) {
            flipper.showPrevious()
        }
    }

    companion object {

        private const val TAG = "NotificationsActivity"
    }
}
