package com.prilador.android

/**
 * Scales touch deltas into whole steps and carries the fractional remainder over to the
 * next call, so small movements are not lost to truncation.
 */
class CameraMotion {
    private var remainderX = 0f
    private var remainderY = 0f

    fun reset() {
        remainderX = 0f
        remainderY = 0f
    }

    fun consume(dx: Float, dy: Float, gain: Float): Pair<Int, Int> {
        val scaledX = remainderX + dx * gain
        val scaledY = remainderY + dy * gain
        // toInt truncates toward zero and the remainder keeps its sign: a scaled 0.6 returns 0 and
        // carries 0.6, so another 0.6 returns 1.
        val roundedX = scaledX.toInt()
        val roundedY = scaledY.toInt()
        remainderX = scaledX - roundedX
        remainderY = scaledY - roundedY
        return roundedX to roundedY
    }
}
