/*
 * Stores the push token and a per-install device id in private shared preferences. The token is
 * saved asynchronously with apply and can be cleared. The device id is generated once and
 * committed synchronously, and it stays in place when the token is cleared.
 */
package com.telredor.app

import android.content.Context
import java.util.UUID

object PushTokenStore {

    private const val PREFERENCES_NAME = "app_push_preferences"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_DEVICE_ID = "device_id"

    fun saveToken(context: Context, token: String) {
        val safeToken = token.trim()
        // Trimming happens first, so a whitespace-only token never overwrites a stored one.
        if (safeToken.isBlank()) {
            return
        }

        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FCM_TOKEN, safeToken)
            .apply()
    }

    fun getToken(context: Context): String {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(KEY_FCM_TOKEN, "")
            .orEmpty()
            .trim()
    }

    /**
     * Synchronized so that two concurrent first calls cannot each generate and return a different
     * id.
     */
    @Synchronized
    fun getOrCreateDeviceId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val existing = preferences.getString(KEY_DEVICE_ID, "").orEmpty().trim()
        if (existing.isNotBlank()) {
            return existing
        }

        val generatedId = UUID.randomUUID().toString()
        // commit writes to storage before returning, so the id is saved before any request sends
        // it.
        preferences.edit().putString(KEY_DEVICE_ID, generatedId).commit()
        return generatedId
    }

    /**
     * Only the token is removed; the device id stays so unregisterDevice can still identify the
     * device.
     */
    fun clearToken(context: Context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_FCM_TOKEN)
            .apply()
    }
}
