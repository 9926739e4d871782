package com.galnodor.ui.ridehelp

import androidx.annotation.StringRes
import com.galnodor.models.Question

interface RideHelpView {
    fun showQuestions(questions: List<Question>)
    fun showError(@StringRes resId: Int)
}
