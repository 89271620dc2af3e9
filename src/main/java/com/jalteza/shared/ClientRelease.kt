/*
 * Pairs a release's version name and code with its minimum Android version.
 */
package com.jalteza.shared

data class ClientRelease(
    val versionName: String,
    val versionCode: Int,
    val minimumAndroidVersion: String,
)
