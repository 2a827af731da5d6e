/*
 * Runs the native game engine full screen on a SurfaceView whose buffer is fixed to the saved
 * resolution and letterboxed inside the screen. onCreate builds the layout. surfaceCreated either
 * hands a new surface to a game that is already running, or checks storage access and game data,
 * writes the user profile INI, applies the graphics profile and starts the engine. onResume and
 * onPause pause the game and start or stop a 500 ms monitor that shows any stop message. Every
 * native call except the status queries is skipped while NativeBridge.gameLoadError is set.
 */
package com.prilador.android

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import java.io.IOException

/** Fullscreen game activity that hosts the native engine on a SurfaceView. */
class GameActivity : Activity(), SurfaceHolder.Callback {
    /**
     * Translates physical gamepad events; onPause releases everything it holds.
     */
    private val pad = GamepadInput()
    private lateinit var hud: TouchHudView
    private lateinit var gameStatus: TextView
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 500 ms from onResume until onPause removes it, so a lingering stop
     * message is shown again on each tick.
     */
    private val monitor = object : Runnable {
        override fun run() {
            if (NativeBridge.gameLoadError == null) {
                NativeBridge.gameStopMessage()?.let(::showGameError)
            }
            ui.postDelayed(this, 500)
        }
    }
    /**
     * Lazy because PortOptions needs the activity as a context, and it is first used in onCreate.
     */
    private val options by lazy { PortOptions(this) }
    /**
     * Re-read from the options on every access rather than cached.
     */
    private val gameDir: File get() = options.getGameDir()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  // never sleep mid-game
        val surfaceView = SurfaceView(this)
        // Optional resolution override passed by the launching intent
        intent?.getStringExtra("res")?.takeIf { it.matches(Regex("\\d{3,4}x\\d{3,4}|screen\\d{3,4}")) }
            ?.let { options.prefs.edit().putString("resolution", it).apply() }
        // Read after any valid "res" extra such as "1280x720" is stored, so the override applies
        // to this launch; the pair fixes the surface buffer size and the HUD's game size.
        val (savedWidth, savedHeight) = options.getResolutionSize()
        surfaceView.holder.setFixedSize(savedWidth, savedHeight)
        surfaceView.holder.addCallback(this)
        hud = TouchHudView(this).apply { gameW = savedWidth; gameH = savedHeight }
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // The surface starts tiny and is resized to the letterboxed game area once the host is laid out;
            // the HUD and status views cover the whole screen.
            addView(surfaceView, FrameLayout.LayoutParams(1, 1, Gravity.CENTER))
            addView(hud, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
            gameStatus = TextView(this@GameActivity).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(0xEE181D20.toInt()) // translucent dark
                textSize = 18f
                gravity = Gravity.CENTER
                visibility = View.GONE
                setPadding(32, 32, 32, 32)
            }
            addView(gameStatus, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Recompute the constrained aspect whenever the actual host size changes.
            addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
                val hostWidth = r - l
                val hostHeight = b - t
                // Skips empty transient layouts, which would otherwise shrink the surface to zero.
                if (hostWidth <= 0 || hostHeight <= 0) return@addOnLayoutChangeListener
                // Example: saved 800x450 on a 2400x1080 host gives width = min(2400, 1080 × 1.78 =
                // 1920) = 1920 and height 1080, leaving 240 px bars on each side.
                val aspect = savedWidth.toFloat() / savedHeight.toFloat()
                val width = minOf(hostWidth.toFloat(), hostHeight * aspect)
                val height = width / aspect
                val parameters = surfaceView.layoutParams as FrameLayout.LayoutParams
                // Reassigns the params only when the size really changed, so repeated layout
                // passes don't keep requesting new layouts.
                if (parameters.width != width.toInt() || parameters.height != height.toInt()) {
                    parameters.width = width.toInt(); parameters.height = height.toInt()
                    surfaceView.layoutParams = parameters
                }
                // The rect is centred in host coordinates and tells the HUD where the game picture
                // sits.
                hud.gameRect = RectF((hostWidth - width) / 2f, (hostHeight - height) / 2f,
                    (hostWidth + width) / 2f, (hostHeight + height) / 2f)
            }
        }
        setContentView(root)
        surfaceView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun getStartScene(): String? = intent?.getStringExtra("scene")

    /**
     * The game directory's INI is the read-only source; the rendered copy lives under the user
     * directory. Reading as ISO-8859-1 maps each byte to one char, so non-ASCII bytes survive the
     * round trip. A missing source throws IOException.
     */
    private fun writeProfileIni(user: File) {
        user.mkdirs()
        val source = File(gameDir, "Hitman2.ini")
        val sourceLines = source.readLines(Charsets.ISO_8859_1) // never mutate the player's data
        // The key match ignores case. For "defaultscene = X.gms" this yields "X.gms", and the
        // hard-coded scene is used when no such line exists.
        val packaged = sourceLines.firstOrNull { it.trim().startsWith("DefaultScene=", true) }
            ?.substringAfter('=')?.trim() ?: "AllLevels/Logos.gms"
        val target = File(user, "Hitman2.ini")
        // An existing user copy is the base, so earlier renders carry over; the first run starts
        // from the game directory's lines.
        val baseLines = if (target.isFile) target.readLines(Charsets.ISO_8859_1) else sourceLines
        target.writeText(GameProfile.render(baseLines, options.profileOverrides(getStartScene(), packaged)),
            Charsets.ISO_8859_1)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Without the native library there is nothing to start.
        if (NativeBridge.gameLoadError != null) { showGameError("No se pudo cargar el motor: " + NativeBridge.gameLoadError); return }
        // If this returns early, the engine is neither restarted nor reprofiled.
        if (NativeBridge.gameRunning()) {
            // A running game only gets the new surface; it is not restarted.
            if (NativeBridge.setGameSurface(holder.surface)) { gameStatus.visibility = View.GONE; Log.i(TAG, "game surface reattached") }
            else showGameError("No se pudo conectar la superficie de Android.")
            return
        }
        // Without all-files access the game data under /sdcard cannot be read.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            Log.e(TAG, "no access to /sdcard: opening the all-files-access settings")
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + packageName)))
            return
        }
        // The executable's presence is the check that the data folder is correct.
        if (!File(gameDir, "hitman2.exe").exists()) { showGameError("No se encuentran los datos en $gameDir. Revisa la carpeta desde el launcher."); return }
        try {
            // showGameError returns Unit, so the chain is non-null, and returns, only when a stop
            // message exists.
            NativeBridge.gameStopMessage()?.let(::showGameError)?.also { return }
            // The profile must be written before startGame reads it; write failures land in the
            // catch below.
            val user = File(filesDir, "user").also(::writeProfileIni)
            // The graphics profile has to be applied before the engine starts.
            if (!NativeBridge.setGraphicsProfile(options.prefs.getInt("graphics_profile", 0))) {
                showGameError("No se pudo aplicar el perfil gráfico. Cierra la app por completo y vuelve a abrirla.")
                return
            }
            val ok = NativeBridge.startGame(holder.surface, gameDir.absolutePath, user.absolutePath)
            Log.i(TAG, "startGame -> $ok")
            if (!ok) showGameError("No se pudo iniciar el hilo del juego.")
        } catch (exception: IOException) { showGameError("No se pudo leer o escribir el perfil: ${exception.message}") }
    }

    /**
     * The message stays visible until a successful surface reattach hides it.
     */
    private fun showGameError(message: String) {
        Log.e(TAG, "game unavailable: $message")
        gameStatus.text = UiText.t(this, "El motor del juego se ha detenido.\n$message\nCierra la app por completo y vuelve a abrirla.")
        gameStatus.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        hud.reloadSettings()
        // Overrides the flag set in onCreate; the setting defaults to true.
        if (options.prefs.getBoolean("keep_awake", true))
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (NativeBridge.gameLoadError == null) NativeBridge.setGamePaused(false)
        ui.post(monitor)
    }

    // Physical gamepads arrive as raw key/motion events, not through the on-screen HUD.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        pad.onKey(event) || super.dispatchKeyEvent(event)
    /**
     * Events the pad does not consume go to normal dispatch.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        pad.onMotion(event) || super.dispatchGenericMotionEvent(event)

    override fun onPause() {
        // Releases all touch and pad input before pausing, so no button stays held across the
        // pause.
        hud.releaseAll()
        pad.releaseAll()           // drop every button/stick the physical pad held
        if (NativeBridge.gameLoadError == null) NativeBridge.setGamePaused(true)
        ui.removeCallbacks(monitor)
        super.onPause()
    }
    /**
     * The buffer has a fixed size, so size changes need no action.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only detaches the surface; the game keeps running and surfaceCreated reattaches it.
        if (NativeBridge.gameLoadError == null) NativeBridge.setGameSurface(null)
    }

    private companion object {
        const val TAG = "H2AE"
    }
}
