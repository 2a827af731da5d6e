/*
 * Draws a touch overlay on top of the game and turns finger and mouse input into key,
 * mouse-button, wheel and mouse-move calls on NativeBridge. A 200 ms poll reads
 * NativeBridge.gameContext into ctx, and every change of that value releases all input and
 * rebuilds the layout. In ctx 1 only a skip button is shown. In ctx 2 the view shows navigation
 * arrows, accept, pause and a gear, and steers the engine's menu cursor toward touches. In ctx 3
 * it shows a joystick, the chosen buttons, an equipment panel and a free area for looking. Each
 * finger is bound by pointer id to one role, and lifting that finger undoes the role; opacity,
 * scale, sensitivity and button layout persist in SharedPreferences and are edited through
 * dialogs.
 */
package com.prilador.android

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sign

class TouchHudView(context: Context) : View(context) {
    /**
     * Numeric key codes handed to NativeBridge.inputKey, plus timing constants in milliseconds;
     * MENU_SEEK_TOLERANCE is in the same units as the positions toGame returns.
     */
    private companion object {
        const val ESC = 1; const val N1 = 2; const val N2 = 3; const val N3 = 4; const val N4 = 5
        const val N5 = 6; const val N6 = 7; const val N7 = 8
        const val Q = 16; const val W = 17; const val E = 18; const val T = 20
        const val ENTER = 28; const val LCTRL = 29; const val A = 30; const val S = 31; const val D = 32; const val F = 33
        const val LSHIFT = 42; const val B = 48; const val M = 50; const val SPACE = 57; const val CAPS = 58; const val F1 = 59
        const val NUM1 = 79; const val NUM3 = 81
        const val UP = 200; const val LEFT = 203; const val RIGHT = 205; const val DOWN = 208
        /**
         * A press shorter than this is stretched by buttonUp, so the key stays down for at least
         * 60 ms.
         */
        const val MIN_PRESS_MS = 60L
        const val MENU_CLICK_DELAY = 80L
        const val MENU_SEEK_MS = 50L
        const val MENU_SEEK_TOLERANCE = 5
    }

    /**
     * HOLD and TAP both send key-down on press and key-up on release; a HOLD press closes the
     * panel, while a TAP closes it on release. The wheel kinds also send one wheel step on press.
     */
    private enum class Kind { HOLD, TAP, WHEEL_UP, WHEEL_DOWN }
    /**
     * One control. keys and mouse (a button index, or -1 for none) are what press sends. fx and fy
     * are the default centre as fractions of the view size, and size is the diameter in dp before
     * scaling and clamping. Menu buttons only appear in ctx 2, are never saved and never listed in
     * the panel.
     */
    private class Btn(val name: String, val label: String, val kind: Kind, val keys: IntArray = intArrayOf(), val mouse: Int = -1,
        val main: Boolean = false,
        val fx: Float = 0.5f, val fy: Float = 0.5f, val size: Float = 56f, val menu: Boolean = false) {
        /**
         * Images loaded by loadAssets; when the image for the current state is null, the button is
         * drawn as a text label instead.
         */
        var normal: Bitmap? = null; var pressed: Bitmap? = null
        /**
         * rect is the free-layout square used in ctx 3. menuRect holds the cross or accept
         * position in ctx 2, or the grid cell while the button is listed in the panel. pointer is
         * the id of the finger holding the button, or -1.
         */
        val rect = RectF(); val menuRect = RectF(); var pointer = -1; var onScreen = main
        /**
         * Current centre as fractions of width and height; layout multiplies them by the view
         * size, and edit-mode drags and chooseButtons write them.
         */
        var x = fx; var y = fy
    }

    /**
     * Pixels per dp; most sizes in layout and drawing are multiples of it.
     */
    private val dp = resources.displayMetrics.density
    /**
     * Main-thread handler that runs the context poll, delayed key releases, cursor seeks and menu
     * clicks; releaseAll clears all of them at once.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Shared paint whose alpha carries the chosen opacity for bitmaps, so any code that changes
     * its color or alpha restores white at the opacity alpha afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val prefs = context.getSharedPreferences("touch_hud", Context.MODE_PRIVATE)

    /**
     * Order matters: buttonAt picks the last match and onDraw draws in list order, so where two
     * buttons overlap the later one both covers and wins. Only fire, action, crouch and pause are
     * main, which makes them the default on-screen set.
     */
    private val buttons = listOf(
        Btn("fire", "Disparar", Kind.HOLD, mouse = 0, main = true, fx = 0.90f, fy = 0.74f, size = 100f),
        Btn("action", "Acción", Kind.HOLD, intArrayOf(E), main = true, fx = 0.77f, fy = 0.87f, size = 72f),
        Btn("crouch", "Agacharse", Kind.HOLD, intArrayOf(LCTRL), main = true, fx = 0.66f, fy = 0.87f, size = 58f),
        Btn("run", "Correr", Kind.HOLD, intArrayOf(LSHIFT), main = false, fx = 0.78f, fy = 0.64f, size = 58f),
        Btn("inventory", "Inventario", Kind.HOLD, intArrayOf(Q), main = false, fx = 0.90f, fy = 0.46f, size = 54f),
        Btn("pause", "Pausa", Kind.TAP, intArrayOf(ESC), main = true, fx = 0.955f, fy = 0.10f, size = 48f),
        Btn("reload", "Recargar", Kind.TAP, mouse = 1),
        Btn("sneak", "Sigilo", Kind.TAP, intArrayOf(SPACE)),
        Btn("lean_left", "Inclinar izq.", Kind.HOLD, intArrayOf(NUM1)),
        Btn("lean_right", "Inclinar der.", Kind.HOLD, intArrayOf(NUM3)),
        Btn("quick_inventory", "Inv. rápido", Kind.HOLD, intArrayOf(F)),
        Btn("melee", "Cuerpo a cuerpo", Kind.TAP, intArrayOf(N1)),
        Btn("pistol", "Pistolas", Kind.TAP, intArrayOf(N2)),
        Btn("smg", "Subfusiles", Kind.TAP, intArrayOf(N3)),
        Btn("rifle", "Rifles", Kind.TAP, intArrayOf(N4)),
        Btn("binoculars", "Prismáticos", Kind.TAP, intArrayOf(N5)),
        Btn("night_vision", "Visión nocturna", Kind.TAP, intArrayOf(N6)),
        Btn("lockpick", "Ganzúa", Kind.TAP, intArrayOf(N7)),
        Btn("drop", "Soltar", Kind.HOLD, intArrayOf(T)),
        Btn("map", "Mapa", Kind.TAP, intArrayOf(M)),
        Btn("briefing", "Informe", Kind.TAP, intArrayOf(B)),
        Btn("camera", "Cámara", Kind.TAP, intArrayOf(F1)),
        Btn("run_toggle", "Correr (alternar)", Kind.TAP, intArrayOf(CAPS)),
        Btn("zoom_in", "Zoom +", Kind.WHEEL_UP, intArrayOf(UP)),
        Btn("zoom_out", "Zoom −", Kind.WHEEL_DOWN, intArrayOf(DOWN)),
        Btn("action_previous", "Acción anterior", Kind.WHEEL_UP),
        Btn("action_next", "Acción siguiente", Kind.WHEEL_DOWN),
        Btn("nav_up", "Arriba", Kind.TAP, intArrayOf(UP), menu = true),
        Btn("nav_down", "Abajo", Kind.TAP, intArrayOf(DOWN), menu = true),
        Btn("nav_left", "Izquierda", Kind.TAP, intArrayOf(LEFT), menu = true),
        Btn("nav_right", "Derecha", Kind.TAP, intArrayOf(RIGHT), menu = true),
        Btn("accept", "Aceptar", Kind.TAP, intArrayOf(ENTER, E), menu = true)
    )

