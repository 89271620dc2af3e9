/*
 * Fixed version name, version code and minimum Android version label.
 */
package com.jalteza.shared

object ClientDefaults {
    const val VERSION_NAME = "0.1.0"
    const val VERSION_CODE = 1
    const val MIN_ANDROID = "8.0+"
}
