package com.galnodor.models

import androidx.annotation.StringRes
import com.galnodor.passageiro.debug.R

/** A help question about a ride: its key, its title and the type of the help form it opens. */
data class Question(val key: String, @StringRes val title: Int, val type: String)

/** The help questions offered for a ride. */
class QuestionRepository {

    fun getQuestions(): ArrayList<Question> = arrayListOf(
        Question("review_my_cancellation_fee", R.string.question_cancellation_fee, "cancellation_fee"),
        Question("charged_wrong_amount", R.string.question_wrong_amount, "payment"),
        Question("lost_item", R.string.question_lost_item, "lost_item"),
        Question("driver_behavior", R.string.question_driver_behavior, "driver"),
        Question("route_problem", R.string.question_route, "route"),
        Question("other_problem", R.string.question_other, "other")
    )
}
