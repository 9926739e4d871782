/*
 * Fetches the ride help questions inside the coroutine that launch starts from ApiResult and
 * passes the list, or an error string, to the view on the main thread. The cancellation fee
 * question is removed unless the ride status is canceled. An empty result and any exception both
 * lead to the same load error.
 */
package com.galnodor.ui.ridehelp

import android.util.Log
import com.galnodor.common.runOnMain
import com.galnodor.data.RideStatus
import com.galnodor.core.presenter.ApiResult
import com.galnodor.models.QuestionRepository
import com.galnodor.passageiro.debug.R
import kotlinx.coroutines.launch

class RideHelpPresenter(val view: RideHelpView) : ApiResult() {

    companion object {
        const val TAG = "RideHelpPresenter"
    }

    fun loadQuestions(status: String?) {
        Log.d(TAG, "loadQuestions")

        launch {
            try {
                var questions = QuestionRepository().getQuestions()

                // The cancellation fee question is only offered for canceled rides
                if (status != RideStatus.CANCELED) {
                    // A null status also counts as not canceled, so the entry is removed then too.
                    // ArrayList wraps the filtered result so it can be assigned back to questions.
                    questions = ArrayList(questions.filter { it.key != "review_my_cancellation_fee" })
                }

                // Removing the fee question can leave an empty list, which shows the same error as
                // a failed fetch.
                if (questions.isNotEmpty()) {
                    runOnMain { view.showQuestions(questions) }
                } else {
                    runOnMain { view.showError(R.string.activity_ride_help_load_error) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnMain { view.showError(R.string.activity_ride_help_load_error) }
            }
        }
    }
}
