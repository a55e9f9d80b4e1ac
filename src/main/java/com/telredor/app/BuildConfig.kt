/*
 * Holds one compile-time DEBUG flag for the app package, set to true.
 */
package com.telredor.app

object BuildConfig {
    const val DEBUG = true
}
