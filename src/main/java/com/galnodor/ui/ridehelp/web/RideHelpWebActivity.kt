/*
 * Shows a help form for one ride in a WebView. onCreate reads rideId, a title resource,
 * questionType and rideInfo from the intent and hands them to RideHelpWebPresenter.start, and the
 * presenter calls back showWebView to build the form URL and load it. The page's JavaScript can
 * call Android.finish, which goes through showMainActivity back to the main screen. A loading
 * overlay appears when each page starts, blocks touches, and is removed when the page finishes.
 */
package com.galnodor.ui.ridehelp.web

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.galnodor.R.id as ViewIds
import com.galnodor.base.activity.BaseActivity
import com.galnodor.common.hide
import com.galnodor.common.show
import com.galnodor.passageiro.debug.R
import com.galnodor.ui.main.MainActivity

class RideHelpWebActivity : BaseActivity(), RideHelpWebView {

    companion object {
        const val TAG = "RideHelpWebActivity"
    }

    private lateinit var presenter: RideHelpWebPresenter
    /**
     * Stays null when the intent has no rideId extra, and is passed to the presenter as it is.
     */
    private var rideId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_help_web)

        presenter = RideHelpWebPresenter(this, mobAppsApplication.appConfigCloud)

        Log.d(TAG, "onCreate")

        // Get extras
        intent.getStringExtra("rideId")?.let {
            rideId = it
        }

        val titleRes = intent.getIntExtra("questionTitle", -1)
        val questionType = intent.getStringExtra("questionType")

        val title = findViewById<TextView>(ViewIds.pageToolbarTitle)
        title.text = getString(R.string.activity_ride_help_title)

        // Both -1 (the default when the extra is missing) and 0 (never a valid resource id) fall
        // back to the generic help title, which the toolbar already shows.
        val questionTitle = if (titleRes != -1 && titleRes != 0) {
            getString(titleRes)
        } else {
            getString(R.string.activity_ride_help_title)
        }

        val rideInfo = intent.getParcelableExtra<RideHelpWebPresenter.RideInfo>("rideInfo")

        presenter.start(rideId, questionTitle, rideInfo, questionType)
        initViews()
    }

    private fun initViews() {
        Log.d(TAG, "initViews")

        findViewById<AppCompatImageButton>(ViewIds.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    private fun showLoading() {
        Log.d(TAG, "showLoading")
        val loadingOverlay = findViewById<RelativeLayout>(ViewIds.loadingLayout)
        if (loadingOverlay != null) {
            show(loadingOverlay)
            // FLAG_NOT_TOUCHABLE keeps all touches from reaching the window while the overlay is
            // visible, and hideLoading clears it again.
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // On API 21 and lower, the overlay is moved to the top of its parent's z-order so it
            // draws above the WebView.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                loadingOverlay.bringToFront()
            }
        }
    }

    private fun hideLoading() {
        Log.d(TAG, "hideLoading")
        val loadingOverlay = findViewById<RelativeLayout>(ViewIds.loadingLayout)
        if (loadingOverlay != null) {
            hide(loadingOverlay)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun encodeBase64(payload: String): String {
        // NO_WRAP keeps the output on one line and NO_PADDING drops trailing '=', e.g. "ab"
        // becomes "YWI" rather than "YWI=". The text is then escaped for the query, so a '+' or
        // '/' of the Base64 reaches the form as it is.
        return Uri.encode(Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.NO_PADDING or Base64.NO_WRAP) ?: "")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun showWebView(
        sessionToken: String,
        rideId: String,
        rideInfo: RideHelpWebPresenter.RideInfo
    ) {
        Log.d(TAG, "showWebView")

        val baseUrl = "https://api.example/parse".let {
            if (it.contains("/parse/")) it.replace("/parse/", "") else it.replace("/parse", "")
        }

        // Every pair starts with '&', so the query reads "?&rideId=...". rideId, sessionToken and
        // rideDate go in as given, and the rest as escaped Base64 text.
        val params = "&rideId=$rideId" +
                "&appPackage=com.galnodor.passageiro.debug" +
                "&sessionToken=$sessionToken" +
                "&email=${encodeBase64(rideInfo.email)}" +
                "&name=${encodeBase64(rideInfo.name)}" +
                "&phone=${encodeBase64(rideInfo.phone)}" +
                "&type=${encodeBase64(rideInfo.type)}" +
                "&ownerEmail=${encodeBase64(rideInfo.ownerEmail)}" +
                "&problemTitle=${encodeBase64(rideInfo.problemTitle)}" +
                "&rideDate=${rideInfo.rideDate}" +
                "&origin=${encodeBase64(rideInfo.origin)}" +
                "&destination=${encodeBase64(rideInfo.destination)}"

        findViewById<WebView>(ViewIds.webView)
            ?.loadUrl("$baseUrl/public/web/help-form.html?$params")

        // JavaScript must be on for the form's scripts to run and to reach the Android bridge
        // added below.
        findViewById<WebView>(ViewIds.webView)?.settings?.javaScriptEnabled = true

        // These callbacks run for every navigation inside the WebView, so the overlay shows and
        // hides with each page load, not only the first.
        findViewById<WebView>(ViewIds.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideLoading()
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                showLoading()
                super.onPageStarted(view, url, favicon)
            }
        }

        // Exposes WebAppInterface to the page as window.Android, so the form can call
        // Android.finish() to close this screen.
        findViewById<WebView>(ViewIds.webView)?.addJavascriptInterface(WebAppInterface(this), "Android")
    }

    override fun showMainActivity() {
        Log.d(TAG, "showMainActivity")
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, an existing MainActivity is brought back and the activities above it are
        // dropped, and finish removes this screen in any case.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    class WebAppInterface(private val view: RideHelpWebView) {
        @JavascriptInterface
        fun finish() {
            Log.d(TAG, "WebAppInterface finish")
            view.showMainActivity()
        }
    }
}
