/*
 * Central settings for the app: it derives the site host from MAIN_URL, builds absolute site URLs
 * from relative paths, and checks URLs that arrive from outside. resolveInternalUrl uses
 * buildSiteUrl and isTrustedAppHost, so only https links to the trusted host or its subdomains, or
 * relative routes, pass through; anything else falls back to the notifications panel. The derived
 * vals rely on being declared after the values they read.
 */
package com.telredor.app

import android.net.Uri

object AppConfig {
    const val APP_NAME = "AUTOPORTAL"
    const val MAIN_URL = "https://autoportal.example/vd1/"
    
    /**
     * Holds an empty string if MAIN_URL has no host, which leaves every host check false.
     */
    val MAIN_HOST = Uri.parse(MAIN_URL).host.orEmpty().lowercase()

    private val ROOT_HOST = MAIN_HOST
    
    val TRUSTED_APP_HOSTS = setOf(ROOT_HOST)
    
    val INTERNAL_HOSTS = TRUSTED_APP_HOSTS + setOf(
        "youtube.com", "", "m.youtube.com", "player.vimeo.com", "vimeo.com"
    )

    val HOME_URLS = setOf(
        "https://$ROOT_HOST", "https://www.$ROOT_HOST",
        "https://$ROOT_HOST/", "https://www.$ROOT_HOST/",
        "https://$ROOT_HOST/index.php", "https://www.$ROOT_HOST/index.php",
        "https://$ROOT_HOST/login.php", "https://www.$ROOT_HOST/login.php"
    )

    const val NOTIFICATION_CHANNEL_ID = "general_notifications"
    const val NOTIFICATION_CHANNEL_NAME = "Notificaciones Autoportal"
    const val NOTIFICATION_CHANNEL_DESC = "Avisos, recordatorios y mensajes importantes de Autoportal"
    const val EXTRA_OPEN_URL = "open_url"
    const val NOTIFICATIONS_PATH = "view/trabajadorportal/panel.php"
    val NOTIFICATIONS_URL = buildSiteUrl(NOTIFICATIONS_PATH)
    const val PUSH_REGISTER_PATH = "api/push/register-device.php"
    const val PUSH_UNREGISTER_PATH = "api/push/unregister-device.php"
    val PUSH_REGISTER_URL = buildSiteUrl(PUSH_REGISTER_PATH)
    val PUSH_UNREGISTER_URL = buildSiteUrl(PUSH_UNREGISTER_PATH)
    const val SPLASH_DURATION_MS = 2000L

    fun buildSiteUrl(relativePath: String): String {
        return "${MAIN_URL.trimEnd('/')}/${relativePath.trimStart('/')}"
    }

    fun resolveInternalUrl(routeOrUrl: String?): String {
        val candidate = routeOrUrl.orEmpty().trim()
        if (candidate.isBlank()) return NOTIFICATIONS_URL
        // A protocol-relative "//host/path" would be parsed as a link to another host, so it is
        // rejected before parsing.
        if (candidate.startsWith("//")) return NOTIFICATIONS_URL

        val parsed = runCatching { Uri.parse(candidate) }.getOrNull() ?: return NOTIFICATIONS_URL
        val scheme = parsed.scheme.orEmpty().lowercase()
        // An empty scheme means a relative route, which is allowed. Schemes other than http and
        // https are refused.
        if (scheme.isNotBlank() && scheme !in setOf("http", "https")) return NOTIFICATIONS_URL

        if (parsed.isAbsolute && !parsed.host.isNullOrBlank()) {
            // An http link to the trusted host also falls back to the panel; only https links are
            // returned unchanged.
            return if (scheme == "https" && isTrustedAppHost(parsed.host.orEmpty())) candidate
            else NOTIFICATIONS_URL
        }

        // Relative routes are resolved under MAIN_URL, so "view/x.php" becomes
        // ".../vd1/view/x.php".
        return buildSiteUrl(candidate)
    }

    fun isTrustedAppHost(host: String): Boolean {
        val normalized = host.trim().lowercase()
        if (normalized.isBlank()) return false
        return TRUSTED_APP_HOSTS.any { trusted -> normalized == trusted || normalized.endsWith(".$trusted") }
    }
}
