/*
 * Declares the JNI entry points into the native libraries and loads both libraries when the object
 * is first used. A load failure becomes a stored message instead of an exception.
 */
package com.prilador.android

import android.view.Surface

object NativeBridge {
    /**
     * Initializers run in declaration order, so h2ae is loaded before h2game. If the error has no
     * message, the text UnsatisfiedLinkError is stored.
     */
    val loadError: String? = try {
        System.loadLibrary("h2ae")
        null
    } catch (e: UnsatisfiedLinkError) {
        e.message ?: "UnsatisfiedLinkError"
    }
    // The game library is loaded separately; a failure is kept as a message
    // instead of being thrown.
    val gameLoadError: String? = try {
        System.loadLibrary("h2game")
        null
    } catch (e: UnsatisfiedLinkError) {
        e.message ?: "UnsatisfiedLinkError"
    }

    external fun buildInfo(): String
    external fun graphicsInfo(): String
    external fun runSelfTest(): String
    external fun startGame(surface: Surface, gameDir: String, userDir: String): Boolean
    external fun stopGame()

    external fun setGamePaused(paused: Boolean)
    external fun setGraphicsProfile(profile: Int): Boolean
    external fun setGameSurface(surface: Surface?): Boolean
    external fun gameRunning(): Boolean
    external fun gameStopMessage(): String?
    /**
     * GamepadInput picks its button layout from this value and reads it only when gameLoadError is
     * null.
     */
    external fun gameContext(): Int
    external fun menuCursorPos(): Int
    external fun inputKey(dik: Int, down: Boolean)
    external fun inputMouseMove(dx: Int, dy: Int)
    external fun inputMouseButton(index: Int, down: Boolean)
    external fun inputWheel(dz: Int)
    external fun inputReset()
    /** Absolute pointer position. */
    external fun inputCursor(x: Int, y: Int)
}
