/*
 * Outcome of one push call; statusCode is 0 when no HTTP response was received.
 */
package com.telredor.app

data class PushApiResult(
    val ok: Boolean,
    val statusCode: Int,
    val message: String
)
