package com.galnodor.ui.main

import android.os.Bundle
import com.galnodor.base.activity.BaseActivity
import com.galnodor.passageiro.debug.R

/**
 * The home screen the other screens return to.
 */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