    /**
     * Hit and draw areas recomputed by layout: skip for ctx 1, gear for ctx 2, the panel opener
     * and edit-mode done label for ctx 3, the panel with its settings and page footer, and one
     * rect per TouchHudPolicy tab.
     */
    private val skipRect = RectF(); private val gearRect = RectF()
    private val moreRect = RectF(); private val doneRect = RectF()
    private val panelRect = RectF(); private val settingsRect = RectF(); private val pageRect = RectF()
    private val tabRects = TouchHudPolicy.tabs.map { RectF() }
    /**
     * Filled by layout: panelButtons is the current page of the current tab, and only these panel
     * buttons are drawn and hit-tested.
     */
    private var panelPages = 1; private var panelButtons = emptyList<Btn>()
    /**
     * Passed to TouchHudPolicy.running and toggled from settings; it also decides whether the
     * joystick shows the drag-to-run hint.
     */
    private var runWithJoystick = true
    /**
     * In edit mode, the finger dragging editBtn; onDraw also rings editBtn in yellow.
     */
    private var editPointer = -1; private var editBtn: Btn? = null
    /**
     * Multiplier on all button and joystick sizes through scaled, kept in 0.6..1.6.
     */
    private var userScale = 1f
    /**
     * Multiplier in the look-drag scale, kept in 0.5..8. cameraMotion receives look drags and is
     * reset whenever a look drag starts or sensitivity changes.
     */
    private var cameraSensitivity = TouchHudPolicy.DEFAULT_CAMERA_SENSITIVITY; private val cameraMotion = CameraMotion()
    /**
     * Overlay opacity, kept in 0.2..1 once loaded; it is multiplied by 255 to give the paint
     * alpha.
     */
    var opacity = 0.7f

    /**
     * ctx is the value last read by the poll; it starts at 0 and stays 0 while the game failed to
     * load. panelTab indexes TouchHudPolicy.tabs.
     */
    private var ctx = 0; private var panelTab = 0
    private var panelPage = 0
    private var panelOpen = false; private var editMode = false
    /**
     * joyPointer is the finger on the joystick, or -1 if there is none.
     */
    private val joyRect = RectF(); private var joyPointer = -1
    /**
     * joyDx and joyDy are the knob offset in joystick radii, kept inside the unit circle.
     * joyRunning tells whether the joystick is holding LSHIFT.
     */
    private var joyDx = 0f; private var joyDy = 0f; private var joyRunning = false
    /**
     * Last sent state of W, A, S and D, in that index order, so setJoy only reports changes.
     */
    private val joyKeysDown = booleanArrayOf(false, false, false, false)
    private var joyBase: Bitmap? = null; private var joyKnob: Bitmap? = null
    /**
     * The look finger and its last position; each move sends only the change since the previous
     * event.
     */
    private var lookPointer = -1; private var lookX = 0f; private var lookY = 0f
    /**
     * menuPointer is the finger steering the menu cursor in ctx 2, or -1 if there is none.
     */
    private var menuPointer = -1; private var menuPressedAt = 0L; private var menuRelease: Runnable? = null
    /**
     * Press time of each held button, for the minimum-press rule.
     */
    private val pressedAt = HashMap<Btn, Long>()
    /**
     * Each button's scheduled delayed release, kept so that a new press can cancel it.
     */
    private val pendingReleases = HashMap<Btn, Runnable>()
    /**
     * lastSeekAt throttles hover and drag seeks. seekToken is bumped by every seek and by
     * releaseAll, which stops any older seek at its next step.
     */
    private var lastSeekAt = 0L; private var seekToken = 0
    /**
     * Fingers that went down on skip, the gear or the done label; their action runs when that same
     * finger lifts (skip also acts on down).
     */
    private var skipPointer = -1; private var gearPointer = -1; private var donePointer = -1
    /**
     * Where the game image lies in view coordinates, and its size in game pixels; toGame and the
     * look scale read these values.
     */
    var gameRect = RectF(0f, 0f, 1f, 1f); var gameW = 800; var gameH = 450

    /**
     * Starts the context poll once the view is attached.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); ui.post(poll) }
    /**
     * Input is released before the handler is cleared, so clearing it afterwards also drops any
     * poll that releaseAll posts again.
     */
    override fun onDetachedFromWindow() { releaseAll(); ui.removeCallbacksAndMessages(null); super.onDetachedFromWindow() }
    /** Re-lee los ajustes guardados y reposiciona todo. */
    fun reloadSettings() { releaseAll(); loadLayout(); layout(); invalidate() }

