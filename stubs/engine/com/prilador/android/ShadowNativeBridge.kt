/*
 * Stand-in for the native engine behind NativeBridge (libraries h2ae and h2game), which can't run
 * here: a Robolectric shadow, registered in robolectric.properties, that renders no game. It keeps
 * the state that the app's calls imply, answers from it and keeps the input it was sent in order,
 * so a run or a test can see what the app sent. The state is static and outlives a test: tests
 * call reset().
 */
package com.prilador.android

import android.view.Surface
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeBridge::class)
class ShadowNativeBridge {
    companion object {
        var gameDir: String? = null
        var userDir: String? = null
        var running = false
        var paused = false
        var graphicsProfile = 0
        var surface: Surface? = null
        /** 0 until a game runs; a test sets 1 (intro), 2 (menu) or 3 (mission) as the engine would. */
        var context = 0
        /** None until a test sets one, as the engine does when it stops. */
        var stopMessage: String? = null
        /** A test sets it to have startGame refused. */
        var refuseStart = false
        var gameWidth = 800
        var gameHeight = 450
        var cursorX = 0
        var cursorY = 0
        /** Every input call in order: "key 17 down", "mouse 0 up", "move 3 -2", "wheel 120", "reset". */
        val input = mutableListOf<String>()
        private val resolutionLine = Regex("""^\s*Resolution[\s=]+(\d+)x(\d+)""", RegexOption.IGNORE_CASE)

        fun reset() {
            gameDir = null; userDir = null; running = false; paused = false; graphicsProfile = 0
            surface = null; context = 0; stopMessage = null; refuseStart = false
            gameWidth = 800; gameHeight = 450; cursorX = 0; cursorY = 0; input.clear()
        }
    }

    @Implementation fun buildInfo(): String = "Stand-in engine (no native libraries, nothing rendered)"

    @Implementation fun graphicsInfo(): String =
        if (running) "Stand-in renderer: profile $graphicsProfile, ${gameWidth}x$gameHeight"
        else "GPU information available after starting the game."

    @Implementation fun runSelfTest(): String =
        "Stand-in engine: no native runtime to test. Game running: $running, graphics profile $graphicsProfile."

    /** The engine reads its resolution from the user profile ini, as the game does. */
    @Implementation fun startGame(surface: Surface, gameDir: String, userDir: String): Boolean {
        if (running || refuseStart) return false
        val resolution = File(userDir, "Hitman2.ini").takeIf { it.isFile }?.readLines(Charsets.ISO_8859_1)
            ?.firstNotNullOfOrNull { resolutionLine.find(it) }
        resolution?.let { gameWidth = it.groupValues[1].toInt(); gameHeight = it.groupValues[2].toInt() }
        Companion.gameDir = gameDir; Companion.userDir = userDir; Companion.surface = surface
        running = true; cursorX = gameWidth / 2; cursorY = gameHeight / 2
        return true
    }

    @Implementation fun setGamePaused(paused: Boolean) { Companion.paused = paused }

    /** Profiles are the launcher's four; they are applied before the engine starts. */
    @Implementation fun setGraphicsProfile(profile: Int): Boolean {
        if (running || profile !in 0..3) return false
        graphicsProfile = profile
        return true
    }

    @Implementation fun setGameSurface(surface: Surface?): Boolean {
        if (!running) return false
        Companion.surface = surface
        return true
    }

    @Implementation fun gameRunning(): Boolean = running
    @Implementation fun gameStopMessage(): String? = stopMessage
    @Implementation fun gameContext(): Int = if (running) context else 0
    @Implementation fun menuCursorPos(): Int = if (running) (cursorX shl 16) or cursorY else -1

    @Implementation fun inputKey(dik: Int, down: Boolean) { input += "key $dik ${if (down) "down" else "up"}" }

    @Implementation fun inputMouseMove(dx: Int, dy: Int) {
        input += "move $dx $dy"
        cursorX = (cursorX + dx).coerceIn(0, gameWidth - 1)
        cursorY = (cursorY + dy).coerceIn(0, gameHeight - 1)
    }

    @Implementation fun inputMouseButton(index: Int, down: Boolean) { input += "mouse $index ${if (down) "down" else "up"}" }
    @Implementation fun inputWheel(dz: Int) { input += "wheel $dz" }
    @Implementation fun inputReset() { input += "reset" }
}
