/*
 * Shows a pushed alert on screen using intent extras: a title, a scrollable message, an optional
 * Glide-loaded image and one bottom action button. createIntent builds the intent whose extras
 * onCreate reads. Non-empty link or coupon extras are kept in fields and passed to showButtons,
 * which switches the visible button. The back arrow, btReturn and the toolbar home item all go
 * through onBackPressed, which uses the onBack extra to choose between the default back handling
 * and opening SplashActivity.
 */
package com.galnodor.ui.notification

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.bumptech.glide.Glide
import com.galnodor.R
import com.galnodor.common.hide
import com.galnodor.common.show
import com.galnodor.core.LocationProvider
import com.galnodor.base.activity.BaseActivity
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.splash.SplashActivity

class NotificationActivity : BaseActivity() {
    /**
     * False, which is also the value when the extra is missing, sends back presses to
     * SplashActivity instead of the default handling.
     */
    private var onBack = false
    private var link: String? = null
    private var coupon: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.galnodor.passageiro.debug.R.layout.alert_push_activity)

        // Missing extras become empty strings, so both text views are always assigned.
        val alert: String = intent.extras?.getString("alert").orEmpty()
        val title: String = intent.extras?.getString("title").orEmpty()

        // A non-empty image extra shows the image; tapping it opens the link, which does nothing
        // without one.
        intent.extras?.getString("image")?.takeIf { it.isNotEmpty() }?.let { image ->
            findViewById<ImageView>(R.id.imageAlert).apply {
                show()
                Glide.with(this@NotificationActivity).load(image).into(this)

                setOnClickListener { openLink() }
            }
        }

        intent.extras?.getString("link")?.let { link ->
            if (link.isNotEmpty()) {
                this@NotificationActivity.link = link
                showButtons(BUTTON_LINK)
            }
        }

        // This runs after the link block, so when both extras are non-empty the coupon layout
        // wins: btLink is hidden again and only btCoupon shows, though link stays stored for the
        // image tap.
        intent.extras?.getString("coupon")?.let { coupon ->
            if (coupon.isNotEmpty()) {
                this@NotificationActivity.coupon = coupon
                showButtons(BUTTON_COUPON)
            }
        }

        // getBoolean gives false for a missing key, and createIntent never adds onBack, so its
        // intents lead to the splash screen unless the caller adds the extra.
        onBack = intent.extras?.getBoolean("onBack") ?: false

        findViewById<TextView>(R.id.textAlert).apply {
            // Lets a long message scroll inside the TextView itself.
            movementMethod = ScrollingMovementMethod()
            text = alert
        }
        findViewById<TextView>(R.id.titleAlert).apply { text = title }

        setupClickListeners()
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageButton>(R.id.btBack).setOnClickListener { onBackPressed() }
        findViewById<AppCompatButton>(R.id.btReturn).setOnClickListener { onBackPressed() }
        findViewById<AppCompatButton>(R.id.btLink).setOnClickListener {
            openLink()
        }
        findViewById<AppCompatButton>(R.id.btCoupon).setOnClickListener {
            openCoupons()
        }
    }

    /**
     * Shared by btLink and the image tap, this does nothing while link is null or empty; if no
     * installed app handles the parsed URI, startActivity throws ActivityNotFoundException.
     */
    private fun openLink() {
        link?.let {
            if (it.isNotEmpty()) {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(it)
                })
            }
        }
    }

    /**
     * lat and lng are put in only when LocationProvider has a location; otherwise CouponsActivity
     * gets an empty bundle.
     */
    private fun openCoupons() {
        Intent(this, CouponsActivity::class.java).apply {
            putExtras(Bundle().apply {
                LocationProvider.currentLocation()?.let {
                    putDouble("lat", it.latitude)
                    putDouble("lng", it.longitude)
                }
            })
            startActivity(this)
        }
    }

    /**
     * Returns true for every item, so the home arrow routes through the same onBackPressed logic.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    /**
     * Only the two known constants change anything, and btReturn is hidden in both cases; any
     * other value leaves all three buttons as they are.
     */
    private fun showButtons(value: String) {
        when (value) {
            BUTTON_LINK -> {
                findViewById<AppCompatButton>(R.id.btReturn).hide()
                findViewById<AppCompatButton>(R.id.btLink).show()
                findViewById<AppCompatButton>(R.id.btCoupon).hide()
            }
            BUTTON_COUPON -> {
                findViewById<AppCompatButton>(R.id.btReturn).hide()
                findViewById<AppCompatButton>(R.id.btLink).hide()
                findViewById<AppCompatButton>(R.id.btCoupon).show()
            }
        }
    }

    override fun onBackPressed() {
        // The else branch starts SplashActivity without calling finish on this activity.
        if (onBack) super.onBackPressed()
        else startActivity(Intent(this@NotificationActivity, SplashActivity::class.java))
    }

    companion object {
        const val BUTTON_COUPON = "ButtonCoupon"
        const val BUTTON_LINK = "ButtonLink"

        const val TAG = "NotificationActivity"

        /**
         * All five extras are always put in, defaulting to empty strings, and onCreate treats an
         * empty image, link or coupon as absent.
         */
        fun createIntent(
                context: Context?,
                title: String = "",
                message: String = "",
                image: String = "",
                link: String = "",
                coupon: String = ""
        ) = Intent(context, NotificationActivity::class.java).apply {
            putExtra("alert", message)
            putExtra("title", title)
            putExtra("image", image)
            putExtra("link", link)
            putExtra("coupon", coupon)
        }
    }
}
