package com.galnodor.ui.historic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galnodor.models.Client
import com.galnodor.models.Ride
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the current client's rides page by page; [getRides] holds every ride loaded so far.
 */
class RideHistoryPresenter(private val view: RideHistoryView) : CoroutineScope by MainScope() {

    private val rides = MutableLiveData<List<Ride>>()
    private val loaded = ArrayList<Ride>()

    fun getRides(): LiveData<List<Ride>> = rides

    fun loadPage() {
        loaded.clear()
        load(0)
    }

    /** Loads the page after the first [count] rides. */
    fun loadMore(count: Int) {
        load(count)
    }

    private fun load(skip: Int) {
        launch {
            try {
                val client = withContext(Dispatchers.IO) { Client.getCurrent() }
                val page = Ride.getAllRides(skip, client)
                if (skip == 0 && page.isEmpty()) view.showNoResultMessage()
                loaded.addAll(page)
                rides.value = ArrayList(loaded)
            } catch (e: Exception) {
                e.printStackTrace()
                view.showMessage()
            }
        }
    }
}