    /**
     * Any failure to open or decode an asset yields null, and drawing then falls back to a text
     * label.
     */
    private fun bmp(name: String): Bitmap? = try { context.assets.open("touch_hud/$name.png").use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }

    /**
     * Each button looks for name_normal and name_pressed PNGs under touch_hud/.
     */
    private fun loadAssets() { for (b in buttons) { b.normal = bmp("${b.name}_normal"); b.pressed = bmp("${b.name}_pressed") }; joyBase = bmp("joystick_base"); joyKnob = bmp("joystick_knob") }

    /**
     * Reads the saved settings, clamped to the same ranges the sliders produce. Buttons with no
     * saved keys keep their main flag and default position. Menu buttons are skipped because they
     * are never saved.
     */
    private fun loadLayout() {
        opacity = prefs.getFloat("opacity", 0.60f).coerceIn(0.20f, 1f)
        userScale = prefs.getFloat("scale", 1f).coerceIn(0.6f, 1.6f)
        runWithJoystick = prefs.getBoolean("joystick_run", true)
        cameraSensitivity = prefs.getFloat("camera_sensitivity", TouchHudPolicy.DEFAULT_CAMERA_SENSITIVITY).coerceIn(.5f, 8f)
        for (b in buttons) { if (b.menu) continue
            b.onScreen = prefs.getBoolean("on_${b.name}", b.main)
            b.x = prefs.getFloat("x_${b.name}", b.fx); b.y = prefs.getFloat("y_${b.name}", b.fy) }
        val v = prefs.getInt("layout_version", 0)
        if (v < 2) { // migración única al diseño compacto
            val names = buttons.filterNot { it.menu }.filter { it.onScreen }.map { it.name }.toSet()
            // True if any non-menu button sits away from its default position.
            val moved = buttons.any { !it.menu && (it.x != it.fx || it.y != it.fy) }
            // When TouchHudPolicy.migrateDefault agrees, only buttons named in
            // TouchHudPolicy.compact stay on screen. Either way saveLayout then writes version 2,
            // so this block runs once.
            if (TouchHudPolicy.migrateDefault(names, moved))
                for (b in buttons.filterNot { it.menu }) b.onScreen = b.name in TouchHudPolicy.compact
            saveLayout()
        }
    }
    /**
     * Writes every setting plus each non-menu button's visibility and position; apply commits them
     * asynchronously.
     */
    private fun saveLayout() {
        val e = prefs.edit().putFloat("opacity", opacity).putFloat("scale", userScale).putInt("layout_version", 2)
            .putBoolean("joystick_run", runWithJoystick).putFloat("camera_sensitivity", cameraSensitivity)
        for (b in buttons) if (!b.menu) e.putBoolean("on_${b.name}", b.onScreen).putFloat("x_${b.name}", b.x).putFloat("y_${b.name}", b.y)
        e.apply()
    }
    /**
     * Returns to defaults: only main buttons on screen, at their default spots, with opacity 0.6,
     * scale 1 and joystick running on. It also closes the panel and saves.
     */
    private fun resetLayout() { releaseAll(); panelOpen = false; opacity = .6f; userScale = 1f; runWithJoystick = true; cameraSensitivity = TouchHudPolicy.DEFAULT_CAMERA_SENSITIVITY
        for (b in buttons) { b.onScreen = b.main; b.x = b.fx; b.y = b.fy }; saveLayout(); layout(); invalidate() }

    /** Textos de interfaz por idioma. */
    private fun tr(text: String) = UiText.t(context, text)

    /**
     * dp times the user scale; for example, 56 dp at scale 1.2 on a density-3 screen gives 201.6
     * px.
     */
    private fun scaled(v: Float) = v * dp * userScale

    /**
     * A non-menu button that is not on screen lives in the panel.
     */
    private fun inPanel(b: Btn) = !b.menu && !b.onScreen
    /**
     * Decides which buttons onDraw shows and buttonAt can hit. In ctx 2 these are the menu set
     * plus pause; in ctx 3, pause and the on-screen buttons; in any other context, none. Panel
     * buttons are drawn and hit through panelButtons instead.
     */
    private fun visible(b: Btn) = when (ctx) {
        2 -> b.menu || b.name == "pause"
        3 -> !b.menu && (b.name == "pause" || b.onScreen)
        else -> false }
    /**
     * Picks the rect for the current context; in ctx 3 a panel button uses its grid cell.
     */
    private fun rectOf(b: Btn) = when {
        ctx == 2 && b.menu -> b.menuRect
        ctx == 3 && inPanel(b) -> b.menuRect
        else -> b.rect }

