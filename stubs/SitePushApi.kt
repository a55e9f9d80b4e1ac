/*
 * Stand-in for the site's push API, which can't be had here: an HTTPS server on this machine
 * (okhttp's MockWebServer) that answers register-device.php and unregister-device.php as the
 * site does. It keeps the devices registered per web session, taken from the request's Cookie
 * header; a session becomes known through openSession. Tests point autoportal.example at
 * 127.0.0.1 with a hosts file, and start() makes HttpsURLConnection trust its certificate.
 */
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

class SitePushApi : Dispatcher() {

    val server = MockWebServer()

    /** Session id to the devices registered in it, by deviceId. */
    private val sessions = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    fun start() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientCertificates = HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    /** Logs a user in: returns the cookie ("name=value") that the site would set. */
    fun openSession(): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = ConcurrentHashMap()
        return "$SESSION_COOKIE=$id"
    }

    fun devices(sessionCookie: String): Map<String, JSONObject> =
        sessions[sessionCookie.substringAfter('=')].orEmpty()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val devices = request.getHeader("Cookie").orEmpty().split(';')
            .map { it.trim() }
            .firstNotNullOfOrNull { cookie ->
                if (cookie.substringBefore('=') == SESSION_COOKIE) sessions[cookie.substringAfter('=')] else null
            } ?: return reply(401, false, "Sesión no válida.")

        val body = runCatching { JSONObject(request.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        val deviceId = body.optString("deviceId").trim()
        if (deviceId.isBlank()) return reply(400, false, "Falta deviceId.")

        return when (request.requestUrl?.encodedPath) {
            "$API_PATH/register-device.php" -> {
                if (body.optString("fcmToken").isBlank()) return reply(400, false, "Falta fcmToken.")
                devices[deviceId] = body
                reply(200, true, "Dispositivo registrado.")
            }
            "$API_PATH/unregister-device.php" -> {
                devices.remove(deviceId)
                reply(200, true, "Dispositivo eliminado.")
            }
            else -> reply(404, false, "No encontrado.")
        }
    }

    private fun reply(status: Int, ok: Boolean, message: String): MockResponse =
        MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("ok", ok).put("message", message).toString())

    companion object {
        const val HOST = "autoportal.example"
        private const val API_PATH = "/vd1/api/push"
        private const val SESSION_COOKIE = "PHPSESSID"
    }
}
