/*
 * Drives MainActivity through Robolectric and checks what it shows and stores. It covers the
 * status card, the language switch, the Home, Controls, Audio / GPU and System tabs, the self-test
 * and the Play button. Views are found by exact text, so expected strings are Spanish unless a
 * test switches to English. launch builds a fresh activity each time. Calling pause then resume
 * makes the launcher recompute its status after a test changes files, engine state or storage
 * permission.
 */
package com.prilador.android

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.widget.EditText
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 1–8: the launcher, MainActivity, on the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Before fun setUp() = host()

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.seekBars() = window.decorView.all().filterIsInstance<SeekBar>()

    /**
     * Sends one DPAD key straight to the bar, which moves it one step and runs its change listener
     * as a user's key press would.
     */
    private fun SeekBar.step(keyCode: Int) = onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /**
     * Polls up to 500 rounds of idling plus 10 ms sleeps, about 5 s, for a dialog other than
     * previous. The sleeps leave time for work off the main looper to post its dialog.
     */
    private fun awaitDialog(previous: AlertDialog? = null): AlertDialog {
        repeat(500) {
            idle()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== previous }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no dialog")
    }

    @Test fun startShowsMissingFilesAndVersion() {
        val texts = launch().get().texts()
        // With no data folder all 8 essential files are missing, and the first three names are
        // listed.
        assertTrue("Faltan 8 archivos esenciales" in texts)
        assertTrue("Revisar archivos  →" in texts)
        assertTrue("hitman2.exe\nRenderOpenGL.dll\nHitman2.ini" in texts)
        assertTrue("ARM64 · OpenGL ES 3 · 1.0" in texts)
    }

    @Test fun statusFollowsFilesRunningStopAndPermission() {
        val launcher = launch()
        val activity = launcher.get()
        // Each state is set alone before pause and resume rebuild the status: files present,
        // engine running, a stop message, then denied storage.
        gameData(); launcher.pause().resume()
        assertTrue("●  Listo para jugar" in activity.texts())
        assertTrue(activity.view("Jugar  →").isEnabled)

        ShadowNativeBridge.running = true; launcher.pause().resume()
        assertTrue("●  Misión en curso" in activity.texts())
        assertTrue("Continuar misión  →" in activity.texts())

        // A stop message with the engine not running disables Play.
        ShadowNativeBridge.running = false; ShadowNativeBridge.stopMessage = "crash"; launcher.pause().resume()
        assertTrue("El motor se ha detenido" in activity.texts())
        assertFalse(activity.view("Jugar  →").isEnabled)

        // denyStorage errors the manage-external-storage app-op, which turns the status into the
        // missing-permission card.
        ShadowNativeBridge.stopMessage = null; denyStorage(); launcher.pause().resume()
        assertTrue("Falta permiso de archivos" in activity.texts())
        assertTrue("Autoriza el acceso a tu copia del juego." in activity.texts())
    }

    @Test fun languageButtonsStoreTheChoiceAndRebuildEveryText() {
        val activity = launch().get()
        // Choosing English stores en and relabels the shown texts, including those of a tab opened
        // afterwards.
        activity.view("English").performClick()
        assertEquals("en", prefs().getString("language", null))
        assertTrue(listOf("Home", "8 essential files missing", "Check files  →", "Ready for the mission").all { it in activity.texts() })
        assertTrue(activity.texts().any { it.startsWith("In-game support: implemented (not tested with a real controller).\n") })
        activity.view("Audio / GPU").performClick()
        assertTrue("Internal resolution" in activity.texts())
        activity.view("Home").performClick()
        activity.view("Español").performClick()
        assertEquals("es", prefs().getString("language", null))
        assertTrue("Inicio" in activity.texts())
    }

    @Test fun homeTabStoresSkipIntroAndOpensTheControlsTab() {
        val activity = launch().get()
        assertTrue("Mandos" in activity.texts())
        activity.view("Omitir logos e introducción").performClick()
        assertFalse(prefs().getBoolean("skip_intro", true))
        activity.view("Personalizar controles  →").performClick()
        assertTrue("A tu manera" in activity.texts())
    }

    @Test fun controlsTabStoresTouchSettings() {
        val activity = launch().get()
        activity.view("Controles").performClick()
        // Destructuring takes the first three seek bars in layout order as camera, size and
        // opacity. Each stored value is (offset + progress) / 100 with offsets 50, 60 and 20. The
        // label prints the camera value with one decimal in the root locale.
        val (camera, size, opacity) = activity.seekBars().onEach { it.step(KeyEvent.KEYCODE_DPAD_RIGHT) }
        val touch = prefs("touch_hud")
        assertEquals((50 + camera.progress) / 100f, touch.getFloat("camera_sensitivity", 0f))
        assertEquals((60 + size.progress) / 100f, touch.getFloat("scale", 0f))
        assertEquals((20 + opacity.progress) / 100f, touch.getFloat("opacity", 0f))
        assertTrue("Sensibilidad de cámara   ${"%.1f".format(java.util.Locale.ROOT, (50 + camera.progress) / 100f)}×" in activity.texts())
        // Both switches flip from their defaults: joystick run goes from on to off and haptics
        // from off to on.
        activity.view("Correr al estirar el joystick").performClick()
        activity.view("Respuesta háptica al pulsar").performClick()
        assertFalse(touch.getBoolean("joystick_run", true))
        assertTrue(touch.getBoolean("haptics", false))
    }

    @Test fun audioTabChoosesProfileAndResolutionAndStoresSound() {
        val activity = launch().get()
        activity.view("Audio / GPU").performClick()
        assertTrue("Información del GPU disponible después de iniciar el juego." in activity.texts())
        assertTrue("Dispositivo gráfico" in activity.texts())
        activity.view("Perfil gráfico").performClick()
        // Item 2 of the profile list stores graphics_profile 2 and updates the shown profile line.
        shadowOf(awaitDialog()).clickOnItem(2)
        assertEquals(2, prefs().getInt("graphics_profile", 0))
        assertTrue("Unisoc · compatibilidad de 16 bits" in activity.texts())
        // The current dialog is remembered so awaitDialog waits for the resolution list instead of
        // returning the profile list again.
        val previous = ShadowAlertDialog.getLatestAlertDialog()
        activity.view("Resolución interna").performClick()
        shadowOf(awaitDialog(previous)).clickOnItem(3)
        assertEquals("1280x720", prefs().getString("resolution", null))
        assertTrue("1280 × 720" in activity.texts())
        // On this tab the first three seek bars are the volumes, and one left step lowers each
        // below 100 and stores it under its key.
        val (speech, music, effects) = activity.seekBars().onEach { it.step(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(listOf(speech.progress, music.progress, effects.progress),
            listOf("speech_volume", "music_volume", "effects_volume").map { prefs().getInt(it, 100) })
        assertTrue(speech.progress < 100)
        // All three toggles start on, so one click each stores false.
        listOf("Subtítulos", "Efectos de clima", "Mantener pantalla encendida").forEach { activity.view(it).performClick() }
        assertEquals(listOf(false, false, false), listOf("subtitles", "weather", "keep_awake").map { prefs().getBoolean(it, true) })
    }

    @Test fun systemTabStoresOnlyAnExistingAbsoluteDataFolder() {
        val activity = launch().get()
        activity.view("Sistema").performClick()
        activity.view("Cambiar carpeta").performClick()
        val dialog = awaitDialog()
        val input = dialog.window!!.decorView.all().filterIsInstance<EditText>().single()
        // A relative path and a missing absolute path both set the error and keep the dialog open;
        // an existing folder is stored as data_path and closes it.
        for (wrong in listOf("relative/folder", app.cacheDir.absolutePath + "/missing")) {
            input.setText(wrong); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals("Introduce una carpeta existente con permiso de lectura.", input.error?.toString())
            assertTrue(dialog.isShowing)
        }
        val folder = app.cacheDir.absolutePath
        input.setText(folder); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(folder, prefs().getString("data_path", null))
        assertTrue(folder in activity.texts())
        // Verifying the new folder lists what is missing there, and the device line shows the text
        // the shadow engine reports.
        activity.view("Verificar archivos").performClick()
        assertTrue(activity.texts().any { it.startsWith("Faltan:\nhitman2.exe\n") })
        assertTrue("Stand-in engine (no native libraries, nothing rendered)" in activity.texts())
        activity.view("Permiso de acceso a archivos").performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun selfTestRunsFromTheButtonAndTheIntentExtra() {
        val activity = launch().get()
        activity.view("Sistema").performClick()
        // While the self-test runs, the Check files button is disabled, and it comes back once the
        // result dialog is shown.
        activity.view("Autoprueba del runtime").performClick()
        assertFalse(activity.view("Revisar archivos  →").isEnabled)
        val first = awaitDialog()
        assertTrue(shadowOf(first).message.startsWith("Stand-in engine: no native runtime to test."))
        assertTrue(activity.view("Revisar archivos  →").isEnabled)
        // The selftest extra runs the same test on launch, with no click.
        launch(Intent(app, MainActivity::class.java).putExtra("selftest", true))
        assertEquals("Resultado de autoprueba", shadowOf(awaitDialog(first)).title)
    }

    @Test fun playAsksForFilesThenStartsTheGameThenAsksForPermission() {
        val launcher = launch()
        val activity = launcher.get()
        // Without game files the main button opens the installation tab and starts no activity.
        activity.view("Revisar archivos  →").performClick()
        assertTrue("Tu instalación" in activity.texts())
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        gameData(); launcher.pause().resume()
        // With files present it starts GameActivity. After denyStorage it turns into the Permitir
        // acceso button, which opens the all-files access settings.
        activity.view("Jugar  →").performClick()
        assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        denyStorage(); launcher.pause().resume()
        activity.view("Permitir acceso  →").performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }
}
