package com.galnodor.ui.ridehelp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.galnodor.base.activity.BaseActivity
import com.galnodor.models.Client
import com.galnodor.models.Question
import com.galnodor.models.Ride
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.ridehelp.web.RideHelpWebActivity
import com.galnodor.ui.ridehelp.web.RideHelpWebPresenter
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The help questions for a ride ("rideId", "rideStatus"); a question opens the help form.
 */
class RideHelpActivity : BaseActivity(), RideHelpView, CoroutineScope by MainScope() {

    private lateinit var presenter: RideHelpPresenter
    private var rideId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_help)
        rideId = intent.getStringExtra("rideId") ?: ""
        presenter = RideHelpPresenter(this)
        presenter.loadQuestions(intent.getStringExtra("rideStatus"))
    }

    override fun showQuestions(questions: List<Question>) {
        findViewById<TextView>(R.id.helpError).text = ""
        val list = findViewById<LinearLayout>(R.id.helpQuestions)
        list.removeAllViews()
        questions.forEach { question ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_question, list, false) as TextView
            row.setText(question.title)
            row.setOnClickListener { openQuestion(question) }
            list.addView(row)
        }
    }

    override fun showError(resId: Int) {
        findViewById<TextView>(R.id.helpError).setText(resId)
    }

    private fun openQuestion(question: Question) {
        launch {
            try {
                val info = rideInfo(Ride.getById(rideId), getString(question.title), question.type)
                startActivity(Intent(this@RideHelpActivity, RideHelpWebActivity::class.java).apply {
                    putExtra("rideId", rideId)
                    putExtra("questionTitle", question.title)
                    putExtra("questionType", question.type)
                    putExtra("rideInfo", info)
                })
            } catch (e: Exception) {
                e.printStackTrace()
                showError(R.string.activity_ride_help_load_error)
            }
        }
    }

    /** The form's fields: the signed-in user and their client row, and the ride. */
    private suspend fun rideInfo(ride: Ride, title: String, type: String): RideHelpWebPresenter.RideInfo {
        val user = ParseUser.getCurrentUser()
        val client = withContext(Dispatchers.IO) { Client.getCurrent() }
        return RideHelpWebPresenter.RideInfo(
            email = user?.email ?: "",
            name = client.name ?: "",
            phone = client.phone ?: "",
            type = type,
            ownerEmail = client.email ?: "",
            problemTitle = title,
            rideDate = ride.createdAt?.let { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(it) } ?: "",
            origin = ride.origin ?: "",
            destination = ride.destiny ?: ""
        )
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
