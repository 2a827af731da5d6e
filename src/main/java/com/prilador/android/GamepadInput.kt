/*
 * Maps gamepad buttons, sticks, hat and triggers to NativeBridge key, mouse-button and
 * mouse-motion calls, choosing the layout from the game context. onKey handles buttons directly.
 * onMotion stores every axis and calls apply, which sends a key or button only when its state
 * differs from the last one sent. In context 3, a deflected right stick starts a main-looper
 * runnable that sends mouse deltas every 16 ms. releaseAll cancels that runnable and clears all
 * stored state.
 */
package com.prilador.android

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

/**
 * Translate gamepad buttons to DirectInput keyboard codes and mouse buttons;
 * the right stick is injected as relative mouse motion while in game.
 */
class GamepadInput {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Key codes currently held: onKey adds them on ACTION_DOWN and removes them on ACTION_UP, and
     * releaseAll clears the set.
     */
    private val held = HashSet<Int>()
    /**
     * Latest axis readings, overwritten by every onMotion call and read by apply and the camera
     * ticker; releaseAll sets them to zero.
     */
    private var lx = 0f
    private var ly = 0f
    private var rx = 0f
    private var ry = 0f
    private var lt = 0f
    private var rt = 0f
    private var hatX = 0f
    private var hatY = 0f
    /**
     * True while a tick is posted, so apply never queues a second ticker; tick clears it when it
     * stops.
     */
    private var ticking = false
    /**
     * Last left-button state sent from the right trigger, and below it the last LSHIFT state sent
     * from the left trigger.
     */
    private var firing = false
    private var running = false
    /**
     * Last state sent for up, left, down and right, in that order; the arrow set and the WASD set
     * share it.
     */
    private val moveHeld = BooleanArray(4)

    /** User multiplier for the right-stick camera speed. */
    var cameraSensitivity = 1.0f
    // Mouse delta per tick at full deflection, before the user multiplier.
    private val cameraSpeed = 18f
    /**
     * Context 0 when the game library failed to load, so every mapping in onKey and apply falls
     * through and nothing is sent.
     */
    private fun ctx() = if (NativeBridge.gameLoadError == null) NativeBridge.gameContext() else 0

