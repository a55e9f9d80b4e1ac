/*
 * Robolectric tests drive MainActivity through real intents and through its own WebViewClient.
 * launch runs the full activity start-up, webViewOf finds the WebView as the only child of the
 * content view, and linkTo builds a main-frame GET tap to pass to shouldOverrideUrlLoading. The
 * cases cover the start URL from the launcher and from the open-URL extra, which links leave the
 * app, the notification permission request, and device registration against a local HTTPS push API
 * whose session cookie sits in the WebView's CookieManager.
 */
package com.telredor.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.SitePushApi

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible, so onCreate has
     * already loaded its first URL before a test reads it.
     */
    private fun launch(intent: Intent): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The activity passes the WebView itself to setContentView, so it is child 0 of
     * android.R.id.content.
     */
    private fun webViewOf(activity: MainActivity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * MainActivity reads only getUrl; the other fields describe a user tap on a top-level GET
     * link.
     */
    private fun linkTo(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartsAtMainUrl() {
        // Taken from the package manager so the test also checks that the launcher entry points at
        // MainActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val activity = launch(intent).get()
        val webView = webViewOf(activity)

        assertEquals(AppConfig.MAIN_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The request is made only at API 33 and above and when the permission is not yet granted,
        // so this check expects both.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun openUrlOfTheStartAndOfANewIntentIsLoaded() {
        // A relative path in the extra is expected to resolve to the same address buildSiteUrl
        // gives.
        val controller = launch(
            Intent(context, MainActivity::class.java).putExtra(AppConfig.EXTRA_OPEN_URL, "view/avisos.php")
        )
        val webView = webViewOf(controller.get())
        assertEquals(AppConfig.buildSiteUrl("view/avisos.php"), shadowOf(webView).lastLoadedUrl)

        // newIntent delivers the intent through onNewIntent; the foreign https address is expected
        // to be replaced by NOTIFICATIONS_URL rather than loaded.
        controller.newIntent(Intent().putExtra(AppConfig.EXTRA_OPEN_URL, "https://evil.example/"))

        assertEquals(AppConfig.NOTIFICATIONS_URL, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun foreignLinkLeavesTheWebViewAndInternalLinkStays() {
        // Granted up front so onCreate does not ask for it.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch(Intent(context, MainActivity::class.java)).get()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient

        // false means the WebView loads the link itself, so no activity may be started.
        assertFalse(client.shouldOverrideUrlLoading(webView, linkTo("https://m.youtube.com/watch?v=1")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A host outside both lists with an https scheme goes to ACTION_VIEW, and true cancels the
        // WebView's load.
        assertTrue(client.shouldOverrideUrlLoading(webView, linkTo("https://otro.example/pagina")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://otro.example/pagina", started.dataString)
    }

    @Test
    fun finishedTrustedPageRegistersTheDeviceOnce() {
        val api = SitePushApi().apply { start() }
        try {
            val session = api.openSession()
            // Put into the WebView's cookie store before launch so that the activity's
            // registration carries this session.
            CookieManager.getInstance().setCookie(AppConfig.MAIN_URL, session)
            PushTokenStore.saveToken(context, "token-1")
            val webView = webViewOf(launch(Intent(context, MainActivity::class.java)).get())
            val client = shadowOf(webView).webViewClient

            // The client's callback is called by hand with a trusted URL, which starts the
            // activity's registration.
            client.onPageFinished(webView, AppConfig.MAIN_URL)
            // The client sends one request at a time, so this one answers after the activity's.
            awaitResult { PushApiClient.registerDevice(context, it) }
            // Two requests: the activity's and the one made here; the device is stored under the
            // id PushTokenStore keeps for this context.
            assertEquals(2, api.server.requestCount)
            assertTrue(api.devices(session).containsKey(PushTokenStore.getOrCreateDeviceId(context)))

            // After a success, another trusted page must not register again, so only the direct
            // call adds a request, bringing the count to 3.
            client.onPageFinished(webView, AppConfig.NOTIFICATIONS_URL)
            awaitResult { PushApiClient.registerDevice(context, it) }
            assertEquals(3, api.server.requestCount)
        } finally {
            // Shut down in finally so port 443 is freed even when an assertion fails.
            api.server.shutdown()
        }
    }
}
