/*
 * Holds the touch HUD rules as plain functions: the button sets, tab grouping, the default-set
 * migration test, the running threshold and page layout.
 */
package com.prilador.android

import kotlin.math.hypot

object TouchHudPolicy {
    val compact = setOf("fire", "action", "crouch", "pause")
    val legacy = compact + setOf("run", "inventory")
    val tabs = listOf("Equipo", "Acciones", "Vista")
    const val DEFAULT_CAMERA_SENSITIVITY = 3f

    /**
     * Returns 0, 1 or 2, the index range of tabs; any unknown name goes to 1.
     */
    fun group(name: String) = when (name) {
        "inventory", "binoculars", "pistol", "smg", "melee", "rifle",
        "quick_inventory", "night_vision", "lockpick" -> 0
        "camera", "zoom_in", "map", "briefing", "zoom_out" -> 2
        else -> 1
    }

    /** Only the exact legacy default set is migrated, and only when it has
     *  not been moved. */
    fun migrateDefault(pinned: Set<String>, moved: Boolean) =
        pinned == legacy && !moved

    /** Hysteresis keeps running from flickering at the threshold. */
    fun running(dx: Float, dy: Float, wasRunning: Boolean, enabled: Boolean): Boolean {
        // Running needs the stick pushed up past -0.28 and a length of 1.18 to start, but only
        // 0.96 to keep going.
        if (!enabled || dy >= -0.28f) return false
        val magnitude = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        return magnitude >= if (wasRunning) 0.96f else 1.18f
    }

    data class Grid(val columns: Int, val rows: Int, val pages: Int)
    fun grid(widthDp: Float, heightDp: Float, count: Int): Grid {
        val columns = (widthDp / 104f).toInt().coerceIn(1, 4)
        val rows = (heightDp / 72f).toInt().coerceIn(1, 3)
        val capacity = columns * rows
        /**
         * For example, 420x200 dp with 13 buttons gives 4 columns, 2 rows, capacity 8 and 2 pages;
         * a count of 0 still gives one page.
         */
        return Grid(columns, rows, ((count + capacity - 1) / capacity).coerceAtLeast(1))
    }
}
