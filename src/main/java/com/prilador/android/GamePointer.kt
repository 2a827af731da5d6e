package com.prilador.android

/**
 * Maps a touch in the (possibly letterboxed) game area to game pixels,
 * clamped so the result stays inside the game bounds.
 */
object GamePointer {
    fun point(x: Float, y: Float, left: Float, top: Float, width: Float, height: Float,
              gameW: Int = 800, gameH: Int = 450): Pair<Int, Int> {
        // Width is floored at 1 to avoid division by zero. Touches in the bars clamp to the edge.
        // Example: x=1200, left=240, width=1920 gives 960*800/1920 = 400.
        val px = ((x - left) * gameW / width.coerceAtLeast(1f)).toInt().coerceIn(0, gameW - 1)
        val py = ((y - top) * gameH / height.coerceAtLeast(1f)).toInt().coerceIn(0, gameH - 1)
        return px to py
    }
}
