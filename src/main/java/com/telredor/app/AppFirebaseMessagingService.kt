/*
 * Handles Firebase Cloud Messaging callbacks. New tokens are saved through PushTokenStore, and
 * each incoming message becomes a high-priority system notification. The title and body come from
 * the notification payload first, then from data keys, then from defaults. The target URL is
 * passed through AppConfig.resolveInternalUrl and put into the EXTRA_OPEN_URL extra of the intent
 * that opens MainActivity. The channel is created before every post, and on Android 13+ the post
 * is skipped unless POST_NOTIFICATIONS is granted.
 */
package com.telredor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenStore.saveToken(this, token)
        if (BuildConfig.DEBUG) {
            // Only the token length is logged, and only in debug builds.
            Log.d(TAG, "Firebase renovó el token FCM (${token.length} caracteres).")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // takeIf turns blank values into null, so an empty notification title falls through to
        // data["title"] and then to the app name.
        val title = remoteMessage.notification?.title?.takeIf { it.isNotBlank() }
            ?: data["title"]?.takeIf { it.isNotBlank() }
            ?: AppConfig.APP_NAME
        val body = remoteMessage.notification?.body?.takeIf { it.isNotBlank() }
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: data["message"]?.takeIf { it.isNotBlank() }
            ?: "Tienes una nueva notificación."
        // The keys are checked in the order open_url, url, route. If all are missing,
        // resolveInternalUrl gets null and returns the notifications panel URL.
        val targetUrl = AppConfig.resolveInternalUrl(
            data[AppConfig.EXTRA_OPEN_URL] ?: data["url"] ?: data["route"]
        )

        showSystemNotification(title = title, body = body, targetUrl = targetUrl)
    }

    private fun showSystemNotification(title: String, body: String, targetUrl: String) {
        createNotificationChannel()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra(AppConfig.EXTRA_OPEN_URL, targetUrl)
            // If MainActivity is already on top, the intent goes to that instance instead of
            // starting a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // UPDATE_CURRENT replaces the extras of a matching PendingIntent. Android 12+ requires an
        // explicit mutability flag.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The mask keeps the low 28 bits, so the value is a non-negative Int of at most 268435455.
        // It is also the notification id, so a separate PendingIntent keeps each notification's
        // URL, and a new notification does not replace an older one.
        val requestCode = (System.currentTimeMillis() and 0xfffffff).toInt()
        val pendingIntent = PendingIntent.getActivity(this, requestCode, openIntent, flags)

        val notification = NotificationCompat.Builder(this, AppConfig.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pendingIntent)
            .build()

        // Before API 33 the notification permission is granted at install, so no runtime check is
        // needed.
        val canPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        if (!canPostNotifications) {
            Log.w(TAG, "No se mostró la notificación porque el permiso no está autorizado.")
            return
        }

        NotificationManagerCompat.from(this).notify(requestCode, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            AppConfig.NOTIFICATION_CHANNEL_ID,
            AppConfig.NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = AppConfig.NOTIFICATION_CHANNEL_DESC
            enableVibration(true)
            setShowBadge(true)
        }

        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not reset the importance the user
        // chose.
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val TAG = "APP_PUSH"
    }
}
