package com.jalteza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, which stands in for Android here:
 * `mvn test -Dtest=AppLauncher [-Dcontent=pkg.zip -Dcontent_version=v1]`. Prints the status line
 * and writes the screen to target/screen.png. Its name keeps it out of a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val content = System.getProperty("content")?.takeIf { it.isNotBlank() }
        val activity = launch(content?.let { File(it).absoluteFile }, System.getProperty("content_version"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("状态：${status(activity)}")
        println("screen: target/screen.png")
    }
}
