/*
 * Sends device registration and unregistration to the push backend as JSON POST requests,
 * attaching the WebView's cookies for the endpoint. The public calls build the payload on the
 * caller's thread. postJson checks the endpoint and reads the cookies and user agent, then the
 * shared single-thread executor runs executeRequest, and the result is posted back through the
 * main-looper handler. Requests therefore run one at a time, in the order they were submitted. A
 * missing token or a rejected endpoint skips the network and invokes the callback synchronously on
 * the calling thread.
 */
package com.telredor.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors

object PushApiClient {

    /**
     * Connect and read timeouts in milliseconds; when one expires, the exception surfaces in
     * postJson's catch as a failed result with status 0.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 12_000

    /**
     * A single worker thread, so a register queued before an unregister reaches the server first.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerDevice(context: Context, callback: (PushApiResult) -> Unit) {
        val token = PushTokenStore.getToken(context)
        // A blank token means none has been saved yet, so the request is never sent and the
        // failure is reported with status 0.
        if (token.isBlank()) {
            callback(PushApiResult(false, 0, "Firebase todavía no ha generado el token del dispositivo."))
            return
        }

        val payload = JSONObject().apply {
            // The device id persists across calls, so later calls send the same value.
            put("deviceId", PushTokenStore.getOrCreateDeviceId(context))
            put("fcmToken", token)
            put("platform", "android")
            put("appVersion", "1.1")
            put("deviceModel", buildDeviceModel())
            put("androidVersion", buildAndroidVersion())
        }

        postJson(AppConfig.PUSH_REGISTER_URL, payload, callback)
    }

    /**
     * Only the device id is sent and no token is checked, so this still works after clearToken has
     * removed the token.
     */
    fun unregisterDevice(context: Context, callback: (PushApiResult) -> Unit) {
        val payload = JSONObject().apply {
            put("deviceId", PushTokenStore.getOrCreateDeviceId(context))
        }

        postJson(AppConfig.PUSH_UNREGISTER_URL, payload, callback)
    }

    private fun postJson(
        endpoint: String,
        payload: JSONObject,
        callback: (PushApiResult) -> Unit
    ) {
        val uri = Uri.parse(endpoint)
        val host = uri.host.orEmpty()
        val scheme = uri.scheme?.lowercase(Locale.ROOT)

        // Runs before any cookie is read, so cookies are attached only for https endpoints that
        // isTrustedAppHost accepts; an unparsable URL gives a null scheme and an empty host, and
        // is rejected.
        if (scheme != "https" || !AppConfig.isTrustedAppHost(host)) {
            callback(PushApiResult(false, 0, "El endpoint push configurado no es seguro."))
            return
        }

        val webCookieManager = CookieManager.getInstance()
        // Flushing first writes pending cookie changes to storage; getCookie returns the header
        // value for this URL, or null, which becomes an empty string.
        webCookieManager.flush()
        val cookieHeader = webCookieManager.getCookie(endpoint).orEmpty()
        // Read on the calling thread; any failure leaves the value empty, and executeRequest then
        // omits the header.
        val userAgent = try {
            System.getProperty("http.agent").orEmpty()
        } catch (error: Throwable) {
            ""
        }

        executor.execute {
            val result = try {
                executeRequest(endpoint, payload, cookieHeader, userAgent)
            } catch (error: Throwable) {
                PushApiResult(
                    ok = false,
                    statusCode = 0,
                    message = error.message?.takeIf { it.isNotBlank() }
                        ?: "No fue posible comunicarse con el servidor."
                )
            }

            // Callbacks from requests that were actually sent always run on the main thread.
            mainHandler.post {
                callback(result)
            }
        }
    }

    private fun executeRequest(
        endpoint: String,
        payload: JSONObject,
        cookieHeader: String,
        userAgent: String
    ): PushApiResult {
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are returned as their 3xx status instead of being followed, so the
                // cookies are never resent to another location.
                instanceFollowRedirects = false
                doInput = true
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "AndroidWebView")
                if (userAgent.isNotBlank()) {
                    setRequestProperty("User-Agent", userAgent)
                }
                if (cookieHeader.isNotBlank()) {
                    setRequestProperty("Cookie", cookieHeader)
                }
            }

            val body = payload.toString().toByteArray(StandardCharsets.UTF_8)
            // The exact body length is declared up front, so the body is streamed with a
            // Content-Length header instead of being buffered.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { stream ->
                stream.write(body)
                stream.flush()
            }

            val statusCode = connection.responseCode
            // For non-2xx statuses the error stream may be null; the safe-call chain below then
            // yields an empty string.
            val responseStream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val responseText = responseStream
                ?.bufferedReader(StandardCharsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            // An empty or non-JSON body gives null instead of throwing, and the status-based
            // messages are used.
            val responseJson = try {
                JSONObject(responseText)
            } catch (error: Throwable) {
                null
            }

            // Success needs both a 2xx status and "ok": true in the body; for example, a 200 with
            // an empty body is a failure with the message "Operación completada.".
            val success = statusCode in 200..299 && (responseJson?.optBoolean("ok", false) ?: false)
            // optString returns an empty string when the key is missing, so the takeIf check makes
            // the status-based text the fallback.
            val message = responseJson?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: when {
                    statusCode == 401 -> "La sesión web ya no está activa."
                    statusCode == 403 -> "La cuenta no tiene permiso para registrar notificaciones."
                    statusCode in 300..399 -> "El endpoint redirigió la solicitud. Revisa MAIN_URL."
                    statusCode in 200..299 -> "Operación completada."
                    else -> "El servidor devolvió el código $statusCode."
                }

            return PushApiResult(success, statusCode, message)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Blank parts are dropped and an identical manufacturer and model appear once; for example,
     * "Google" and "Pixel 7" give "Google Pixel 7", capped at 150 characters.
     */
    private fun buildDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .take(150)
    }

    private fun buildAndroidVersion(): String {
        // For example, "14 (API 34)", capped at 40 characters.
        return "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})".take(40)
    }
}
