/*
 * Lets a finger draw freehand strokes over a light grid and keeps each finished stroke so it can
 * be undone or cleared. Touch events build the stroke in progress, which joins the list when the
 * finger lifts or the gesture is cancelled. Every change calls invalidate so onDraw repaints the
 * grid, then the finished strokes, then the stroke in progress.
 */
package com.jalteza.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

class ScratchPadView(context: Context) : View(context) {
    private val paths = mutableListOf<Path>()
    /**
     * Null while no finger is down; undo never touches it, so it removes only finished strokes.
     */
    private var currentPath: Path? = null
    /**
     * Previous touch point, used as the control point of the next curve segment.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(28, 76, 117)
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(226, 237, 243)
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    init {
        setBackgroundColor(Color.WHITE)
        isFocusable = true
    }

    fun undo() {
        if (paths.isNotEmpty()) {
            paths.removeAt(paths.lastIndex)
            invalidate()
        }
    }

    fun clearPad() {
        paths.clear()
        currentPath = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var x = 0f
        // Lines fall every 32 pixels from 0, and the inclusive bound adds one on the edge, e.g.
        // width 64 gives lines at 0, 32 and 64.
        while (x <= width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), grid)
            x += 32f
        }
        var y = 0f
        while (y <= height) {
            canvas.drawLine(0f, y, width.toFloat(), y, grid)
            y += 32f
        }
        paths.forEach { canvas.drawPath(it, stroke) }
        currentPath?.let { canvas.drawPath(it, stroke) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                currentPath = Path().apply { moveTo(event.x, event.y) }
                lastX = event.x; lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // Each segment ends exactly at the current touch point, with the previous point
                // bending the curve.
                currentPath?.quadTo(lastX, lastY, event.x, event.y)
                lastX = event.x; lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                currentPath?.let(paths::add); currentPath = null
                invalidate()
            }
        }
        // Claiming every event keeps move and up events coming after the down.
        return true
    }
}
