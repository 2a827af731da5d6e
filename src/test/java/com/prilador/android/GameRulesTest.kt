/*
 * Checks the game's pure rules with direct calls and single events, with no activity involved:
 * camera remainder carrying, screen-to-game pointer mapping, touch HUD policy decisions and the
 * gamepad's stick handling. The gamepad cases read ShadowNativeBridge.input, the list of strings
 * the shadow engine records. For that reason setUp marks the engine running in context 3 before
 * any event is fed.
 */
package com.prilador.android

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the game's jobs rest on: CameraMotion, GamePointer, TouchHudPolicy and GamepadInput's dead zone and curve. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val input get() = ShadowNativeBridge.input

    @Before fun setUp() {
        // host resets ShadowNativeBridge, so input starts empty and a context set by one test
        // never leaks into the next.
        host()
        ShadowNativeBridge.running = true
        ShadowNativeBridge.context = 3
    }

    @Test fun cameraMotionCarriesTheRemainderWithItsSign() {
        val motion = CameraMotion()
        assertEquals(0 to 0, motion.consume(0.6f, -0.6f, 1f))
        // The second call reaches 1.2 on each axis, so one whole step goes out per axis with its
        // sign and 0.2 stays behind.
        assertEquals(1 to -1, motion.consume(0.6f, -0.6f, 1f))
        motion.consume(0.6f, 0f, 1f); motion.reset()
        assertEquals(0 to 0, motion.consume(0.6f, 0f, 1f))
        // After reset the 0.6 from the call before is kept again, so 0.6 + 1.1 × 4 = 5.0 gives
        // exactly 5; the third argument scales the delta.
        assertEquals(5 to 0, motion.consume(1.1f, 0f, 4f))
    }

    @Test fun gamePointerMapsTheLetterboxedAreaAndClampsToTheGame() {
        // (1200 − 240) / 1920 × 800 = 400 and 500 / 1080 × 450 ≈ 208.3, truncated to 208, so
        // without the last two arguments the game measures 800×450.
        assertEquals(400 to 208, GamePointer.point(1200f, 500f, 240f, 0f, 1920f, 1080f))
        assertEquals(0 to 0, GamePointer.point(100f, -10f, 240f, 0f, 1920f, 1080f))
        // Points beyond the area clamp to the last pixel, 1279 and 719 for a 1280×720 game; the
        // zero-sized area that follows also lands on the last pixel of 800×450.
        assertEquals(1279 to 719, GamePointer.point(2300f, 2000f, 240f, 0f, 1920f, 1080f, 1280, 720))
        assertEquals(799 to 449, GamePointer.point(5f, 5f, 0f, 0f, 0f, 0f))
    }

    @Test fun policyGroupsMigratesRunsWithHysteresisAndPages() {
        assertEquals(listOf(0, 2, 1), listOf("pistol", "zoom_out", "unknown").map(TouchHudPolicy::group))
        assertTrue(TouchHudPolicy.migrateDefault(TouchHudPolicy.legacy, false))
        assertFalse(TouchHudPolicy.migrateDefault(TouchHudPolicy.legacy, true))
        assertFalse(TouchHudPolicy.migrateDefault(TouchHudPolicy.compact, false))
        // Starting to run needs a second argument past -1.0, and -1.2 is enough. Once the third
        // argument is true, -1.0 keeps the run going and a large first argument stops it. A false
        // fourth argument never runs.
        assertTrue(TouchHudPolicy.running(0f, -1.2f, false, true))
        assertFalse(TouchHudPolicy.running(0f, -1.0f, false, true))
        assertTrue(TouchHudPolicy.running(0f, -1.0f, true, true))
        assertFalse(TouchHudPolicy.running(1.5f, -0.2f, true, true))
        assertFalse(TouchHudPolicy.running(0f, -1.5f, false, false))
        // A 420×200 area gives a 4 by 2 grid, 8 cells a page, so 13 items need 2 pages and 0 items
        // still get 1; a 50×500 area gives 1 by 3, so 5 items need 2.
        assertEquals(TouchHudPolicy.Grid(4, 2, 2), TouchHudPolicy.grid(420f, 200f, 13))
        assertEquals(TouchHudPolicy.Grid(4, 2, 1), TouchHudPolicy.grid(420f, 200f, 0))
        assertEquals(TouchHudPolicy.Grid(1, 3, 2), TouchHudPolicy.grid(50f, 500f, 5))
    }

    @Test fun gamepadSticksHaveADeadZoneAndTheHatSteersOnlyMenus() {
        val pad = GamepadInput()
        // Stick Y at -0.3 presses key 17 and -0.2 releases it, so the dead zone edge lies between
        // them. The hat is ignored in context 3 and sends key 205 once the context is 2.
        pad.onMotion(padMotion(MotionEvent.AXIS_Y to -0.3f, MotionEvent.AXIS_HAT_X to 1f))
        pad.onMotion(padMotion(MotionEvent.AXIS_Y to -0.2f))
        ShadowNativeBridge.context = 2
        pad.onMotion(padMotion(MotionEvent.AXIS_HAT_X to 1f))
        assertEquals(listOf("key 17 down", "key 17 up", "key 205 down"), input)
    }

    @Test fun gamepadCameraCurveWeighsDeflectionAndStopsInTheDeadZone() {
        val pad = GamepadInput()
        // Full RY gives 18 counts per 16 ms frame, while RX at 0.64 gives 5, well below its linear
        // share of about 11.5. Setting cameraSensitivity to 2 brings the counts to 11 and 36. Then
        // 0.2 on both axes sends nothing over 100 ms.
        pad.onMotion(padMotion(MotionEvent.AXIS_RX to 0.64f, MotionEvent.AXIS_RY to -1f))
        idle(16)
        pad.cameraSensitivity = 2f
        idle(16)
        pad.onMotion(padMotion(MotionEvent.AXIS_RX to 0.2f, MotionEvent.AXIS_RY to 0.2f))
        idle(100)
        assertEquals(listOf("move 5 -18", "move 11 -36"), input)
    }

    @Test fun gamepadSwallowsRepeatsAndIgnoresOtherDevices() {
        val pad = GamepadInput()
        // A repeat count of 1 marks an auto-repeat, which onKey reports as handled but sends
        // nothing for; events without a gamepad or joystick source are left unhandled.
        val repeat = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)
        assertTrue(pad.onKey(repeat))
        assertFalse(pad.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        assertFalse(pad.onMotion(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 1f, 0)))
        assertEquals(emptyList<String>(), input)
    }
}
