/*
 * Drives GameActivity through Robolectric against ShadowNativeBridge. Each test opens the activity
 * and fakes the surface callback that starts the engine. It then moves ShadowNativeBridge.context
 * to 1, 2 or 3, which the tests treat as intro, menu and mission. Finally it feeds touches, keys
 * and joystick events and compares the strings recorded in input. game() bundles that order and
 * runs 200 ms of looper time so the new context is picked up before input is cleared. Touch
 * coordinates are screen pixels, and game coordinates are twice them.
 */
package com.prilador.android

import android.app.AlertDialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Jobs 9–12: GameActivity, the touch HUD, the gamepad, pause and resume, on the engine stand-in.
 * At 640×360 dp and density 1 the game area (screen720: 1280×720) fills the screen, two game pixels a screen pixel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class GameTest {
    private val input get() = ShadowNativeBridge.input

    @Before fun setUp() = host()

    private fun open(intent: Intent = Intent(app, GameActivity::class.java)) =
        Robolectric.buildActivity(GameActivity::class.java, intent).setup()

    /** What the system does once the surface exists: calls the callback that GameActivity registered. */
    private fun GameActivity.surfaceCreated(surface: Surface = Surface(SurfaceTexture(0))) {
        // single() fails the test if the layout holds no SurfaceView or more than one.
        val view = window.decorView.all().filterIsInstance<SurfaceView>().single()
        // The fake holder hands the chosen surface to the registered callback, so a second call
        // with a new Surface imitates the system recreating it.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
        shadowOf(view).fakeSurfaceHolder.callbacks.single().surfaceCreated(holder)
    }

    private fun GameActivity.overlay() = window.decorView.all().filterIsInstance<TextView>().single()

    private fun GameActivity.hud() = window.decorView.all().filterIsInstance<TouchHudView>().single()

    /** A started game whose engine has reached [context]. */
    private fun game(context: Int): ActivityController<GameActivity> {
        gameData()
        return open().also {
            it.get().surfaceCreated()
            // The context is set only after the surface has started the engine, and input is
            // cleared so each test sees only its own events.
            ShadowNativeBridge.context = context; idle(200); input.clear()
        }
    }

    private fun TouchHudView.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time share one uptime and the event carries one pointer, so these
        // helpers exercise single-finger input only.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun TouchHudView.tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

    /**
     * Repeat count 0 and a gamepad source, so GamepadInput does not swallow the event as an
     * auto-repeat.
     */
    private fun pad(code: Int, down: Boolean) = KeyEvent(0, 0, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
        code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test fun startWritesTheProfileAndStartsTheEngineThenOnlyHandsOverANewSurface() {
        val data = gameData()
        prefs().edit().putInt("graphics_profile", 1).commit()
        val activity = open(Intent(app, GameActivity::class.java).putExtra("scene", "M5.gms")).get()
        activity.surfaceCreated()
        val user = File(app.filesDir, "user")
        // The scene comes from the extra, and Resolution changes from the data folder's 800x450 to
        // 1280x720 at this screen size. MyLine 1 survives. The remaining keys are appended, each
        // line ending in CRLF and written in ISO-8859-1.
        assertEquals("DefaultScene=M5.gms\r\nResolution 1280x720\r\nMyLine 1\r\nDrawDll RenderOpenGL.dll\r\nWindow 1\r\n" +
            "SpeechVolume 100\r\nMusicVolume 100\r\nSoundEffectsVolume 100\r\nSubtitles 1\r\nWeatherEffects 1\r\n",
            File(user, "Hitman2.ini").readText(Charsets.ISO_8859_1))
        assertTrue(ShadowNativeBridge.running)
        assertEquals(listOf(data.absolutePath, user.absolutePath, "1"),
            listOf(ShadowNativeBridge.gameDir, ShadowNativeBridge.userDir, ShadowNativeBridge.graphicsProfile.toString()))
        // A second surface only reaches the bridge; the engine keeps running and the overlay stays
        // hidden.
        val next = Surface(SurfaceTexture(1))
        activity.surfaceCreated(next)
        assertSame(next, ShadowNativeBridge.surface)
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    @Test fun profileKeepsThePlayersOwnProfileAndTheIniSceneAndTakesTheResolutionExtra() {
        gameData("defaultscene=Intro.gms\r\n")
        val user = File(app.filesDir, "user").apply { mkdirs() }
        // The player's own profile is kept in its line order. Its Resolution is replaced by the
        // res extra, and the data ini's lower-case defaultscene is added because skip_intro is
        // off.
        File(user, "Hitman2.ini").writeText("Resolution 640x480\r\nPlayerLine yes\r\n", Charsets.ISO_8859_1)
        prefs().edit().putBoolean("skip_intro", false).commit()
        open(Intent(app, GameActivity::class.java).putExtra("res", "1600x900")).get().surfaceCreated()
        val ini = File(user, "Hitman2.ini").readText(Charsets.ISO_8859_1)
        assertTrue(ini.startsWith("Resolution 1600x900\r\nPlayerLine yes\r\nDefaultScene=Intro.gms\r\n"))
        assertEquals(1600, ShadowNativeBridge.gameWidth)
        // An extra with a trailing letter is not digits x digits, so the stored resolution stays
        // 1600x900.
        open(Intent(app, GameActivity::class.java).putExtra("res", "1600x900p"))
        assertEquals("1600x900", prefs().getString("resolution", null))
    }

    @Test fun eachStartFailureShowsItsMessage() {
        val activity = open().get()
        activity.surfaceCreated()
        // Before gameData runs no data folder exists, so the first start fails on the data check.
        assertTrue(activity.overlay().text.contains("No se encuentran los datos en "))
        assertEquals(View.VISIBLE, activity.overlay().visibility)
        val data = gameData()
        // Each cause also undoes the one before: the stop message is cleared, the data folder is
        // rebuilt, then the profile goes back to 0, leaving one failure active per start.
        val failures = listOf<Pair<() -> Any, String>>(
            { ShadowNativeBridge.stopMessage = "Fallo del motor" } to "Fallo del motor",
            { ShadowNativeBridge.stopMessage = null; File(data, "Hitman2.ini").delete() } to "No se pudo leer o escribir el perfil: ",
            { gameData(); prefs().edit().putInt("graphics_profile", 9).commit() } to "No se pudo aplicar el perfil gráfico.",
            { prefs().edit().putInt("graphics_profile", 0).commit(); ShadowNativeBridge.refuseStart = true } to "No se pudo iniciar el hilo del juego.")
        for ((cause, message) in failures) {
            cause(); activity.surfaceCreated()
            assertTrue(message, activity.overlay().text.contains(message))
        }
        // None of the failed starts leaves the engine running.
        assertFalse(ShadowNativeBridge.running)
    }

    @Test fun introSkipAreaSendsEscapeAndClick() {
        val hud = game(1).get().hud()
        // A tap outside the skip area sends nothing. At 600,330 (game 1200,660) the press sends
        // key 1 and the left button together, and the lift releases both in the same order.
        hud.tap(100f, 100f)
        assertEquals(emptyList<String>(), input)
        hud.touch(MotionEvent.ACTION_DOWN, 600f, 330f)
        assertEquals(listOf("key 1 down", "mouse 0 down"), input)
        hud.touch(MotionEvent.ACTION_UP, 600f, 330f)
        assertEquals(listOf("key 1 up", "mouse 0 up"), input.drop(2))
    }

    @Test fun menuTouchSeeksTheCursorAndClicksWhereTheFingerLifts() {
        val hud = game(2).get().hud()
        hud.touch(MotionEvent.ACTION_DOWN, 100f, 80f)
        // While the finger is down no click is sent even after 3 s. The lift at 160,120 brings the
        // cursor to within 5 pixels of game 320,240 and clicks there.
        idle(3000)
        assertFalse(input.any { it.startsWith("mouse") })
        hud.touch(MotionEvent.ACTION_UP, 160f, 120f)
        idle(3000)
        assertTrue(Math.abs(ShadowNativeBridge.cursorX - 320) <= 5 && Math.abs(ShadowNativeBridge.cursorY - 240) <= 5)
        assertEquals(listOf("mouse 0 down", "mouse 0 up"), input.takeLast(2))

        input.clear()
        // The first menu button sends key 200 and the second sends key 28 with key 18. All presses
        // come before all releases because each release waits for the looper.
        hud.tap(389f, 152f); hud.tap(548f, 260f); idle(100)
        assertEquals(listOf("key 200 down", "key 28 down", "key 18 down", "key 200 up", "key 28 up", "key 18 up"), input)

        input.clear()
        // A mouse hover moves the cursor to twice its screen position without clicking.
        val hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 480f, 40f, 0).apply { source = InputDevice.SOURCE_MOUSE }
        hud.dispatchGenericMotionEvent(hover); idle(3000)
        assertTrue(Math.abs(ShadowNativeBridge.cursorX - 960) <= 5 && Math.abs(ShadowNativeBridge.cursorY - 80) <= 5)
        assertFalse(input.any { it.startsWith("mouse") })

        // The top-left corner opens the touch controls dialog.
        hud.tap(40f, 40f)
        assertEquals("Controles táctiles", shadowOf(latestDialog()).title)
    }

    @Test fun missionJoystickWalksAndRunsAndDragTurnsTheCamera() {
        val hud = game(3).get().hud()
        // Pressing the joystick at 135,241 holds key 17 and key 32. Dragging up to 102,180
        // stretches it far enough to add key 42 and drop key 32. The lift releases key 42 before
        // key 17.
        hud.touch(MotionEvent.ACTION_DOWN, 135f, 241f)
        assertEquals(listOf("key 17 down", "key 32 down"), input)
        input.clear()
        hud.touch(MotionEvent.ACTION_MOVE, 102f, 180f)
        assertEquals(listOf("key 42 down", "key 32 up"), input)
        hud.touch(MotionEvent.ACTION_UP, 102f, 180f)
        assertEquals(listOf("key 42 up", "key 17 up"), input.drop(2))

        input.clear()
        // Away from the controls a drag turns the camera: 10 and -5 screen pixels become move 96
        // -48, a factor of 9.6 on both axes, with nothing sent on the press or the lift.
        hud.touch(MotionEvent.ACTION_DOWN, 250f, 120f)
        hud.touch(MotionEvent.ACTION_MOVE, 260f, 115f)
        hud.touch(MotionEvent.ACTION_UP, 260f, 115f)
        assertEquals(listOf("move 96 -48"), input)
    }

    @Test fun missionButtonsHoldTapAndStayPressedAtLeastSixtyMilliseconds() {
        val hud = game(3).get().hud()
        // A quick tap on fire at 576,266 presses the left button at once but releases it only
        // after 60 ms.
        hud.tap(576f, 266f)
        assertEquals(listOf("mouse 0 down"), input)
        idle(60)
        assertEquals(listOf("mouse 0 down", "mouse 0 up"), input)
        input.clear()
        // Two buttons tapped in a row send key 29 and key 1, and both are released together once
        // 60 ms pass.
        hud.tap(422f, 313f); hud.tap(611f, 36f); idle(60)
        assertEquals(listOf("key 29 down", "key 1 down", "key 29 up", "key 1 up"), input)
    }

    @Test fun equipoPanelOpensWithTabsAndPagesAndClosesOnATouchOutside() {
        val hud = game(3).get().hud()
        // Key 42 and reset entries are left out so only the cells' own input is compared.
        fun sent() = input.filterNot { it.startsWith("key 42") || it == "reset" }
        // The top-centre tap at 320,44 opens the panel. Cell 146,160 sends key 16 on the first tab
        // and key 8 on the tab picked at 430,316.
        hud.tap(320f, 44f)
        hud.tap(146f, 160f); idle(60)
        assertEquals(listOf("key 16 down", "key 16 up"), sent())
        input.clear()
        hud.tap(320f, 44f); hud.tap(430f, 316f)
        hud.tap(146f, 160f); idle(60)
        assertEquals(listOf("key 8 down", "key 8 up"), sent())
        input.clear()
        // After paging at 470,90, the cell at 494,160 sends key 200 down and a wheel step of 120;
        // its release is still pending because the looper has not run.
        hud.tap(320f, 44f); hud.tap(470f, 90f); hud.tap(494f, 160f)
        assertEquals(listOf("key 200 down", "wheel 120"), sent())
        input.clear()
        // A tap outside closes the panel, and the same cell then sends nothing.
        hud.tap(10f, 10f); hud.tap(494f, 160f)
        assertEquals(emptyList<String>(), sent())
    }

    @Test fun settingsDialogChangesAndStoresEachEntry() {
        val hud = game(3).get().hud()
        val touch = prefs("touch_hud")
        // Each entry reopens the panel and the settings dialog at 200,316 before choosing the item
        // by index.
        fun entry(index: Int) { hud.tap(320f, 44f); hud.tap(200f, 316f); shadowOf(latestDialog()).clickOnItem(index) }
        fun slide(progress: Int) { latestDialog().window!!.decorView.all().filterIsInstance<SeekBar>().single().progress = progress }
        // Stored values match (60 + progress) / 100 for scale, (20 + progress) / 100 for opacity
        // and (50 + progress) / 100 for camera: 0 gives 0.6, 80 gives 1.0 and 750 gives 8.0. Entry
        // 4 turns joystick_run off.
        entry(2); slide(0)
        entry(3); slide(80)
        entry(4)
        entry(7); slide(750)
        assertEquals(listOf(0.6f, 1f, 8f), listOf("scale", "opacity", "camera_sensitivity").map { touch.getFloat(it, 0f) })
        assertFalse(touch.getBoolean("joystick_run", true))
        entry(0)
        val choose = latestDialog()
        // Item 3 of the chooser, confirmed, turns the run button on and places it at x 0.40.
        shadowOf(choose).clickOnItem(3)
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(touch.getBoolean("on_run", false))
        assertEquals(0.40f, touch.getFloat("x_run", 0f))
        // Dragging fire to the screen centre stores 0.5, 0.5 by the time the top-centre tap lands.
        hud.touch(MotionEvent.ACTION_DOWN, 576f, 266f); hud.touch(MotionEvent.ACTION_MOVE, 320f, 180f)
        hud.touch(MotionEvent.ACTION_UP, 320f, 180f); hud.tap(320f, 44f)
        assertEquals(listOf(0.5f, 0.5f), listOf(touch.getFloat("x_fire", 0f), touch.getFloat("y_fire", 0f)))
        // After entry 1, a tap at the centre, where fire now sits, sends no press.
        entry(1); hud.tap(320f, 180f)
        assertTrue(input.none { it == "mouse 0 down" })
        hud.tap(320f, 44f)
        // Entry 6 opens the compact controls dialog. Entry 5 restores the checked values: scale 1,
        // opacity 0.6, sensitivity 3, fire x 0.9, joystick run on and run button off.
        entry(6)
        assertEquals("Controles compactos", shadowOf(latestDialog()).title)
        entry(5)
        assertEquals(listOf(1f, 0.6f, 3f, 0.9f), listOf("scale", "opacity", "camera_sensitivity", "x_fire").map { touch.getFloat(it, 0f) })
        assertTrue(touch.getBoolean("joystick_run", false))
        assertFalse(touch.getBoolean("on_run", true))
    }

    @Test fun contextChangeDropsHeldInput() {
        val hud = game(3).get().hud()
        // Fire held in a mission is released, and a reset is sent, once the context moves to 2.
        hud.touch(MotionEvent.ACTION_DOWN, 576f, 266f); idle(100)
        ShadowNativeBridge.context = 2; idle(200)
        assertEquals(listOf("mouse 0 down", "mouse 0 up"), input.filter { it.startsWith("mouse") })
        assertTrue("reset" in input)
    }

    @Test fun gamepadMapsButtonsSticksAndTriggersByContext() {
        val activity = game(2).get()
        // In context 2, A sends the same key 28 and key 18 as the second menu button.
        activity.dispatchKeyEvent(pad(KeyEvent.KEYCODE_BUTTON_A, true))
        activity.dispatchKeyEvent(pad(KeyEvent.KEYCODE_BUTTON_A, false))
        assertEquals(listOf("key 28 down", "key 18 down", "key 28 up", "key 18 up"), input)
        ShadowNativeBridge.context = 3; idle(200); input.clear()
        activity.dispatchKeyEvent(pad(KeyEvent.KEYCODE_BUTTON_X, true))
        // In a mission X holds the right button, full stick up holds key 17, the right trigger
        // holds the left button, and full Z turns the camera 18 counts in one 16 ms frame. The
        // repeated identical event adds nothing.
        activity.dispatchGenericMotionEvent(padMotion(MotionEvent.AXIS_Y to -1f, MotionEvent.AXIS_RTRIGGER to 1f, MotionEvent.AXIS_Z to 1f))
        activity.dispatchGenericMotionEvent(padMotion(MotionEvent.AXIS_Y to -1f, MotionEvent.AXIS_RTRIGGER to 1f, MotionEvent.AXIS_Z to 1f))
        idle(16)
        assertEquals(listOf("mouse 1 down", "key 17 down", "mouse 0 down", "move 18 0"), input)
    }

    @Test fun pauseReleasesInputAndResumeReloadsSettingsAndShowsAStopMessage() {
        val game = game(3)
        val activity = game.get()
        activity.hud().touch(MotionEvent.ACTION_DOWN, 576f, 266f)
        // Pausing pauses the engine and releases the held fire button.
        game.pause()
        assertTrue(ShadowNativeBridge.paused)
        assertEquals(listOf("mouse 0 down", "mouse 0 up"), input.filter { it.startsWith("mouse") })
        prefs().edit().putBoolean("keep_awake", false).commit()
        prefs("touch_hud").edit().putFloat("x_fire", 0.5f).putFloat("y_fire", 0.5f).commit()
        // Resume rereads keep_awake, clearing the keep-screen-on flag, and rereads the touch
        // layout, so a centre tap now hits fire.
        game.resume()
        assertFalse(ShadowNativeBridge.paused)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        input.clear(); activity.hud().tap(320f, 180f)
        assertEquals("mouse 0 down", input.first())
        // A stop message reported while running reaches the overlay within 500 ms.
        ShadowNativeBridge.stopMessage = "Error del motor"; idle(500)
        assertTrue(activity.overlay().text.contains("Error del motor"))
    }
}

/** A joystick's motion event with the given axis values. */
fun padMotion(vararg axes: Pair<Int, Float>): MotionEvent {
    // Each pair sets one axis on the single pointer, and the joystick source set below is what the
    // gamepad code accepts.
    val coords = MotionEvent.PointerCoords().apply { axes.forEach { (axis, value) -> setAxisValue(axis, value) } }
    val properties = MotionEvent.PointerProperties().apply { id = 0 }
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
        InputDevice.SOURCE_JOYSTICK, 0)
}
