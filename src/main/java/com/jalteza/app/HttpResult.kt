/*
 * Pairs an HTTP status code with the response body text.
 */
package com.jalteza.app

data class HttpResult(
    val statusCode: Int,
    val body: String
)
