/*
 * Builds a two-pane launcher screen in code: a left column with a status line, a play button and a
 * detail line, and a right panel with four tab buttons above a scrolling content column.
 * refreshStatus combines the storage permission, the missing-file list from PortOptions and the
 * load, run and stop state from NativeBridge to set the status text and colour, the play button
 * label and enablement, and the detail text. showTab empties the content column and fills it with
 * headings, cards, switches and sliders whose listeners write straight into the prefs and touch
 * stores of PortOptions. Dialogs, the play button and the self-test finish by calling
 * refreshStatus, showTab or both, so the views show the stored values again. The selected tab is
 * kept across recreation in the saved instance state.
 */
package com.prilador.android

import android.app.Activity
import android.app.AlertDialog
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

import org.lorvolin.port135931.Entry

class MainActivity : Activity() {
    /**
     * Created in onCreate before buildLayout. Every setting read or written on this screen goes
     * through it.
     */
    private lateinit var options: PortOptions
    /**
     * play, status, detail and content are assigned only by buildLayout and are replaced each time
     * it runs.
     */
    private lateinit var play: Button
    private lateinit var status: TextView
    private lateinit var detail: TextView
    private lateinit var content: LinearLayout
    /**
     * Index 0 to 3 of the tab on screen. It is written by showTab and saved under "tab".
     */
    private var tab = 0
    /**
     * True while the self-test thread runs. It disables the play and self-test buttons and makes
     * runSelfTest return at once.
     */
    private var testing = false
    /**
     * Holds the tab buttons in the same order as the showTab branches, so button i is highlighted
     * for tab i. buildLayout clears it before adding buttons again.
     */
    private val navButtons = mutableListOf<Button>()
    private val red = Color.rgb(0xCA, 0x20, 0x34)
    private val ink = Color.rgb(0xEF, 0xED, 0xE6)
    private val muted = Color.rgb(0x9C, 0x9E, 0xA2)
    /**
     * The position in this list is what is stored as graphics_profile. Both readers coerce the
     * stored int into these indices.
     */
    private val graphicsProfiles = listOf("Autom\u00E1tico (recomendado)", "Mali \u00B7 compatibilidad de 24 bits", "Unisoc \u00B7 compatibilidad de 16 bits", "Snapdragon / Adreno")

    /**
     * Pairs of a stored resolution key and its label. chooseResolution stores only the key.
     */
    private val resolutions = listOf(
        "screen720" to "Ajustada a la pantalla, 720 l\u00EDneas (sin bordes negros)",
        "screen900" to "Ajustada a la pantalla, 900 l\u00EDneas",
        "800x450" to "800 \u00D7 450 (original, m\u00E1s r\u00E1pido)",
        "1280x720" to "1280 \u00D7 720",
        "1600x900" to "1600 \u00D7 900",
        "1920x1080" to "1920 \u00D7 1080 (m\u00E1s n\u00EDtido, m\u00E1s GPU)"
    )
    /**
     * Read on every use, so it follows the current display metrics.
     */
    private val dp get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates: with a density of 1.5, px(3) is 4 and px(1) is 1.
     */
    private fun px(v: Int) = (v * dp).toInt()
    private fun tr(text: String) = UiText.t(this, text)

    /**
     * The order matters: options must exist before buildLayout reads it, and the self-test is
     * started only after the views it refreshes exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Entry.show(this)
        options = PortOptions(this)
        // On a first start the bundle is null, which gives tab 0.
        tab = savedInstanceState?.getInt("tab") ?: 0
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        buildLayout()
        // Comparing with true also covers a null intent.
        if (intent?.getBooleanExtra("selftest", false) == true) runSelfTest()
    }

    override fun onResume() {
        super.onResume()
        // Views are touched only after buildLayout has run. Refreshing here picks up changes made
        // elsewhere, such as a permission granted in Settings or the game being stopped.
        if (::play.isInitialized) { refreshStatus(); showTab(tab) }
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("tab", tab)
        super.onSaveInstanceState(out)
    }

    /**
     * Rounded rectangle with a 1 dp border. The radius is given in dp.
     */
    private fun background(color: Int, radius: Int = 14, border: Int = Color.rgb(0x30, 0x31, 0x35)) =
        GradientDrawable().apply { setColor(color); cornerRadius = px(radius).toFloat(); setStroke(px(1), border) }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun label(text: String, size: Float = 14f, color: Int = ink) =
        TextView(this).apply { this.text = tr(text); textSize = size; setTextColor(color); setLineSpacing(px(2).toFloat(), 1f) }

