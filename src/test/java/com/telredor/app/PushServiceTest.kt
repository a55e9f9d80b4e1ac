/*
 * Robolectric tests for AppFirebaseMessagingService, AppConfig.resolveInternalUrl and the device
 * id in PushTokenStore. receive builds a data-only RemoteMessage, hands it to onMessageReceived
 * and returns every notification the shadow NotificationManager holds, so a test that posts twice
 * cancels in between. The cases check token trimming, the notification's channel, texts and tap
 * intent, the fallback texts, that nothing is posted without POST_NOTIFICATIONS, which URLs
 * resolveInternalUrl keeps, and that clearing the token keeps the device id.
 */
package com.telredor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * setupService runs the service's onCreate, so its Firebase callbacks can then be called
     * directly.
     */
    private val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    private fun receive(vararg data: Pair<String, String>): List<Notification> {
        // Only data fields are added, so title, body and url reach onMessageReceived as message
        // data and not as a notification payload.
        val message = RemoteMessage.Builder("autoportal@fcm.googleapis.com")
        data.forEach { (key, value) -> message.addData(key, value) }
        service.onMessageReceived(message.build())
        return shadowOf(notificationManager).allNotifications
    }

    /**
     * A missing extra gives null, and toString turns that into the string "null", which fails the
     * comparison.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun newTokenIsStoredTrimmedAndBlankOneIsIgnored() {
        // Spaces and the newline are expected to be trimmed, and the blank token that follows must
        // not overwrite the stored one.
        service.onNewToken("  token-1 \n")
        service.onNewToken("   ")

        assertEquals("token-1", PushTokenStore.getToken(context))
    }

    @Test
    fun messageShowsNotificationThatOpensItsUrl() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // single() also fails if the message posted more or fewer than one notification.
        val notification = receive("title" to "Aviso", "body" to "Revisa tu panel", "url" to "view/avisos.php").single()

        assertEquals(AppConfig.NOTIFICATION_CHANNEL_ID, notification.channelId)
        assertEquals("Aviso", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Revisa tu panel", notification.text(Notification.EXTRA_TEXT))
        // savedIntent is the Intent inside the PendingIntent: a tap opens MainActivity with the
        // full site URL in EXTRA_OPEN_URL, which resolveStartUrl then loads.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(AppConfig.buildSiteUrl("view/avisos.php"), intent.getStringExtra(AppConfig.EXTRA_OPEN_URL))
    }

    @Test
    fun messageWithoutTextGetsDefaultsAndMessageStandsInForBody() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // A message with no data gets APP_NAME as its title and a fixed text as its body.
        val empty = receive().single()
        assertEquals(AppConfig.APP_NAME, empty.text(Notification.EXTRA_TITLE))
        assertEquals("Tienes una nueva notificación.", empty.text(Notification.EXTRA_TEXT))

        // Cleared so that the next single() sees only the second message's notification.
        notificationManager.cancelAll()
        // With no body field, the message field is expected to supply the text.
        assertEquals("Mensaje", receive("message" to "Mensaje").single().text(Notification.EXTRA_TEXT))
    }

    @Test
    fun nothingIsPostedWithoutPermission() {
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertTrue(receive("title" to "Aviso").isEmpty())
    }

    @Test
    fun resolveInternalUrlKeepsOnlyTrustedHttpsUrls() {
        assertEquals("https://autoportal.example/vd1/view/a.php", AppConfig.resolveInternalUrl("/view/a.php"))
        // Each falls back to NOTIFICATIONS_URL: an empty string, a protocol-relative URL, a
        // javascript: URL, plain http on the site host and a foreign https host; the input is the
        // assertion message, so a failure names its case.
        listOf("", "//evil.example/x", "javascript:alert(1)", "http://autoportal.example/vd1/", "https://evil.example/")
            .forEach { assertEquals(it, AppConfig.NOTIFICATIONS_URL, AppConfig.resolveInternalUrl(it)) }
        // An https URL on the site host or on its www host is returned unchanged.
        listOf("https://autoportal.example/vd1/x.php", "https://www.autoportal.example/")
            .forEach { assertEquals(it, AppConfig.resolveInternalUrl(it)) }
    }

    @Test
    fun deviceIdIsKeptAndClearTokenLeavesIt() {
        // Created here if none exists yet, and read before the token is saved, so the comparison
        // shows that clearToken left it in place.
        val deviceId = PushTokenStore.getOrCreateDeviceId(context)
        PushTokenStore.saveToken(context, "token-1")

        PushTokenStore.clearToken(context)

        // A cleared token reads back as an empty string, not as null.
        assertEquals("", PushTokenStore.getToken(context))
        assertEquals(deviceId, PushTokenStore.getOrCreateDeviceId(context))
    }
}