    /**
     * Draws a pill with centred, localized text. The background alpha is at least 110, so at
     * opacity 0.2 (alpha 51) labels still use 110. Afterwards the paint is set back to white at
     * the opacity alpha, because bitmaps drawn later rely on it.
     */
    private fun drawLabel(c: Canvas, text: String, r: RectF, bg: Int, size: Float) {
        paint.style = Paint.Style.FILL; paint.color = bg; paint.alpha = (opacity * 255).toInt().coerceAtLeast(110)
        c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, paint)
        paint.color = 0xffeef2f0.toInt(); paint.alpha = 255; paint.textSize = size
        paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
        c.drawText(tr(text), r.centerX(), r.centerY() + size * 0.35f, paint)
        paint.isFakeBoldText = false; paint.color = 0xffffffff.toInt(); paint.alpha = (opacity * 255).toInt()
    }

    /**
     * Recomputes every rect from the view size. It returns early while the view has no size, so
     * rects keep their old values until onSizeChanged runs. It is called after any change to size,
     * scale, positions, tab, page or panel state.
     */
    private fun layout() {
        val W = width.toFloat(); val H = height.toFloat(); if (W <= 0 || H <= 0) return
        val m = 20 * dp
        // Joystick abajo a la izquierda.
        val js = min(scaled(132f), H * 0.42f); joyRect.set(m + 16 * dp, H - js - m, m + 16 * dp + js, H - m)

        // Layout libre persistido (fracciones del ancho/alto). Los que no están
        // en pantalla van al panel «⋯».
        for (b in buttons) if (!b.menu) {
            // Sizes are capped at 27% of the height: on a 1080 px tall density-3 screen, the 100
            // dp fire button becomes 291.6 px instead of 300. Centres are clamped so the whole
            // square stays on screen.
            val s = min(scaled(b.size), H * .27f)
            val cx = (b.x * W).coerceIn(s/2, W - s/2); val cy = (b.y * H).coerceIn(s/2, H - s/2)
            b.rect.set(cx - s/2, cy - s/2, cx + s/2, cy + s/2) }
        // The panel opener and the done label share the top centre; the opener is drawn outside
        // edit mode and the done label inside it.
        moreRect.set(W / 2 - 50 * dp, m, W / 2 + 50 * dp, m + 48 * dp)
        gearRect.set(m, m, m + 44 * dp, m + 44 * dp)
        doneRect.set(W / 2 - 80 * dp, m, W / 2 + 80 * dp, m + 48 * dp)
        skipRect.set(W - m - 190 * dp, H - m - 64 * dp, W - m, H - m)

        // Centre of the arrow cross, 230.4 dp left of the right margin and 115.2 dp above the
        // bottom margin; each arrow sits 72 dp from that centre and is 64 dp square.
        val nx = W - m - 72 * dp * 3.2f; val ny = H - m - 72 * dp * 1.6f
        // Flechas de navegación en cruz y botón de aceptar explícito.
        fun at(name: String, x: Float, y: Float, size: Float) = buttons.first { it.name == name }.menuRect.set(x - size/2, y - size/2, x + size/2, y + size/2)
        at("nav_up", nx, ny - 72 * dp, 64 * dp); at("nav_down", nx, ny + 72 * dp, 64 * dp)
        at("nav_left", nx - 72 * dp, ny, 64 * dp); at("nav_right", nx + 72 * dp, ny, 64 * dp)
        // The accept centre is 72 dp from the right margin and 79.2 dp above the bottom margin,
        // and the button is 96 dp square.
        at("accept", W - m - 72 * dp * 1f, H - m - 72 * dp * 1.1f, 96 * dp)

        // Panel centrado, ordenado por categorías (pestañas) y paginado.
        val pw = min(W - 2f * m, 480f * dp); panelRect.set((W - pw) / 2, m, (W + pw) / 2, H - m)
        // Tabs split the panel width, minus 8 dp on each side, evenly.
        val tabW = (pw - 16 * dp) / tabRects.size; val tabTop = panelRect.top + 48 * dp
        tabRects.forEachIndexed { i, r -> r.set(panelRect.left + 8 * dp + i * tabW, tabTop,
            panelRect.left + 8 * dp + (i + 1) * tabW, tabTop + 48 * dp) }
        settingsRect.set(panelRect.left + 8 * dp, panelRect.bottom - 48 * dp, panelRect.centerX(), panelRect.bottom)
        pageRect.set(panelRect.centerX(), panelRect.bottom - 48 * dp, panelRect.right - 8 * dp, panelRect.bottom)

        val ordered = buttons.filter { inPanel(it) && TouchHudPolicy.group(it.name) == panelTab }
        // The 144 dp are the title, tab and footer rows; at least 1 px is kept so the grid never
        // gets zero height.
        val contentH = (panelRect.height() - 144 * dp).coerceAtLeast(1f)
        // The grid is requested in dp. The page index is clamped afterwards, because a tab change
        // or a shorter list can leave fewer pages.
        val grid = TouchHudPolicy.grid((pw - 16 * dp) / dp, contentH / dp, ordered.size)
        panelPages = grid.pages; panelPage = panelPage.coerceIn(0, panelPages - 1)
        // Takes one page of the tab's list; with 3 columns and 2 rows, page 1 holds list items 6
        // to 11.
        panelButtons = ordered.drop(panelPage * grid.columns * grid.rows).take(grid.columns * grid.rows)
        val cellW = (pw - 16 * dp) / grid.columns; val cellH = contentH / grid.rows; val contentTop = tabTop + 48 * dp
        // Cells fill row by row: item i goes to column i % columns and row i / columns, with 3 dp
        // padding inside each cell.
        panelButtons.forEachIndexed { i, b -> val gx = panelRect.left + 8 * dp + (i % grid.columns) * cellW
            val gy = contentTop + (i / grid.columns) * cellH
            b.menuRect.set(gx + 3 * dp, gy + 3 * dp, gx + cellW - 3 * dp, gy + cellH - 3 * dp) }
    }
    /**
     * layout needs the real size, so it reruns whenever the view is resized.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = layout()

    override fun onDraw(c: Canvas) {
        // The chosen opacity may have changed since the last frame, so it is set at the start of each draw.
        paint.alpha = (opacity * 255).toInt()
        // Edit mode dims the whole view before the buttons are drawn.
        if (editMode) { paint.color = 0x99000000.toInt(); c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint); paint.color = 0xffffffff.toInt(); paint.alpha = (opacity * 255).toInt() }
        // In ctx 1 only the skip label is drawn, red while a finger holds it.
        if (ctx == 1) { drawLabel(c, "SALTAR  ▶▶", skipRect, if (skipPointer >= 0) 0xffb02020.toInt() else 0xff2a2e30.toInt(), 20 * dp); return }
        val jb = joyBase; val jk = joyKnob
        if (ctx == 3 && jb != null) c.drawBitmap(jb, null, joyRect, paint)
        // The knob is 42% of the base width and moves up to 30% of it from the centre; with a 300
        // px base and joyDx of 1, the knob centre shifts 90 px.
        if (ctx == 3 && jk != null) { val ks = joyRect.width() * 0.42f; val cx = joyRect.centerX() + joyDx * joyRect.width() * 0.30f; val cy = joyRect.centerY() + joyDy * joyRect.width() * 0.30f
            c.drawBitmap(jk, null, RectF(cx - ks/2, cy - ks/2, cx + ks/2, cy + ks/2), paint) }
        // Each visible button draws its pressed image while held. In edit mode, editBtn also gets
        // a yellow ring 4 dp outside its rect.
        for (b in buttons) { if (!visible(b)) continue
            val bmp = if (b.pointer >= 0) b.pressed else b.normal
            if (bmp != null) c.drawBitmap(bmp, null, rectOf(b), paint) else drawLabel(c, b.label, rectOf(b), 0xff30383d.toInt(), 12 * dp)
            if (editMode && b === editBtn) { paint.style = Paint.Style.STROKE; paint.strokeWidth = 3 * dp; paint.color = 0xffffd040.toInt()
                c.drawCircle(rectOf(b).centerX(), rectOf(b).centerY(), rectOf(b).width() / 2 + 4 * dp, paint)
                paint.style = Paint.Style.FILL; paint.color = 0xffffffff.toInt(); paint.alpha = (opacity * 255).toInt() } }
        // In edit mode the done label is the last thing drawn.
        if (editMode) { drawLabel(c, "LISTO", doneRect, 0xff2e7d32.toInt(), 20 * dp); return }
        when (ctx) {
            3 -> { drawLabel(c, "⋯ EQUIPO", moreRect, 0xff202426.toInt(), 14 * dp)
                // Above the joystick, a running label shows while joyRunning is set; otherwise a
                // drag-to-run hint shows while a finger is on the stick and joystick running is
                // enabled.
                if (joyRunning) drawLabel(c, "CORRER", RectF(joyRect.left, joyRect.top - 28 * dp, joyRect.right, joyRect.top), 0xff8c2525.toInt(), 12 * dp)
                else if (joyPointer >= 0 && runWithJoystick) drawLabel(c, "ESTIRA PARA CORRER", RectF(joyRect.left - 10 * dp, joyRect.top - 28 * dp, joyRect.right + 10 * dp, joyRect.top), 0xff202426.toInt(), 10 * dp) }
            2 -> drawLabel(c, "⚙", gearRect, 0xff202426.toInt(), 22 * dp)
        }
        // The panel is drawn last so that it covers everything else.
        if (panelOpen) drawPanel(c)
    }

    /**
     * Draws a scrim, the panel body, the title, the tabs (the current one in red), the current
     * page of buttons, and the footer with settings and the page counter.
     */
    private fun drawPanel(c: Canvas) {
        paint.color = 0xb0000000.toInt(); paint.alpha = 255
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = 0xff181d20.toInt(); c.drawRoundRect(panelRect, 16 * dp, 16 * dp, paint)
        drawLabel(c, "CONTROLES · tocar fuera para cerrar", RectF(panelRect.left, panelRect.top, panelRect.right, panelRect.top + 48 * dp), 0xff181d20.toInt(), 13 * dp)
        tabRects.forEachIndexed { i, r -> drawLabel(c, TouchHudPolicy.tabs[i], r,
            if (i == panelTab) 0xff8c2525.toInt() else 0xff30383d.toInt(), 14 * dp) }
        for (b in panelButtons) {
            val r = b.menuRect
            paint.color = if (b.pointer >= 0) 0xff8c2525.toInt() else 0xff30383d.toInt()
            paint.alpha = 255; c.drawRoundRect(r, 8 * dp, 8 * dp, paint)
            val s = min(36 * dp, r.height() * .53f)
            val icon = if (b.pointer >= 0) b.pressed else b.normal
            if (icon != null) c.drawBitmap(icon, null, RectF(r.centerX() - s / 2, r.top + 2 * dp, r.centerX() + s / 2, r.top + 2 * dp + s), paint)
            paint.color = 0xfff0f2f3.toInt(); paint.textAlign = Paint.Align.CENTER; paint.textSize = 12 * dp
            // Text starts at 12 dp and shrinks 1 dp at a time until the label fits with 3 dp on
            // each side, or until it reaches 8 dp.
            while (paint.measureText(tr(b.label)) > r.width() - 6 * dp && paint.textSize > 8f * dp) paint.textSize -= dp
            c.drawText(tr(b.label), r.centerX(), r.bottom - 8 * dp, paint)
        }
        drawLabel(c, "⚙ Ajustes", settingsRect, 0xff30383d.toInt(), 14 * dp)
        // Shows the page as 1-based; tapping this label advances the page and wraps around.
        drawLabel(c, "${panelPage + 1}/$panelPages  ›", pageRect, 0xff30383d.toInt(), 14 * dp)
    }

    // ---- control ----
    private fun setPanel(open: Boolean) {
        releaseAll()   // descarta toda pulsación antes de abrir o cerrar
        panelOpen = open
        layout(); invalidate()
    }

    /**
     * Sends the button's keys, its mouse button if it has one, and, on press only, a wheel step.
     */
    private fun press(b: Btn, down: Boolean) {
        // LSHIFT stays down while the joystick is running, so lifting a button that sends it does
        // not cancel the joystick's run.
        for (vk in b.keys) NativeBridge.inputKey(vk, down || (vk == LSHIFT && joyRunning))
        if (b.mouse >= 0) NativeBridge.inputMouseButton(b.mouse, down)
        // The wheel kinds send one step of +120 or -120 on press, and nothing on release.
        if (down) when (b.kind) { Kind.WHEEL_UP -> NativeBridge.inputWheel(120); Kind.WHEEL_DOWN -> NativeBridge.inputWheel(-120); else -> {} }
    }

    /**
     * Any delayed release still pending for this button is cancelled first, so a quick re-press is
     * not lifted by the previous tap's timer. Haptics follow a "haptics" preference read on each
     * press. A HOLD press closes the panel while the finger stays down.
     */
    private fun buttonDown(b: Btn, pid: Int) {
        if (prefs.getBoolean("haptics", false)) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        pendingReleases.remove(b)?.let(ui::removeCallbacks)
        b.pointer = pid; pressedAt[b] = SystemClock.uptimeMillis(); press(b, true)
        if (panelOpen && b.kind == Kind.HOLD) panelOpen = false
        invalidate()
    }
    /**
     * Keeps each press at least MIN_PRESS_MS long: pressed at 1000 and lifted at 1020 gives a
     * delay of 40, so key-up is posted 40 ms later. With no pressedAt entry, the time since 0 is
     * large and the release is immediate.
     */
    private fun buttonUp(b: Btn) {
        val delay = MIN_PRESS_MS - (SystemClock.uptimeMillis() - (pressedAt[b] ?: 0L))
        b.pointer = -1
        if (delay > 0) {
            lateinit var release: Runnable
            // The runnable removes itself from pendingReleases and sends key-up only if the button
            // has not been pressed again in the meantime.
            release = Runnable { pendingReleases.remove(b); if (b.pointer < 0) press(b, false) }
            pendingReleases[b] = release
            ui.postDelayed(release, delay)
        } else press(b, false)
        if (panelOpen && b.kind == Kind.TAP) panelOpen = false
        invalidate()
    }

    /**
     * Skip sends ESC and the left mouse button together.
     */
    private fun skip(down: Boolean) { NativeBridge.inputKey(ESC, down); NativeBridge.inputMouseButton(0, down) }

    /**
     * Indices 0..3 map to W, A, S and D; a repeated state is ignored, so only changes reach
     * NativeBridge.
     */
    private fun setJoy(idx: Int, down: Boolean) {
        if (joyKeysDown[idx] == down) return
        joyKeysDown[idx] = down
        NativeBridge.inputKey(intArrayOf(W, A, S, D)[idx], down)
    }

    /**
     * Converts a touch into an offset in joystick radii. The raw offset, which can exceed 1, goes
     * to TouchHudPolicy.running before the knob is clamped to the rim; a change in running state
     * updates LSHIFT.
     */
    private fun updateJoy(fx: Float, fy: Float) {
        val r = joyRect.width() / 2
        var dx = (fx - joyRect.centerX()) / r; var dy = (fy - joyRect.centerY()) / r
        val running = TouchHudPolicy.running(dx, dy, joyRunning, runWithJoystick)
        if (running != joyRunning) { joyRunning = running; updateRunKey() }
        // limita la posición del pomo al aro del joystick
        val mag = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (mag > 1f) { dx /= mag; dy /= mag }
        joyDx = dx; joyDy = dy
        // Each axis past 0.28 radii presses its key, so a diagonal presses two: dx 0.5 with dy
        // -0.5 holds W and D.
        setJoy(0, dy < -0.28f); setJoy(2, dy > 0.28f); setJoy(1, dx < -0.28f); setJoy(3, dx > 0.28f)
        invalidate()
    }
    /**
     * LSHIFT is held if either the joystick is running or the "run" button is held.
     */
    private fun updateRunKey() { val dedicated = buttons.any { it.name == "run" && it.pointer >= 0 }
        NativeBridge.inputKey(LSHIFT, joyRunning || dedicated) }
    /**
     * Ends the stick: clears running and resets LSHIFT through updateRunKey, centres the knob and
     * lifts all four keys.
     */
    private fun releaseJoy() { joyRunning = false; updateRunKey(); joyPointer = -1; joyDx = 0f; joyDy = 0f; for (i in 0..3) setJoy(i, false); invalidate() }

    // Convierte coordenadas de pantalla a píxeles del juego.
    private fun toGame(fx: Float, fy: Float): Pair<Int, Int> =
        GamePointer.point(fx, fy, gameRect.left, gameRect.top, gameRect.width(), gameRect.height(), gameW, gameH)
    // Acerca el cursor del menú a (gx, gy) con movimientos relativos y, si se pide, hace clic al llegar.
    private fun seekCursor(gx: Int, gy: Int, thenClick: Boolean) {
        // Each call bumps seekToken, so an older seek that is still stepping stops at its next
        // step; tries limits the loop.
        val token = ++seekToken; lastSeekAt = SystemClock.uptimeMillis(); var tries = 0
        fun step() {
            if (token != seekToken) return
            // The position arrives packed, with x in the upper 16 bits and y in the lower 16; -1
            // means no position, and any requested click then goes ahead without moving.
            val xy = NativeBridge.menuCursorPos()
            if (xy == -1) { if (thenClick) menuClick(); return }
            val dx = gx - (xy ushr 16); val dy = gy - (xy and 0xFFFF)
            // Stops once both axes are within 5 or after 40 moves (about 2 s at 50 ms each),
            // clicking if asked.
            if ((abs(dx) <= MENU_SEEK_TOLERANCE && abs(dy) <= MENU_SEEK_TOLERANCE) || tries++ >= 40) { if (thenClick) menuClick(); return }
            // Each move covers the remaining distance divided by 1.6, capped at 40 and at least 1
            // in the needed direction: a dx of 100 moves 40, 10 moves 6, and 1 moves 1.
            fun cap(v: Int) = ((v / 1.6f).toInt().coerceIn(-40, 40)).let { if (it == 0 && v != 0) v.sign else it }
            NativeBridge.inputMouseMove(cap(dx), cap(dy)); ui.postDelayed(::step, MENU_SEEK_MS)
        }
        // The first step is posted rather than run, so every step runs from the handler.
        ui.post(::step)
    }

    // Deterministic click used after the explicit cursor seek: press, hold, release.
    internal fun menuClick() { ui.postDelayed({ NativeBridge.inputMouseButton(0, true) }, MENU_CLICK_DELAY); ui.postDelayed({ NativeBridge.inputMouseButton(0, false) }, MENU_CLICK_DELAY * 2) }
    /**
     * A drag or hover seek starts only when more than 120 ms have passed since the last seek
     * began, and it never clicks.
     */
    private fun menuCursor(fx: Float, fy: Float) { val (gx, gy) = toGame(fx, fy)
        if (SystemClock.uptimeMillis() - lastSeekAt > 120) seekCursor(gx, gy, false) }

    // Un ratón en hover mueve sólo el cursor nativo del motor; sin
    // botón alguno no debe disparar clic ni mirada.
    override fun onHoverEvent(event: MotionEvent): Boolean {
        // Only mouse hover inside the game rect in ctx 2, with the game loaded, moves the cursor;
        // all other hovers go to View.
        if (NativeBridge.gameLoadError == null && ctx == 2 && event.isFromSource(InputDevice.SOURCE_MOUSE) &&
            gameRect.contains(event.x, event.y)) { menuCursor(event.x, event.y); return true }
        return super.onHoverEvent(event)
    }

    /**
     * Drops everything held. It clears all handler callbacks, re-posts the poll while attached,
     * forgets timers and role pointers, and bumps seekToken. When the game has loaded, it also
     * lifts the joystick, buttons and skip, then calls NativeBridge.inputReset. When loading
     * failed, it stops before any NativeBridge input call.
     */
    fun releaseAll() {
        ui.removeCallbacksAndMessages(null); if (isAttachedToWindow) ui.postDelayed(poll, 200)
        pressedAt.clear(); pendingReleases.clear()
        menuPointer = -1; menuRelease = null; seekToken++; editPointer = -1; editBtn = null
        cameraMotion.reset()
        if (NativeBridge.gameLoadError != null) return
        releaseJoy()
        for (b in buttons) if (b.pointer >= 0) { b.pointer = -1; press(b, false) }
        if (skipPointer >= 0) { skipPointer = -1; skip(false) }
        lookPointer = -1; gearPointer = -1; donePointer = -1
        NativeBridge.inputReset(); invalidate()
    }
    /**
     * The topmost match wins, because later buttons in the list are drawn over earlier ones; a
     * button already held by another finger is skipped.
     */
    private fun buttonAt(fx: Float, fy: Float): Btn? = buttons.lastOrNull { visible(it) && it.pointer < 0 && rectOf(it).contains(fx, fy) }

    /** Diálogo de ajustes de los controles táctiles. */
    private fun openSettings() {
        // Input is released and the panel closed before the dialog opens. The "which" indices
        // below must match the order of items.
        releaseAll(); panelOpen = false; invalidate()
        val items = arrayOf(
            "Elegir botones en pantalla…", "Mover botones", "Tamaño…", "Transparencia…",
            if (runWithJoystick) "Correr con joystick: activado" else "Correr con joystick: desactivado",
            "Restaurar diseño compacto", "Ayuda de controles", "Sensibilidad de cámara…")
        AlertDialog.Builder(context).setTitle(tr("Controles táctiles"))
            .setItems(items.map(::tr).toTypedArray()) { _, which -> when (which) {
                0 -> chooseButtons()
                // Moving buttons is only possible in ctx 3; in other contexts this item does
                // nothing.
                1 -> { if (ctx == 3) { editMode = true; panelOpen = false; invalidate() } }
                // Progress 0..100 maps to scale 0.6..1.6; for example, progress 40 gives 1.0.
                2 -> slider("Tamaño de los botones", ((userScale * 100).toInt() - 60), 100,
                        onChange = { userScale = (it + 60) / 100f; layout(); saveLayout(); invalidate() })
                // Progress 0..80 maps to opacity 0.2..1.0.
                3 -> slider("Transparencia (a la derecha, más visibles)", ((opacity * 100).toInt() - 20), 80,
                        onChange = { opacity = (it + 20) / 100f; saveLayout(); invalidate() })
                4 -> { runWithJoystick = !runWithJoystick; saveLayout(); invalidate() }
                5 -> resetLayout()
                6 -> AlertDialog.Builder(context).setTitle(tr("Controles compactos"))
                    .setMessage(tr("Mueve el joystick para caminar. Arrastra hacia delante más allá del borde para correr; vuelve al centro para caminar. Puedes desactivarlo y fijar Correr en pantalla.\n\nArrastra por la zona libre para mirar. Disparar, Acción y Agacharse funcionan mientras mantienes el dedo.\n\nEQUIPO abre todas las acciones por categorías. Las acciones mantenidas, como Inventario, se sueltan al levantar el dedo. Toca fuera para cerrar. Pausa abre el menú del juego.\n\nLos ajustes permiten fijar acciones, moverlas y cambiar tamaño y transparencia."))
                    .setPositiveButton(tr("Entendido"), null).show()
                // Progress 0..750 maps to 0.5..8.0, shown with one decimal; for example, 150 gives
                // "2.0×".
                7 -> slider("Sensibilidad de cámara", ((cameraSensitivity * 100).toInt() - 50), 750,
                        formatter = { "%.1f×".format(Locale.ROOT, (it + 50) / 100f) },
                        onChange = { cameraSensitivity = (it + 50) / 100f; cameraMotion.reset(); saveLayout() })
            } }
            .setNegativeButton(tr("Cerrar"), null).show()
    }

    /**
     * Lists every non-menu button except pause; the checks array is edited in place and applied
     * only on accept.
     */
    private fun chooseButtons() { val movable = buttons.filterNot { it.menu || it.name == "pause" }
        val labels = movable.map { tr(it.label) }.toTypedArray()
        val checks = movable.map { it.onScreen }.toBooleanArray()
        AlertDialog.Builder(context).setTitle(tr("Botones en pantalla (los demás van al panel «⋯»)"))
            .setMultiChoiceItems(labels, checks) { _, i, v -> checks[i] = v }
            .setPositiveButton(tr("Aceptar")) { _, _ -> var added = 0
                // Each newly checked button is placed on a grid starting at (0.40, 0.28), five per
                // row at 0.11 apart, with rows 0.14 apart: the sixth new button lands at (0.40,
                // 0.42). Edit mode then opens in ctx 3 so they can be dragged into place.
                movable.forEachIndexed { i, b -> if (checks[i] && !b.onScreen) { b.x = 0.40f + (added % 5) * .11f; b.y = 0.28f + (added / 5) * .14f; added++ }; b.onScreen = checks[i] }
                if (added > 0) { editMode = ctx == 3; panelOpen = false }
                saveLayout(); layout(); invalidate() }
            .setNegativeButton(tr("Cancelar"), null).show() }
    /**
     * Shows a SeekBar whose progress, from 0 to max, is passed to onChange on every change as the
     * user drags. The listener is attached after the initial progress is set, so opening the
     * dialog fires no change. The optional formatter shows a text line above the bar.
     */
    private fun slider(title: String, value: Int, max: Int, formatter: ((Int) -> String)? = null, onChange: (Int) -> Unit) {
        val bar = SeekBar(context).apply { this.max = max; progress = value.coerceIn(0, max) }
        val pad = (20 * dp).toInt(); val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        val text = TextView(context); formatter?.let { text.text = it(bar.progress); content.addView(text) }
        content.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, u: Boolean) { formatter?.let { text.text = it(p) }; onChange(p) }
            override fun onStartTrackingTouch(s: SeekBar) {}; override fun onStopTrackingTouch(s: SeekBar) {} })
        AlertDialog.Builder(context).setTitle(tr(title)).setView(content).setPositiveButton(tr("Listo"), null).show() }

    // ---- polling de contexto ----
    private val poll = object : Runnable { override fun run() {
        val c = if (NativeBridge.gameLoadError == null) NativeBridge.gameContext() else 0
        if (c != ctx) { releaseAll(); ctx = c; panelOpen = false; editMode = false; layout(); invalidate() }
        ui.removeCallbacks(this); ui.postDelayed(this, 200) } }

    /**
     * Assets and the saved layout load at construction; rects wait until the view has a size.
     */
    init { loadAssets(); loadLayout() }

    // ---- táctil ----
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Touches are refused with false while the game failed to load.
        if (NativeBridge.gameLoadError != null) return false
        when (e.actionMasked) {
            // A new finger takes the first role that matches, in this order: edit mode (done label
            // or dragging a button), ctx 1 skip, the open panel, the gear, the panel opener, a
            // visible button, and then by context the menu cursor, the joystick or looking. In ctx
            // 2, a finger that misses everything else is ignored if it lands outside the game rect
            // or while another finger is steering.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex; val pid = e.getPointerId(i); val fx = e.getX(i); val fy = e.getY(i)
                if (editMode) { if (doneRect.contains(fx, fy)) donePointer = pid
                    else buttons.lastOrNull { !it.menu && it.onScreen && it.rect.contains(fx, fy) }?.let { editBtn = it; editPointer = pid; invalidate() }; return true }
                if (ctx == 1) { if (skipRect.contains(fx, fy)) { skipPointer = pid; skip(true); invalidate() }; return true }
                if (ctx == 3 && panelOpen) {
                    // A touch outside the open panel only closes it; it never reaches the buttons
                    // beneath.
                    if (!panelRect.contains(fx, fy)) { setPanel(false); return true }
                    val tab = tabRects.indexOfFirst { it.contains(fx, fy) }
                    // Switching tabs releases input and restarts at page 0.
                    if (tab >= 0) { releaseAll(); panelTab = tab; panelPage = 0; layout(); invalidate(); return true }
                    if (settingsRect.contains(fx, fy)) { openSettings(); return true }
                    // The page label advances and wraps: with 3 pages, page index 2 goes back to
                    // 0.
                    if (pageRect.contains(fx, fy)) { releaseAll(); panelPage = (panelPage + 1) % panelPages; layout(); invalidate(); return true }
                    panelButtons.lastOrNull { it.pointer < 0 && it.menuRect.contains(fx, fy) }?.let { buttonDown(it, pid) }; return true }
                if (ctx == 2 && gearRect.contains(fx, fy)) { gearPointer = pid; return true }
                if (ctx == 3 && moreRect.contains(fx, fy)) { setPanel(true); return true }
                buttonAt(fx, fy)?.let { buttonDown(it, pid); return true }
                when {
                    // A menu finger starts a cursor seek at once; the click comes only when that
                    // finger lifts.
                    ctx == 2 -> if (menuPointer < 0 && gameRect.contains(fx, fy)) {
                        menuRelease?.let(ui::removeCallbacks); menuRelease = null
                        menuPointer = pid; menuPressedAt = SystemClock.uptimeMillis(); val (gx, gy) = toGame(fx, fy); seekCursor(gx, gy, false) }
                    // The joystick takes a finger only while it is free; otherwise the touch
                    // becomes the look finger if none is held yet, and cameraMotion restarts.
                    ctx == 3 && joyPointer < 0 && joyRect.contains(fx, fy) -> { joyPointer = pid; updateJoy(fx, fy) }
                    else -> { if (lookPointer < 0) { lookPointer = pid; lookX = fx; lookY = fy; cameraMotion.reset() } }
                }; return true
            }
            // Every pointer is checked on each move, because one move event carries all of them.
            MotionEvent.ACTION_MOVE -> { for (i in 0 until e.pointerCount) {
                val pid = e.getPointerId(i); val fx = e.getX(i); val fy = e.getY(i)
                // An edit drag stores the finger position as fractions kept within 3..97% of the
                // width and 5..95% of the height, and layout then clamps it again in pixels.
                if (editMode && pid == editPointer) { editBtn?.let { it.x = (fx / width).coerceIn(.03f, .97f); it.y = (fy / height).coerceIn(.05f, .95f); layout(); invalidate() }; continue }
                when (pid) {
                    menuPointer -> menuCursor(fx, fy)
                    joyPointer -> updateJoy(fx, fy)
                    lookPointer -> { val dx = fx - lookX; val dy = fy - lookY; lookX = fx; lookY = fy
                        // Looking moves the camera only in ctx 3. The scale turns view pixels into
                        // game pixels and applies 1.6 and the sensitivity: gameW 800 shown 1600 px
                        // wide at sensitivity 2 gives 0.5 × 1.6 × 2 = 1.6.
                        if (ctx == 3) { val scale = gameW / gameRect.width().coerceAtLeast(1f) * 1.6f * cameraSensitivity
                            val (mx, my) = cameraMotion.consume(dx, dy, scale)
                            if (mx != 0 || my != 0) NativeBridge.inputMouseMove(mx, my) } }
                } }; return true }
            // The lifting finger ends whatever roles it held. The done label saves and leaves edit
            // mode, the gear opens settings, and the menu finger seeks to the lift point and then
            // clicks.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                val i = e.actionIndex; val pid = e.getPointerId(i)
                if (pid == donePointer) { donePointer = -1; editMode = false; editBtn = null; saveLayout(); invalidate() }
                if (pid == editPointer) { editPointer = -1; saveLayout() }
                if (pid == skipPointer) { skipPointer = -1; skip(false); invalidate() }
                if (pid == gearPointer) { gearPointer = -1; openSettings() }
                buttons.firstOrNull { it.pointer == pid }?.let(::buttonUp)
                if (pid == menuPointer) {
                    menuPointer = -1
                    val (gx, gy) = toGame(e.getX(i), e.getY(i)); seekCursor(gx, gy, true)
                }
                if (pid == joyPointer) releaseJoy()
                if (pid == lookPointer) lookPointer = -1
            }
            // A cancelled gesture drops every held input.
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        return true
    }
}
