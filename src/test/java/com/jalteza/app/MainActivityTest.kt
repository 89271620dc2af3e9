/*
 * Drives MainActivity through launch, which joins the installer thread and idles the main looper
 * before returning, so every status read comes after the install ends. The tests rely on the
 * screen's child order: status at 0, buttons at 1, pad at 2. They check resource names and
 * manifest values, installs across separate launches, and the pad's undo and clear. The pad is
 * checked by drawing it into a bitmap and sampling pixels.
 */
package com.jalteza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import com.jalteza.shared.ClientDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startsPlainUnderItsThemeAndIcon() {
        val activity = launch(null, null)
        assertEquals("尚未安装题库", status(activity))
        // Index 1 is the button row that onCreate adds after the status line.
        val buttons = screen(activity).getChildAt(1) as LinearLayout
        assertEquals(listOf("撤销", "清空"), (0..1).map { (buttons.getChildAt(it) as Button).text.toString() })
        assertTrue(screen(activity).getChildAt(2) is ScratchPadView)

        assertEquals("com.jalteza.app:drawable/logo", app.resources.getResourceName(R.drawable.logo))
        assertEquals("com.jalteza.app:style/Theme.JalteZa", app.resources.getResourceName(R.style.Theme_JalteZa))
        assertEquals("com.jalteza.app:xml/network_security_config", app.resources.getResourceName(R.xml.network_security_config))
        assertEquals(R.style.Theme_JalteZa, app.applicationInfo.theme)
        assertEquals(R.drawable.logo, app.applicationInfo.icon)
        assertNotNull(app.getDrawable(R.drawable.logo))
    }

    @Test
    fun sharedConstantsAgreeWithTheManifest() {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(ClientDefaults.VERSION_NAME, info.versionName)
        assertEquals(ClientDefaults.VERSION_CODE.toLong(), info.longVersionCode)
        assertEquals(26, app.applicationInfo.minSdkVersion) // Android 8.0, ClientDefaults.MIN_ANDROID
    }

    @Test
    fun installsAPackageGivenByIntentAndKeepsItWhenTheNextIsRefused() {
        // The status counts the entries in the manifest's questions array, which gives 2 here.
        assertEquals("题库 v1：2 题", status(launch(zip(pkg("v1", "q1" to question("q1"), "q2" to question("q2"))), "v1")))
        val badHash = pkg("v2", "q1" to question("q1"), edit = firstQuestion { it.put("sha256", "0".repeat(64)) })
        // On failure the exception's message replaces the status, and showInstalled does not run.
        assertEquals("题目文件校验失败：questions/q1.json", status(launch(zip(badHash), "v2")))
        // A launch with no data only reads the store, which keeps v1 in the app's files folder
        // across activities.
        assertEquals("题库 v1：2 题", status(launch(null, null)))
    }

    @Test
    fun padDrawsUndoesAndClears() {
        val activity = launch(null, null)
        val buttons = screen(activity).getChildAt(1) as LinearLayout
        val pad = screen(activity).getChildAt(2) as ScratchPadView
        // The down time, event time and meta state are all 0, which is enough for the pad's
        // handling.
        fun touch(action: Int, x: Float, y: Float) = pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        fun stroke(y: Float, lift: Boolean = true) {
            touch(MotionEvent.ACTION_DOWN, 20f, y)
            touch(MotionEvent.ACTION_MOVE, 100f, y)
            touch(MotionEvent.ACTION_MOVE, 180f, y)
            if (lift) touch(MotionEvent.ACTION_UP, 180f, y)
        }
        // x=100 lies inside every stroke, which runs from x=20 to x=180. The pixel must match the
        // ink colour exactly.
        fun inked(y: Int): Boolean {
            val bitmap = Bitmap.createBitmap(pad.width, pad.height, Bitmap.Config.ARGB_8888)
            pad.draw(Canvas(bitmap))
            return bitmap.getPixel(100, y) == Color.rgb(28, 76, 117)
        }

        stroke(60f)
        stroke(120f)
        assertTrue(inked(60) && inked(120))
        // Undo removes only the last finished stroke, the one at y=120.
        buttons.getChildAt(0).performClick()
        assertTrue(inked(60))
        assertFalse(inked(120))
        // The stroke is never lifted, yet it is expected to show already.
        stroke(120f, lift = false)
        assertTrue(inked(120))
        // Clear also drops the unfinished stroke, so a move and up sent afterwards bring none of
        // its ink back.
        buttons.getChildAt(1).performClick()
        touch(MotionEvent.ACTION_MOVE, 260f, 120f)
        touch(MotionEvent.ACTION_UP, 260f, 120f)
        assertFalse(inked(60) || inked(120))
    }
}
