/*
 * Tests the launcher's pure rules against shared preferences and files. It covers how a stored
 * resolution string becomes a size, which game files are missing and which profile keys are
 * overridden. It also covers how an ini is rewritten and how Spanish interface text becomes
 * English. Each check writes preferences through PortOptions.prefs and reads the result back with
 * a direct call.
 */
package com.prilador.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the launcher's jobs rest on: PortOptions, GameProfile.render and EnglishUi.translate. */
@RunWith(RobolectricTestRunner::class)
class LauncherRulesTest {
    @Before fun setUp() = host()

    /**
     * Stores the value, then reads it back through getResolution on the same instance.
     */
    private fun resolution(stored: String) =
        PortOptions(app).apply { prefs.edit().putString("resolution", stored).commit() }.getResolution()

    @Test @Config(qualifiers = "w800dp-h400dp")
    fun screenPresetsFollowTheScreenAndClampTheirHeight() {
        // At 800×400 px a screen preset is a height clamped between 360 and 1440 with a 2:1 width.
        // The default gives 1440x720, 100 is raised to 360, 2000 is lowered to 1440, and a
        // non-number falls back to 720.
        assertEquals("1440x720", PortOptions(app).getResolution())
        assertEquals("720x360", resolution("screen100"))
        assertEquals("2880x1440", resolution("screen2000"))
        assertEquals("1440x720", resolution("screenabc"))
    }

    @Test fun explicitSizesMustBeDigitsXDigits() {
        assertEquals("1280x720", resolution("1280x720"))
        // A trailing letter breaks the digits x digits form, so 800x450 is used instead.
        assertEquals("800x450", resolution("1280x720p"))
        assertEquals(1600 to 900, PortOptions(app).apply { prefs.edit().putString("resolution", "1600x900").commit() }.getResolutionSize())
    }

    @Test fun missingFilesCountsAbsentFilesAndFolders() {
        val dir = gameData()
        assertEquals(emptyList<String>(), PortOptions(app).missingFiles())
        // A folder where a file belongs still counts as missing, and the list keeps the checked
        // order.
        File(dir, "keyboard.cfg").apply { delete(); mkdir() }
        File(dir, "Scenes/MainMenu.WAV").delete()
        assertEquals(listOf("keyboard.cfg", "Scenes/MainMenu.WAV"), PortOptions(app).missingFiles())
    }

    @Test fun profileOverridesPickTheSceneAndClampVolumes() {
        val options = PortOptions(app)
        // With skip_intro unset the scene is MainMenu.gms whatever the ini names. Once skip_intro
        // is off the ini scene stays, and an explicit first argument wins over both.
        assertEquals("MainMenu.gms", options.profileOverrides(null, "Logos.gms")["DefaultScene"])
        // 150 clamps to 100 and -5 to 0, and the false subtitles flag is written as 0.
        options.prefs.edit().putBoolean("skip_intro", false).putInt("music_volume", 150).putInt("speech_volume", -5)
            .putBoolean("subtitles", false).putString("resolution", "1280x720").commit()
        val overrides = options.profileOverrides(null, "Logos.gms")
        assertEquals("Logos.gms", overrides["DefaultScene"])
        assertEquals(listOf("100", "0", "0", "1280x720"),
            listOf("MusicVolume", "SpeechVolume", "Subtitles", "Resolution").map { overrides[it] })
        assertEquals("M3.gms", options.profileOverrides("M3.gms", "Logos.gms")["DefaultScene"])
    }

    @Test fun renderReplacesFirstMatchDropsDuplicatesAndEmptiesAndAppendsTheRest() {
        val lines = listOf("[Game]", "defaultscene = Old.gms", "Resolution 640x480", "RESOLUTION=1x1", "Window 0", "Keep me")
        // Keys match case-insensitively with either separator. The first match is replaced, the
        // later RESOLUTION=1x1 is dropped, and an empty value removes Window. Subtitles is
        // appended, but empty Weather is not. DefaultScene keeps =, the others a space, and each
        // line ends in CRLF.
        val overrides = linkedMapOf("DefaultScene" to "MainMenu.gms", "Resolution" to "800x450", "Window" to "",
            "Subtitles" to "1", "Weather" to "")
        assertEquals("[Game]\r\nDefaultScene=MainMenu.gms\r\nResolution 800x450\r\nKeep me\r\nSubtitles 1\r\n",
            GameProfile.render(lines, overrides))
    }

    @Test fun translateTriesExactCountPrefixThenLines() {
        // The order is exact text, then a counted phrase, then a prefix whose tail is kept. After
        // that comes a phrase with a captured name and a multi-line exact match. Last comes a
        // line-by-line pass that leaves unknown lines in Spanish.
        assertEquals("Play  →", EnglishUi.translate("Jugar  →"))
        assertEquals("3 essential files missing", EnglishUi.translate("Faltan 3 archivos esenciales"))
        assertEquals("Missing:\nhitman2.exe\nkeyboard.cfg", EnglishUi.translate("Faltan:\nhitman2.exe\nkeyboard.cfg"))
        assertEquals("Android detects: Pad. Its buttons and sticks are not mapped to the game yet.",
            EnglishUi.translate("Android detecta: Pad. Aún no se traducen sus botones ni sticks al juego."))
        assertEquals("Your next mission,\none tap away.", EnglishUi.translate("Tu próxima misión,\na un toque."))
        assertEquals("Sin regla\nControls", EnglishUi.translate("Sin regla\nControles"))
    }
}
