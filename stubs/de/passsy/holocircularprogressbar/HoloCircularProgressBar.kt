// Stand-in for the circular progress widget: the progress, 0 to 1, as one solid arc.
package de.passsy.holocircularprogressbar

import android.content.Context
import android.graphics.*
import android.view.View

class HoloCircularProgressBar(context: Context) : View(context) {
    private val paint = Paint().apply { color = 0xFF33B5E5.toInt() }
    private var level = 0f

    fun getProgress() = level
    fun setProgress(progress: Float) { level = progress; invalidate() }
    /**
     * Fills a pie wedge from the top, unlike the library's stroked ring.
     */
    override fun onDraw(canvas: Canvas) = canvas.drawArc(0f, 0f, width.toFloat(), height.toFloat(), -90f, 360 * level, true, paint)
}
