package com.telredor.app

import android.os.Looper
import android.webkit.CookieManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SitePushApi

/** Calls the push API and idles the main looper until the result has come back. */
internal fun awaitResult(call: ((PushApiResult) -> Unit) -> Unit): PushApiResult {
    // The loop below polls this until the callback sets it.
    var result: PushApiResult? = null
    call { result = it }
    // Twenty seconds leaves room for a real TLS round trip; on timeout the AssertionError below
    // fails the test instead of letting it hang.
    val deadline = System.currentTimeMillis() + 20_000
    while (result == null && System.currentTimeMillis() < deadline) {
        // Idling runs callbacks posted to the main looper, and the 10 ms sleep gives other threads
        // time before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return result ?: throw AssertionError("The push API did not answer.")
}

@RunWith(RobolectricTestRunner::class)
class PushApiClientTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds the test class again for each test, so every test gets a new server with no
     * sessions from earlier tests.
     */
    private val api = SitePushApi()

    @Before
    fun startApi() = api.start()

    @After
    fun stopApi() = api.server.shutdown()

    private fun logIn(): String = api.openSession().also {
        CookieManager.getInstance().setCookie(AppConfig.MAIN_URL, it)
    }

    @Test
    fun registerSendsTheDeviceWithTheSessionCookie() {
        val session = logIn()
        PushTokenStore.saveToken(context, "token-1")

        val result = awaitResult { PushApiClient.registerDevice(context, it) }

        assertTrue(result.message, result.ok)
        val device = api.devices(session).getValue(PushTokenStore.getOrCreateDeviceId(context))
        assertEquals("token-1", device.getString("fcmToken"))
        assertEquals("android", device.getString("platform"))
        listOf("appVersion", "deviceModel", "androidVersion").forEach { assertTrue(it, device.has(it)) }
        // takeRequest returns the first recorded request, here the only register call, so its
        // Cookie header must equal the name=value pair from openSession.
        assertEquals(session, api.server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun registerWithoutTokenSendsNothing() {
        logIn()
        val result = awaitResult { PushApiClient.registerDevice(context, it) }

        // Without a saved token the client answers with status 0 and opens no connection, so the
        // server counts no requests.
        assertEquals(PushApiResult(false, 0, "Firebase todavía no ha generado el token del dispositivo."), result)
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun registerWithoutSessionIsRefused() {
        // No logIn here, and any cookie left in CookieManager names no session in this new server,
        // so the server answers 401.
        PushTokenStore.saveToken(context, "token-1")

        val result = awaitResult { PushApiClient.registerDevice(context, it) }

        // The JVM's HttpURLConnection drops a 401's body in streaming mode, so the fallback text shows.
        assertEquals(PushApiResult(false, 401, "La sesión web ya no está activa."), result)
    }

    @Test
    fun unregisterRemovesTheDevice() {
        val session = logIn()
        PushTokenStore.saveToken(context, "token-1")
        // Registered first so that the removal has a device to delete in this session.
        assertTrue(awaitResult { PushApiClient.registerDevice(context, it) }.ok)

        val result = awaitResult { PushApiClient.unregisterDevice(context, it) }

        assertTrue(result.message, result.ok)
        assertTrue(api.devices(session).isEmpty())
    }

    @Test
    fun replyThatIsNotJsonOrRedirectsFails() {
        PushTokenStore.saveToken(context, "token-1")
        // The queue replaces the session-aware dispatcher, so no login is needed and the two calls
        // get these replies in this order.
        api.server.dispatcher = QueueDispatcher().apply {
            enqueueResponse(MockResponse().setBody("<html>Bienvenido</html>"))
            // The client is expected not to follow the redirect; following it would add a third
            // request, and the count below is 2.
            enqueueResponse(MockResponse().setResponseCode(302).setHeader("Location", AppConfig.MAIN_URL))
        }

        val notJson = awaitResult { PushApiClient.registerDevice(context, it) }
        val redirect = awaitResult { PushApiClient.registerDevice(context, it) }

        assertFalse(notJson.ok)
        // A 200 with an HTML body still fails, and its status is kept, which sets it apart from
        // the 0 used when nothing was sent.
        assertEquals(200, notJson.statusCode)
        assertEquals(PushApiResult(false, 302, "El endpoint redirigió la solicitud. Revisa MAIN_URL."), redirect)
        assertEquals(2, api.server.requestCount)
    }
}
