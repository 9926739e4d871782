/*
 * Shows ride history as a paged list fed by a RideHistoryPresenter, which the activity creates and
 * then asks for the first page. The presenter's getRides LiveData fills the adapter. A scroll
 * listener asks for more rides once the last row is fully in view, and the shared listIsLoading
 * flag stops a second request from starting before the LiveData emits again and turns the
 * adapter's loading row off. When the presenter calls back, the activity flips to an error or an
 * empty-result panel. A loading overlay blocks touches until data or one of those panels arrives.
 */
package com.galnodor.ui.historic

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ViewFlipper
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.galnodor.R as ViewIds
import com.galnodor.adapter.ItemClickListener
import com.galnodor.adapter.RideAdapter
import com.galnodor.common.ViewUtils
import com.galnodor.base.activity.BaseActivity
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.ridedetails.RideDetailsActivity

class RideHistoryActivity : BaseActivity(), RideHistoryView, ItemClickListener<Ride> {

    private lateinit var presenter: RideHistoryPresenter
    private var rideAdapter: RideAdapter? = null
    /**
     * True from a load-more request until the next LiveData emission; it gates the scroll listener
     * and tells the observer to turn the loading row off.
     */
    private var listIsLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate:")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ride_history)

        // Must exist before initList, which observes the presenter and requests the first page.
        presenter = RideHistoryPresenter(this)

        findViewById<ImageButton>(ViewIds.id.backButton).setOnClickListener { onBackPressed() }

        initList()
    }

    /**
     * Error path: advances the ViewFlipper, hides the no-ride alert and plays the connection-error
     * animation.
     */
    override fun showMessage() {
        Log.d(TAG, "showMessage:")
        findViewById<ViewFlipper>(ViewIds.id.viewFlipper).showNext()

        ViewUtils.hide(findViewById(ViewIds.id.noRaceAlert))
        findViewById<LottieAnimationView>(ViewIds.id.connectionErrorAnimation).run {
            ViewUtils.show(this)
            playAnimation()
        }
        hideLoading()
    }

    /**
     * Empty-result path: same flip, but shows the no-ride alert and hides the animation.
     */
    override fun showNoResultMessage() {
        Log.d(TAG, "showNoResultMessage:")
        findViewById<ViewFlipper>(ViewIds.id.viewFlipper).showNext()

        ViewUtils.show(findViewById(ViewIds.id.noRaceAlert))
        ViewUtils.hide(findViewById<LottieAnimationView>(ViewIds.id.connectionErrorAnimation))
        hideLoading()
    }

    override fun onItemClick(item: Ride) {
        Log.d(TAG, "onItemClicked:")
        val intent = Intent(this, RideDetailsActivity::class.java)
        // The ride is passed only as its objectId, under the "rideId" key.
        intent.putExtra("rideId", item.objectId)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun initList() {
        Log.d(TAG, "InitList")

        rideAdapter = RideAdapter(this)

        presenter.getRides().observe(this, Observer {
            // Any emission ends a pending load-more, even an empty one, so the loading row is
            // switched off before the result is checked.
            if (listIsLoading) {
                rideAdapter?.toggleLoading()
                listIsLoading = false
            }

            // A null or empty result leaves both the adapter items and the overlay unchanged.
            if (!it.isNullOrEmpty()) {
                hideLoading()
                rideAdapter?.setItems(it)
            }
        })

        rideAdapter?.let {
            findViewById<RecyclerView>(ViewIds.id.rideRecyclerView).adapter = it
        }

        findViewById<RecyclerView>(ViewIds.id.rideRecyclerView).layoutManager = LinearLayoutManager(this)

        // Requests the next page once the last item is fully visible
        findViewById<RecyclerView>(ViewIds.id.rideRecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                recyclerView.layoutManager?.let {
                    // While a request is pending, further scroll events at the end of the list ask
                    // for nothing.
                    if (recyclerView.adapter != null && !listIsLoading) {
                        // The cast relies on the LinearLayoutManager set just before this listener
                        // is added.
                        val positionItem = (it as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                        // For example, with 10 rides the request fires when position 9 is fully
                        // visible, and loadMore then receives 10.
                        if (positionItem == recyclerView.adapter?.itemCount?.minus(1)) {
                            listIsLoading = true
                            rideAdapter?.toggleLoading()
                            Log.d(TAG, "RecyclerView onScrolled to finish count:${recyclerView.adapter?.itemCount}")
                            // The count is read after toggleLoading, so the loading row it
                            // added is left out: only rides count as already loaded.
                            presenter.loadMore((recyclerView.adapter?.itemCount ?: 1) - 1)
                        }
                    }
                }
            }
        })

        // The overlay goes up before the first request; it comes down on non-empty data or in
        // either message method.
        showLoading()
        presenter.loadPage()
    }

    private fun showLoading() {
        Log.d(TAG, "showLoading:")
        findViewById<RelativeLayout>(ViewIds.id.loading)?.let {
            ViewUtils.show(it)
            // Block touches while loading
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    private fun hideLoading() {
        Log.d(TAG, "hideLoading:")
        findViewById<RelativeLayout>(ViewIds.id.loading)?.let {
            ViewUtils.hide(it)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    companion object {
        private const val TAG = "RideHistoricActivity"
    }
}
