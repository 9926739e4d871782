package com.galnodor.ui.coupons

import android.os.Bundle
import android.widget.TextView
import com.galnodor.base.activity.BaseActivity
import com.galnodor.passageiro.debug.R

/**
 * The coupons screen, opened with the passenger's location ("lat"/"lng") when it is known.
 */
class CouponsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)
        val location = findViewById<TextView>(R.id.couponsLocation)
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            location.text = getString(
                R.string.coupons_location,
                intent.getDoubleExtra("lat", 0.0).toString(),
                intent.getDoubleExtra("lng", 0.0).toString()
            )
        } else {
            location.setText(R.string.coupons_no_location)
        }
    }
}