    /**
     * Each child fills the parent's width and wraps its height. The top margin is given in dp.
     */
    private fun add(layout: LinearLayout, v: View, top: Int = 0) =
        layout.addView(v, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(top) })

    /**
     * Accent buttons get a red fill and border, and the others a dark grey one. The label passes
     * through tr.
     */
    private fun button(text: String, accent: Boolean = false, action: () -> Unit) = Button(this).apply {
        this.text = tr(text)
        isAllCaps = false
        textSize = 14f
        minHeight = px(48)
        setTextColor(ink)
        background = background(if (accent) red else Color.rgb(0x23, 0x24, 0x28), 10, if (accent) red else Color.rgb(0x39, 0x3A, 0x3E))
        setPadding(px(14), px(8), px(14), px(8))
        setOnClickListener { action() }
    }

    /**
     * Rebuilds the whole view tree. It runs from onCreate and again after a language change. It
     * ends with refreshStatus and showTab(tab), so the new tree reopens the same tab.
     */
    private fun buildLayout() {
        navButtons.clear()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(28), px(20), px(28), px(20))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF202125.toInt(), 0xFF0C0D0F.toInt(), 0xFF191012.toInt()))
        }
        val left = ScrollView(this).apply { isFillViewport = true }
        val brand = column().apply { setPadding(0, 0, px(28), 0) }
        left.addView(brand)
        // Zero width with weights 0.40 and 0.60 splits the row width between the left column and
        // the panel.
        root.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.40f))
        add(brand, label("H2  /  ANDROID EVOLVED", 11f, red).apply { letterSpacing = 0.13f })
        add(brand, label("HITMAN 2", 36f).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); letterSpacing = 0.02f }, 16)
        add(brand, label("SILENT ASSASSIN", 12f, muted).apply { letterSpacing = 0.18f })
        add(brand, label("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", 12f, red), 10)
        add(brand, label("Tu pr\u00F3xima misi\u00F3n,\na un toque.", 23f).apply { typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) }, 10)
        status = label("Comprobando instalaci\u00F3n\u2026", 13f).also { add(brand, it, 18) }
        play = button("Jugar  \u2192", true) { launchGame() }.also { add(brand, it, 12) }
        detail = label("", 11f, muted).also { add(brand, it, 8) }
        add(brand, label("ARM64 \u00B7 OpenGL ES 3 \u00B7 ${packageManager.getPackageInfo(packageName, 0).versionName}", 10f, muted), 18)

        val panel = column().apply {
            background = background(Color.rgb(0x18, 0x19, 0x1D))
            setPadding(px(18), px(12), px(18), px(12))
        }
        root.addView(panel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.60f))
        val nav = LinearLayout(this)
        // The position of each title is the tab index passed to showTab.
        listOf("Inicio", "Controles", "Audio / GPU", "Sistema").forEachIndexed { i, title ->
            val b = button(title) { showTab(i) }.apply {
                textSize = 11f; setPadding(px(3), px(6), px(3), px(6)); navButtons += this
            }
            nav.addView(b, LinearLayout.LayoutParams(0, px(48), 1f).apply { marginEnd = px(4) })
        }
        add(panel, nav)
        val scroll = ScrollView(this)
        content = column().apply { setPadding(0, px(16), 0, px(8)) }
        scroll.addView(content)
        // Zero height with weight 1 lets the scroll view take all the height left below the tab
        // row.
        panel.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        refreshStatus()
        showTab(tab)
    }

    /**
     * Below API 30 access is treated as granted. From API 30 on, all-files access is required.
     */
    private fun storageAllowed() = Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()

    /**
     * When the game library failed to load, gameRunning is never called.
     */
    private fun running() = NativeBridge.gameLoadError == null && NativeBridge.gameRunning()

    private fun refreshStatus() {
        val active = running()
        val storage = storageAllowed()
        // Files are checked only when storage may be read. Otherwise the list is empty, so a
        // missing permission is never reported as missing files.
        val missingFiles = if (storage) options.missingFiles() else emptyList()
        val loadError = NativeBridge.gameLoadError
        // The stop message is asked for only when the engine loaded.
        val stopped = if (loadError == null) NativeBridge.gameStopMessage() else null
        // The first match wins: running, load error, stopped, no permission, missing files, ready.
        // For example, with permission granted and 5 files missing, this shows "Faltan 5 archivos
        // esenciales" in the reddish colour, and the button reads "Revisar archivos".
        status.text = tr(
            if (active) "\u25CF  Misi\u00F3n en curso" else when {
                loadError != null -> "Motor no disponible"
                stopped != null -> "El motor se ha detenido"
                !storageAllowed() -> "Falta permiso de archivos"
                missingFiles.isNotEmpty() -> "Faltan ${missingFiles.size} archivos esenciales"
                else -> "\u25CF  Listo para jugar"
            }
        )
        // Green appears only while running or when no problem at all was found.
        status.setTextColor(if (active || (loadError == null && stopped == null && storage && missingFiles.isEmpty())) 0xFFB5D6BB.toInt() else 0xFFE7B6A5.toInt())
        play.text = tr(when {
            active -> "Continuar misi\u00F3n  \u2192"
            !storageAllowed() -> "Permitir acceso  \u2192"
            missingFiles.isNotEmpty() -> "Revisar archivos  \u2192"
            else -> "Jugar  \u2192"
        })
        // The button stays enabled when permission or files are missing, because launchGame
        // handles those cases. It is disabled on a load error, after a stop, and during the
        // self-test.
        play.isEnabled = loadError == null && stopped == null && !testing
        play.alpha = if (play.isEnabled) 1f else 0.45f
        detail.text = tr(when {
            loadError != null -> loadError
            stopped != null -> "Cierra la app por completo y vuelve a abrirla. No se perder\u00E1n las partidas guardadas."
            active -> "Retoma la sesi\u00F3n actual. Los datos originales permanecen intactos."
            !storageAllowed() -> "Autoriza el acceso a tu copia del juego."
            // Lists at most the first three missing names.
            missingFiles.isNotEmpty() -> missingFiles.take(3).joinToString("\n")
            else -> "Tu copia local \u00B7 Sin descargas ni cuenta"
        })
    }

    /**
     * Refreshes first so the checks use current state. Without permission it opens the settings
     * screen. When files are missing it shows the system tab. Otherwise it starts GameActivity.
     */
    private fun launchGame() {
        refreshStatus()
        if (!storageAllowed()) { requestStorage(); return }
        // A running game skips the file check, so a session can always be resumed.
        if (!running() && options.missingFiles().isNotEmpty()) { showTab(3); return }
        // CLEAR_TOP with SINGLE_TOP brings an existing GameActivity to the front instead of
        // stacking a second one.
        startActivity(Intent(this, GameActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private fun heading(text: String, subtitle: String) {
        add(content, label(text, 22f).apply { typeface = Typeface.DEFAULT_BOLD })
        add(content, label(subtitle, 12f, muted), 6)
    }

    /**
     * Rebuilds the tab from scratch from stored values. Callers use it after each change to
     * redraw, and an index outside 0 to 3 leaves the content empty.
     */
    private fun showTab(index: Int) {
        tab = index
        content.removeAllViews()
        navButtons.forEachIndexed { i, b ->
            b.isSelected = i == index
            // The selected tab gets a dark red fill and a red border.
            b.background = background(if (i == index) 0xFF53222A.toInt() else 0xFF232428.toInt(), 10, if (i == index) red else 0xFF393A3E.toInt())
        }
        when (index) {
            0 -> {
                heading("Preparado para la misi\u00F3n", "Inicia el juego desde aqu\u00ED o contin\u00faa la sesi\u00f3n que dejaste abierta.")
                add(content, label("Idioma del launcher y los controles", 13f), 14)
                LinearLayout(this).also { row ->
                    listOf("es" to "Espa\u00F1ol", "en" to "English").forEach { (code, name) ->
                        row.addView(button(name, options.getLanguage() == code) {
                            // Stores the code and rebuilds the whole layout, so every text made
                            // through tr is produced again under the new setting.
                            options.prefs.edit().putString("language", code).apply(); buildLayout()
                        }, LinearLayout.LayoutParams(0, px(48), 1f).apply { marginEnd = px(6) })
                    }
                    add(content, row, 8)
                }
                add(content, label("Tu copia contiene el juego en espa\u00F1ol. Para jugar en ingl\u00E9s hacen falta los datos ingleses; el selector no los incluye.", 11f, muted), 8)
                toggle("Omitir logos e introducci\u00F3n", options.prefs.getBoolean("skip_intro", true)) {
                    options.prefs.edit().putBoolean("skip_intro", it).apply()
                }
                add(content, label("Se aplica al pr\u00F3ximo arranque. Las partidas se cargan desde el men\u00fa del juego.", 11f, muted), 4)
                card("Controles compactos", "Cinco botones, joystick y acciones por categor\u00EDas. C\u00E1mara m\u00E1s r\u00E1pida y ajustable.")
                add(content, button("Personalizar controles  \u2192") { showTab(1) }, 8)
                card("Mandos", controllerStatus())
            }
            1 -> {
                heading("A tu manera", "Estos ajustes tambi\u00E9n se aplican al reanudar la misi\u00f3n.")
                // Works in hundredths: a stored 1.5 shows as position 150, and the range 50 to 800
                // means 0.5× to 8.0×. Locale.ROOT keeps the decimal point a dot.
                slider("Sensibilidad de c\u00e1mara", 50, 800, (options.touch.getFloat("camera_sensitivity", TouchHudPolicy.DEFAULT_CAMERA_SENSITIVITY) * 100).toInt(), {
                    "%.1f\u00D7".format(Locale.ROOT, it / 100f)
                }) { options.touch.edit().putFloat("camera_sensitivity", it / 100f).apply() }
                // The stored value is a fraction: 60 to 160 maps to 0.6 to 1.6.
                slider("Tama\u00F1o de botones", 60, 160, (options.touch.getFloat("scale", 1f) * 100).toInt(), { "$it %" }) {
                    options.touch.edit().putFloat("scale", it / 100f).apply()
                }
                slider("Visibilidad de botones", 20, 100, (options.touch.getFloat("opacity", 0.6f) * 100).toInt(), { "$it %" }) {
                    options.touch.edit().putFloat("opacity", it / 100f).apply()
                }
                toggle("Correr al estirar el joystick", options.touch.getBoolean("joystick_run", true)) {
                    options.touch.edit().putBoolean("joystick_run", it).apply()
                }
                toggle("Respuesta h\u00E1ptica al pulsar", options.touch.getBoolean("haptics", false)) {
                    options.touch.edit().putBoolean("haptics", it).apply()
                }
                add(content, label("Para mover o elegir botones: EQUIPO \u2192 Ajustes dentro de la misi\u00f3n.", 11f, muted), 10)
            }
            2 -> {
                heading("Gr\u00E1ficos y audio", "Audio, gr\u00E1ficos, subt\u00EDtulos y clima se aplican al pr\u00F3ximo arranque del motor.")
                add(content, button("Perfil gr\u00E1fico") { chooseGraphicsProfile() }, 12)
                add(content, button("Resoluci\u00F3n interna") { chooseResolution() }, 12)
                // Replacing "x" turns "1280x720" into "1280 × 720". Keys such as "screen720"
                // contain no "x" and appear unchanged.
                add(content, label(options.getResolution().replace("x", " \u00D7 ") + if (options.getResolution() == "800x450") "  (original)" else "", 13f), 6)
                // Clamps a stored value outside the list, so 7 becomes 3.
                val profile = options.prefs.getInt("graphics_profile", 0).coerceIn(graphicsProfiles.indices)
                add(content, label(graphicsProfiles[profile], 13f), 6)
                add(content, label("Se usa el driver OpenGL ES de Android. Los perfiles Mali y Unisoc son experimentales; el modo de 16 bits puede reducir la precisi\u00F3n de profundidad.", 11f, muted), 8)
                // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
                // lower ones: 0x30002 is shown as 3.2.
                val deviceGl = (getSystemService(ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo.reqGlEsVersion
                card("Dispositivo gr\u00E1fico", "${Build.MANUFACTURER} ${Build.MODEL}\nOpenGL ES ${deviceGl ushr 16}.${deviceGl and 0xffff}")
                if (NativeBridge.gameLoadError == null) {
                    val info = NativeBridge.graphicsInfo()
                    // Matches the exact English placeholder text and swaps in the Spanish one. Any
                    // other text is shown as returned.
                    val displayInfo = if (info == "GPU information available after starting the game.") {
                        "Informaci\u00F3n del GPU disponible despu\u00E9s de iniciar el juego."
                    } else {
                        info
                    }
                    card("GPU y driver activos", displayInfo)
                }
                // Each volume is stored as an int from 0 to 100 under its own key and defaults to
                // 100.
                listOf("Voces" to "speech_volume", "M\u00FAsica" to "music_volume", "Efectos" to "effects_volume").forEach { (title, key) ->
                    slider(title, 0, 100, options.prefs.getInt(key, 100), { "$it %" }) { options.prefs.edit().putInt(key, it).apply() }
                }
                toggle("Subt\u00EDtulos", options.prefs.getBoolean("subtitles", true)) { options.prefs.edit().putBoolean("subtitles", it).apply() }
                toggle("Efectos de clima", options.prefs.getBoolean("weather", true)) { options.prefs.edit().putBoolean("weather", it).apply() }
                toggle("Mantener pantalla encendida", options.prefs.getBoolean("keep_awake", true)) { options.prefs.edit().putBoolean("keep_awake", it).apply() }
                card("Imagen sin deformaciones", "800 \u00D7 450 internos \u00B7 Proporci\u00F3n 16:9 \u00B7 OpenGL ES 3. No modifica la resoluci\u00F3n de Android.")
            }
            3 -> {
                heading("Tu instalaci\u00F3n", "Usa tu propia copia del juego. El launcher no incluye ni descarga sus archivos.")
                card("Carpeta de datos", options.getGameDir().absolutePath)
                add(content, button("Cambiar carpeta") { chooseFolder() }, 8)
                add(content, button("Permiso de acceso a archivos") { requestStorage() }, 8)
                add(content, button("Verificar archivos") { refreshStatus(); showTab(3) }, 8)
                // Uses the same permission gate as refreshStatus.
                val missing = if (storageAllowed()) options.missingFiles() else emptyList()
                card(
                    "Comprobaci\u00F3n",
                    when {
                        !storageAllowed() -> "Pendiente: autoriza el acceso a archivos."
                        missing.isEmpty() -> "Archivos esenciales encontrados. Esto no verifica todas las misiones ni la integridad completa de los datos."
                        else -> "Faltan:\n" + missing.joinToString("\n")
                    }
                )
                card("Mandos", controllerStatus())
                val selfTest = button("Autoprueba del runtime") { runSelfTest() }
                // These conditions are the same ones that make runSelfTest return early, so the
                // button is enabled only when a run can actually start.
                selfTest.isEnabled = !running() && !testing && NativeBridge.loadError == null && NativeBridge.gameLoadError == null && NativeBridge.gameStopMessage() == null
                add(content, selfTest, 8)
                add(content, label("La autoprueba comprueba el runtime; no valida la jugabilidad. Solo disponible antes de iniciar una misi\u00F3n.", 11f, muted), 8)
                // buildInfo is queried only when the native library loaded.
                if (NativeBridge.loadError == null) add(content, label(NativeBridge.buildInfo(), 10f, muted), 10)
            }
        }
    }

    /**
     * Each card is a bold title over muted text, appended to content with a 14 dp top margin.
     */
    private fun card(title: String, text: String) {
        val card = column().apply { setPadding(px(14), px(12), px(14), px(12)); background = background(0xFF222328.toInt(), 10) }
        add(card, label(title, 14f).apply { typeface = Typeface.DEFAULT_BOLD })
        add(card, label(text, 12f, muted), 4)
        add(content, card, 14)
    }

    private fun toggle(text: String, checked: Boolean, changed: (Boolean) -> Unit) {
        add(content, Switch(this).apply {
            this.text = tr(text)
            textSize = 13f
            setTextColor(ink)
            minHeight = px(48)
            isChecked = checked
            // The listener is attached after isChecked is set, so the initial state does not call
            // changed.
            setOnCheckedChangeListener { _, value -> changed(value) }
        }, 8)
    }

    /**
     * A SeekBar always starts at 0, so the range is shifted. With low 60, high 160 and initial
     * 100, max is 100 and progress is 40, and moving to 70 reports 130.
     */
    private fun slider(title: String, low: Int, high: Int, initial: Int, format: (Int) -> String, changed: (Int) -> Unit) {
        val value = label("${tr(title)}   ${format(initial.coerceIn(low, high))}", 13f)
        add(content, value, 18)
        add(content, SeekBar(this).apply {
            max = high - low
            progress = initial.coerceIn(low, high) - low
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, user: Boolean) {
                    value.text = "${tr(title)}   ${format(low + progress)}"
                    // The label follows every change, but only changes made by the user are
                    // stored.
                    if (user) changed(low + progress)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        })
    }

    /**
     * Counts devices that report a gamepad or joystick source. mapNotNull drops ids for which
     * getDevice returns null.
     */
    private fun controllerStatus(): String {
        val controllers = InputDevice.getDeviceIds().asList()
            .mapNotNull(InputDevice::getDevice)
            .filter {
                it.supportsSource(InputDevice.SOURCE_GAMEPAD) ||
                    it.supportsSource(InputDevice.SOURCE_JOYSTICK)
            }
        return "Soporte en el juego: implementado (sin probar con un mando real).\n" +
            if (controllers.isEmpty()) {
                "Android no detecta ning\u00FAn mando conectado."
            } else {
                "Android detecta: ${controllers.joinToString { it.name }}.\n" +
                    "Misi\u00F3n: stick izq. = mover, stick der. = c\u00E1mara, R2/R1 = disparar, L2 = correr, A = acci\u00F3n, B = agacharse, X = recargar, Y = inventario, L1 = sigilo, Start = pausa, Select = mapa. Men\u00FAs: cruceta, A aceptar, B atr\u00E1s."
            }
    }

    private fun chooseResolution() {
        // A stored key not in the list preselects entry 0.
        val current = resolutions.indexOfFirst { it.first == options.getResolution() }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(tr("Resoluci\u00F3n interna"))
            .setSingleChoiceItems(resolutions.map { tr(it.second) }.toTypedArray(), current) { dialog, which ->
                options.prefs.edit().putString("resolution", resolutions[which].first).apply()
                // Showing tab 2 again displays the newly stored choice.
                dialog.dismiss(); showTab(2)
            }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    private fun chooseGraphicsProfile() {
        val current = options.prefs.getInt("graphics_profile", 0).coerceIn(graphicsProfiles.indices)
        AlertDialog.Builder(this)
            .setTitle(tr("Perfil gr\u00E1fico"))
            .setSingleChoiceItems(graphicsProfiles.map(::tr).toTypedArray(), current) { dialog, which ->
                options.prefs.edit().putInt("graphics_profile", which).apply()
                dialog.dismiss(); showTab(2)
            }
            .setNegativeButton(tr("Cancelar"), null).show()
    }

    /**
     * From API 30 on, this opens the all-files-access screen for this package. The result shows up
     * through onResume.
     */
    private fun requestStorage() {
        if (Build.VERSION.SDK_INT >= 30) {
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        } else Toast.makeText(this, "Acceso disponible en esta versi\u00F3n de Android.", Toast.LENGTH_LONG).show()
    }

    /**
     * The Save listener is installed in onShowListener because getButton returns the button only
     * after show. Replacing the listener keeps the dialog open when the input is rejected.
     */
    private fun chooseFolder() {
        val input = EditText(this).apply { setText(options.getGameDir().absolutePath); setSingleLine(true) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr("Carpeta de tu copia del juego"))
            .setMessage(tr("Introduce la carpeta que contiene hitman2.exe, Hitman2.ini y Scenes."))
            .setView(input)
            .setPositiveButton(tr("Guardar"), null)
            .setNegativeButton(tr("Cancelar"), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The text is trimmed. A relative path, a path that does not exist or a plain file
                // is rejected with an error on the field.
                val folder = File(input.text.toString().trim())
                if (!folder.isAbsolute || !folder.isDirectory) {
                    input.error = tr("Introduce una carpeta existente con permiso de lectura.")
                } else {
                    // Stores the absolute path under data_path, then refreshes so the file check
                    // uses the new folder.
                    options.prefs.edit().putString("data_path", folder.absolutePath).apply()
                    dialog.dismiss(); refreshStatus(); showTab(3)
                }
            }
        }
        dialog.show()
    }

    /**
     * Returns at once when a test is running, a game is running, or either library reported an
     * error or stop. Otherwise it sets testing and refreshes so the play button is disabled before
     * the thread starts.
     */
    private fun runSelfTest() {
        if (testing || running() || NativeBridge.loadError != null || NativeBridge.gameLoadError != null || NativeBridge.gameStopMessage() != null) return
        testing = true
        refreshStatus()
        thread(name = "h2ae-selftest") {
            // Any exception becomes a failure message, so the dialog below always has text to
            // show.
            val result = try {
                NativeBridge.runSelfTest()
            } catch (error: Exception) {
                "Autoprueba fallida: ${error.message}"
            }
            // Views may be touched only on the UI thread, so the result is posted there.
            runOnUiThread {
                // If the activity was destroyed while the test ran, nothing is updated or shown.
                if (isDestroyed) return@runOnUiThread
                testing = false
                // Clearing testing and redrawing enables the buttons again and shows the system
                // tab behind the result dialog.
                refreshStatus(); showTab(3)
                AlertDialog.Builder(this)
                    .setTitle(tr("Resultado de autoprueba"))
                    .setMessage(result)
                    .setPositiveButton(tr("Cerrar"), null)
                    .show()
            }
        }
    }
}
