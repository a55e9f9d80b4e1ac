/*
 * Hosts the site in one full-screen WebView with JavaScript, DOM storage and cookies turned on.
 * The first page comes from the launching intent's open-URL extra, passed through
 * AppConfig.resolveInternalUrl, or is MAIN_URL when the extra is absent; onNewIntent reloads the
 * WebView the same way. A tapped link leaves for another app only when its host is neither
 * internal nor trusted and its scheme is http or https. Each finished page on a trusted host asks
 * PushApiClient to register the device until one call has come back ok, and at start the activity
 * asks for the notification permission on Android 13 and above.
 */
package com.telredor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat

class MainActivity : Activity() {

    /**
     * Created in onCreate before anything else uses it; onNewIntent loads into this same WebView
     * rather than building a new one.
     */
    private lateinit var webView: WebView

    /**
     * Set once a registration comes back ok, so a 401 before the user logs in is tried again on
     * the next trusted page.
     */
    private var deviceRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The session cookies that PushApiClient sends are the ones this WebView keeps.
        CookieManager.getInstance().setAcceptCookie(true)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning true cancels the WebView's own load, which openOutsideIfExternal does
                // only after passing the link on; false lets the WebView load it.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    return openOutsideIfExternal(request.url)
                }

                // Runs for every finished page, reloads included, so registration is checked again
                // on each page until it has once succeeded.
                override fun onPageFinished(view: WebView, url: String?) {
                    registerDeviceIfNeeded(url)
                }
            }
        }
        setContentView(webView)
        webView.loadUrl(resolveStartUrl(intent))
        requestNotificationPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent)
        webView.loadUrl(resolveStartUrl(intent))
    }

    private fun resolveStartUrl(intent: Intent?): String {
        return if (intent?.hasExtra(AppConfig.EXTRA_OPEN_URL) == true) {
            AppConfig.resolveInternalUrl(intent.getStringExtra(AppConfig.EXTRA_OPEN_URL))
        } else {
            AppConfig.MAIN_URL
        }
    }

    /**
     * Internal and trusted hosts stay in the WebView; another http or https link opens outside
     * the app.
     */
    private fun openOutsideIfExternal(uri: Uri): Boolean {
        // Lower-cased so a mixed-case host still matches the lists; a URI with no host gives an
        // empty string and then goes on to the scheme check.
        val host = uri.host.orEmpty().lowercase()
        if (host in AppConfig.INTERNAL_HOSTS || AppConfig.isTrustedAppHost(host)) return false
        // Schemes other than http and https, such as mailto: or tel:, are left to the WebView and
        // never sent to ACTION_VIEW.
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return false

        startActivity(Intent(Intent.ACTION_VIEW, uri))
        return true
    }

    private fun registerDeviceIfNeeded(url: String?) {
        // A null URL becomes an empty string and so an empty host, which is checked like any other
        // host.
        if (deviceRegistered || !AppConfig.isTrustedAppHost(Uri.parse(url.orEmpty()).host.orEmpty())) return

        // A result that is not ok, such as a missing token or a refused session, leaves the flag
        // unset.
        PushApiClient.registerDevice(this) { result ->
            if (result.ok) {
                deviceRegistered = true
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older levels
        // nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * Request code given to requestPermissions; it only has to be unique within this activity.
         */
        private const val REQUEST_NOTIFICATIONS = 1001
    }
}
