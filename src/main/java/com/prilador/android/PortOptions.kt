/*
 * Reads the port's settings from SharedPreferences. It turns them into a game folder, a render
 * resolution as WxH, an ordered map of profile values with volumes clamped to 0..100, and the list
 * of required files that are absent. A path that exists but is a directory counts as missing.
 */
package com.prilador.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.DisplayMetrics

import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Android-side port options.
 */
class PortOptions(context: Context) {

    /**
     * UiText reads the language from this same file and key, so both see one language choice.
     */
    val prefs: SharedPreferences =
        context.getSharedPreferences("port_options", Context.MODE_PRIVATE)

    /** Separate preferences file for the touch HUD. */
    val touch: SharedPreferences =
        context.getSharedPreferences("touch_hud", Context.MODE_PRIVATE)

    /**
     * Used only for the screen size in the screenN presets.
     */
    private val metrics = context.resources.displayMetrics

    /** Default data folder on shared external storage. */
    fun getDefaultPath(): String =
        File(Environment.getExternalStorageDirectory(), "h2androidevolved").absolutePath

    /** Spanish is the default. */
    fun getLanguage(): String = prefs.getString("language", "es") ?: "es"

    /**
     * Without a stored data_path, the default folder is used.
     */
    fun getGameDir(): File = File(prefs.getString("data_path", getDefaultPath()) ?: getDefaultPath())

    /** `screenN` presets use height N and the device aspect with an even
     *  width; other values must look like WxH, else 800x450 is used. */
    fun getResolution(): String {
        val stored = prefs.getString("resolution", "screen720") ?: "screen720"
        if (stored.startsWith("screen")) {
            val base = (stored.removePrefix("screen").toIntOrNull() ?: 720).coerceIn(360, 1440)
            // The height is clamped to 360..1440 and scaled by the long-to-short screen ratio, and
            // the width is rounded to an even number. For example, screen720 on a 2400x1080 screen
            // gives 720 * 2400 / 1080 / 2 = 800, so the result is 1600x720; the width never drops
            // below the height.
            val width = Math.round(base.toFloat() * max(metrics.widthPixels, metrics.heightPixels) /
                min(metrics.widthPixels, metrics.heightPixels) / 2f) * 2
            return "${width.coerceIn(base, 3200)}x$base"
        }
        // The whole string must be 3 or 4 digits, x, then 3 or 4 digits, such as 1280x720;
        // anything else, such as 1280x720p, gives 800x450.
        return stored.takeIf { Regex("\\d{3,4}x\\d{3,4}").matches(it) } ?: "800x450"
    }

    fun getResolutionSize(): Pair<Int, Int> {
        val parts = getResolution().split("x")
        // Both getResolution branches yield digits-x-digits, so the split always has two numeric
        // parts.
        return parts[0].toInt() to parts[1].toInt()
    }

    /** `scene` overrides DefaultScene; without it, `skip_intro` picks
     *  MainMenu.gms over `originalScene`. */
    fun profileOverrides(scene: String?, originalScene: String): Map<String, String> = linkedMapOf(
        "DefaultScene" to (scene ?: if (prefs.getBoolean("skip_intro", true)) "MainMenu.gms" else originalScene),
        "DrawDll" to "RenderOpenGL.dll",
        "Window" to "1",
        "Resolution" to getResolution(),
        "SpeechVolume" to prefs.getInt("speech_volume", 100).coerceIn(0, 100).toString(),
        "MusicVolume" to prefs.getInt("music_volume", 100).coerceIn(0, 100).toString(),
        "SoundEffectsVolume" to prefs.getInt("effects_volume", 100).coerceIn(0, 100).toString(),
        "Subtitles" to if (prefs.getBoolean("subtitles", true)) "1" else "0",
        "WeatherEffects" to if (prefs.getBoolean("weather", true)) "1" else "0",
    )

    /** Required files that are absent from the game folder. */
    fun missingFiles(): List<String> = listOf(
        "hitman2.exe", "RenderOpenGL.dll", "Hitman2.ini", "keyboard.cfg",
        "streams.wav", "Scenes/MainMenu.ZIP", "Scenes/MainMenu.WHD", "Scenes/MainMenu.WAV",
    ).filter { !File(getGameDir(), it).isFile }
}