    fun isGamepad(source: Int): Boolean =
        (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

    fun onKey(e: KeyEvent): Boolean {
        if (!isGamepad(e.source)) return false
        val down = e.action == KeyEvent.ACTION_DOWN
        // Buttons stay held until release, so auto-repeats are swallowed.
        if (!down && e.action != KeyEvent.ACTION_UP) return false
        // A repeat returns true even for a button with no mapping, because it returns before the
        // context is checked.
        if (down && e.repeatCount > 0) return true
        val c = ctx()
        val code = e.keyCode
        if (down) held.add(code) else held.remove(code)
        when (c) {
            // Context 1: A or START sends ESC together with a left click.
            1 -> when (code) {
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START -> {
                    key(ESC, down)
                    NativeBridge.inputMouseButton(0, down)
                }
                else -> return false
            }
            // Context 2: arrow-key navigation, A confirms, B/START go back.
            2 -> when (code) {
                KeyEvent.KEYCODE_BUTTON_A -> { key(ENTER, down); key(E, down) }
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START -> key(ESC, down)
                KeyEvent.KEYCODE_DPAD_UP -> key(UP, down)
                KeyEvent.KEYCODE_DPAD_DOWN -> key(DOWN, down)
                KeyEvent.KEYCODE_DPAD_LEFT -> key(LEFT, down)
                KeyEvent.KEYCODE_DPAD_RIGHT -> key(RIGHT, down)
                else -> return false
            }
            // Context 3: in-game controls.
            3 -> when (code) {
                KeyEvent.KEYCODE_BUTTON_A -> key(E, down)
                KeyEvent.KEYCODE_BUTTON_B -> key(LCTRL, down)
                KeyEvent.KEYCODE_BUTTON_X -> NativeBridge.inputMouseButton(1, down)
                KeyEvent.KEYCODE_BUTTON_Y -> key(Q, down)
                KeyEvent.KEYCODE_BUTTON_L1 -> key(SPACE, down)
                KeyEvent.KEYCODE_BUTTON_R1 -> NativeBridge.inputMouseButton(0, down)
                KeyEvent.KEYCODE_DPAD_UP -> key(UP, down)
                KeyEvent.KEYCODE_DPAD_DOWN -> key(DOWN, down)
                KeyEvent.KEYCODE_DPAD_LEFT -> key(NUM1, down)
                KeyEvent.KEYCODE_DPAD_RIGHT -> key(NUM3, down)
                KeyEvent.KEYCODE_BUTTON_THUMBL -> key(CAPS, down)
                KeyEvent.KEYCODE_BUTTON_THUMBR -> key(F1, down)
                KeyEvent.KEYCODE_BUTTON_START -> key(ESC, down)
                KeyEvent.KEYCODE_BUTTON_SELECT -> key(M, down)
                else -> return false
            }
            else -> return false
        }
        return true
    }

    fun onMotion(e: MotionEvent): Boolean {
        // Only ACTION_MOVE events from a gamepad or joystick are read, and every axis is stored
        // even when the current context uses none of them.
        if (!isGamepad(e.source) || e.action != MotionEvent.ACTION_MOVE) return false
        lx = e.getAxisValue(MotionEvent.AXIS_X)
        ly = e.getAxisValue(MotionEvent.AXIS_Y)
        // Right stick on Z/RZ, falling back to RX/RY when both read zero.
        rx = e.getAxisValue(MotionEvent.AXIS_Z)
        ry = e.getAxisValue(MotionEvent.AXIS_RZ)
        if (rx == 0f && ry == 0f) {
            rx = e.getAxisValue(MotionEvent.AXIS_RX)
            ry = e.getAxisValue(MotionEvent.AXIS_RY)
        }
        // Triggers report on LTRIGGER/RTRIGGER or BRAKE/GAS; take the stronger one.
        lt = max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            e.getAxisValue(MotionEvent.AXIS_BRAKE))
        rt = max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            e.getAxisValue(MotionEvent.AXIS_GAS))
        hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X)
        hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y)
        apply()
        return true
    }

    private fun apply() {
        val c = ctx()
        // The hat works as a d-pad only in context 2, past 0.5; the left stick uses DEAD, so for
        // example ly = -0.3 counts as up.
        val leftUp = ly < -DEAD || (c == 2 && hatY < -0.5f)
        val leftLeft = lx < -DEAD || (c == 2 && hatX < -0.5f)
        val leftDown = ly > DEAD || (c == 2 && hatY > 0.5f)
        val leftRight = lx > DEAD || (c == 2 && hatX > 0.5f)
        val moveStates = booleanArrayOf(leftUp, leftLeft, leftDown, leftRight)
        val moveCodes = if (c == 2) intArrayOf(UP, LEFT, DOWN, RIGHT)
        else intArrayOf(W, A, S, D)
        if (c == 2 || c == 3) {
            // A key is sent only on a change, so holding the stick steady sends one press and,
            // later, one release.
            for (i in moveStates.indices) if (moveStates[i] != moveHeld[i]) {
                moveHeld[i] = moveStates[i]
                key(moveCodes[i], moveStates[i])
            }
        }
        if (c == 3) {
            // Past half travel, the right trigger holds the left mouse button and the left trigger
            // holds LSHIFT.
            val trigger = rt > 0.5f
            if (trigger != firing) {
                firing = trigger
                NativeBridge.inputMouseButton(0, trigger)
            }
            val shift = lt > 0.5f
            if (shift != running) { running = shift; key(LSHIFT, shift) } // LSHIFT run
        }
        // Right stick outside the dead zone starts the camera ticker in game.
        if (c == 3 &&
                (abs(rx) > DEAD || abs(ry) > DEAD) && !ticking) {
            ticking = true
            ui.postDelayed(tick, 16)
        }
    }

    /**
     * Each step moves the mouse by curve(axis) * cameraSpeed * cameraSensitivity, truncated toward
     * zero. For example, rx = 0.64 gives (0.64 - 0.28) / 0.72 = 0.5; weighted by 0.64 that is
     * 0.32, and 0.32 * 18 = 5.76, so dx = 5 at sensitivity 1. Full deflection gives 18.
     */
    private val tick = object : Runnable {
        override fun run() {
            // The loop ends and ticking is cleared once the context leaves 3 or both right-stick
            // axes are inside DEAD; the next qualifying onMotion restarts it.
            if (ctx() != 3 || (abs(rx) <= DEAD && abs(ry) <= DEAD)) {
                ticking = false; return
            }
            // Right stick drives relative mouse motion.
            NativeBridge.inputMouseMove((curve(rx) * cameraSpeed * cameraSensitivity).toInt(),
                                        (curve(ry) * cameraSpeed * cameraSensitivity).toInt())
            ui.postDelayed(this, 16)
        }
        // Rescale past the dead band and weight by deflection for finer aim near the centre.
        private fun curve(v: Float) =
            if (abs(v) <= DEAD) 0f else abs(v) * ((v - sign(v) * DEAD) / (1f - DEAD))
    }

    private fun key(dik: Int, on: Boolean) = NativeBridge.inputKey(dik, on)

    /** Drops all held stick, trigger and button state and resets native input. */
    fun releaseAll() {
        // Removing the callback first keeps a pending tick from sending motion after the reset.
        ui.removeCallbacks(tick)
        ticking = false
        for (i in moveHeld.indices) moveHeld[i] = false
        firing = false
        running = false
        held.clear()
        lx = 0f; ly = 0f; rx = 0f; ry = 0f; lt = 0f; rt = 0f; hatX = 0f; hatY = 0f
        NativeBridge.inputReset()
    }

    private companion object {
        /**
         * Key codes passed to inputKey; DEAD is the stick dead zone on the -1..1 axis scale, used
         * by apply, tick and curve.
         */
        const val UP = 200; const val DOWN = 208
        const val LEFT = 203; const val RIGHT = 205
        const val ENTER = 28; const val ESC = 1
        const val SPACE = 57; const val LSHIFT = 42
        const val LCTRL = 0x1D; const val F1 = 0x3B
        const val CAPS = 0x3A; const val M = 0x32
        const val W = 0x11; const val A = 0x1E
        const val S = 0x1F; const val D = 0x20
        const val Q = 0x10; const val E = 0x12
        const val NUM1 = 0x4F; const val NUM3 = 0x51
        const val DEAD = 0.28f
    }
}
