/*
 * Translates Spanish launcher and in-game control text into English by trying a series of lookups
 * in a fixed order, each returning as soon as it matches. An exact whole-string lookup in a table
 * comes first. Next come a pattern for the missing-files count, then a short list of known message
 * prefixes whose variable tail is kept. Last, multi-line text is split and each line translated on
 * its own. Anything still unmatched comes back unchanged, so callers can pass any string and
 * always get displayable text. Nothing changes after initialisation, so repeated calls with the
 * same input give the same result.
 */
package com.prilador.android

/**
 * Kotlin object, so there is a single instance; its only state is the read-only table built on
 * first use, and translate needs no setup or call order.
 */
object EnglishUi {
    /**
     * Keys must equal the Spanish text exactly as it reaches translate, including case, accents,
     * arrows, bullets, double spaces and embedded newlines. Editing a Spanish UI string without
     * editing its key here makes the exact lookup miss, and the text then falls through to the
     * later steps, usually coming back untranslated. Keys joined with + below still form one key,
     * matched as the whole concatenated paragraph. A few entries map a string to itself, which
     * returns the same text the final fallback would. With mapOf, a repeated key would keep only
     * the last pair.
     */
    private val words = mapOf(
        "Audio / GPU" to "Audio / GPU",
        "Gráficos y audio" to "Graphics and audio",
        "Audio, gráficos, subtítulos y clima se aplican al próximo arranque del motor." to
            "Audio, graphics, subtitles and weather apply at the next engine start.",
        "Perfil gráfico" to "Graphics profile",
        "Automático (recomendado)" to "Automatic (recommended)",
        "Mali · compatibilidad de 24 bits" to "Mali · 24-bit compatibility",
        "Unisoc · compatibilidad de 16 bits" to "Unisoc · 16-bit compatibility",
        "Se usa el driver OpenGL ES de Android. Los perfiles Mali y Unisoc son experimentales; el modo de 16 bits puede reducir la precisión de profundidad." to
            "Uses the Android OpenGL ES driver. Mali and Unisoc profiles are experimental; 16-bit mode may reduce depth precision.",
        "Dispositivo gráfico" to "Graphics device",
        "GPU y driver activos" to "Active GPU and driver",
        "GPU information available after starting the game." to "GPU information available after starting the game.",
        "Información del GPU disponible después de iniciar el juego." to
            "GPU information available after starting the game.",
        "No se pudo aplicar el perfil gráfico. Cierra la app por completo y vuelve a abrirla." to
            "Could not apply the graphics profile. Fully close and reopen the app.",

        "Inicio" to "Home",
        "Controles" to "Controls",
        "Audio / pantalla" to "Audio / display",
        "Sistema" to "System",
        "Tu próxima misión,\na un toque." to "Your next mission,\none tap away.",
        "Comprobando instalación…" to "Checking installation…",
        "Jugar  →" to "Play  →",
        "●  Misión en curso" to "●  Mission in progress",
        "Motor no disponible" to "Engine unavailable",
        "El motor se ha detenido" to "The engine has stopped",
        "Falta permiso de archivos" to "Storage permission required",
        "●  Listo para jugar" to "●  Ready to play",
        "Continuar misión  →" to "Continue mission  →",
        "Permitir acceso  →" to "Allow access  →",
        "Revisar archivos  →" to "Check files  →",
        "Cierra la app por completo y vuelve a abrirla. No se perderán las partidas guardadas." to
            "Fully close and reopen the app. Saved games will be preserved.",
        "Retoma la sesión actual. Los datos originales permanecen intactos." to
            "Resume your current session. Original game files remain unchanged.",
        "Autoriza el acceso a tu copia del juego." to "Allow access to your game files.",
        "Tu copia local · Sin descargas ni cuenta" to "Your local copy · No downloads or account",
        "Preparado para la misión" to "Ready for the mission",
        "Inicia el juego desde aquí o continúa la sesión que dejaste abierta." to
            "Start the game here or resume your open session.",
        "Omitir logos e introducción" to "Skip logos and introduction",
        "Se aplica al próximo arranque. Las partidas se cargan desde el menú del juego." to
            "Applies at the next engine start. Load saves from the game menu.",
        "Controles compactos" to "Compact controls",
        "Cinco botones, joystick y acciones por categorías. Cámara más rápida y ajustable." to
            "Five buttons, a joystick and grouped actions. Faster, adjustable camera.",
        "Personalizar controles  →" to "Customize controls  →",
        "Mandos" to "Controllers",
        "A tu manera" to "Make it yours",
        "Estos ajustes también se aplican al reanudar la misión." to
            "These settings also apply when resuming a mission.",
        "Sensibilidad de cámara" to "Camera sensitivity",
        "Tamaño de botones" to "Button size",
        "Visibilidad de botones" to "Button visibility",
        "Correr al estirar el joystick" to "Run beyond the joystick edge",
        "Respuesta háptica al pulsar" to "Haptic feedback",
        "Para mover o elegir botones: EQUIPO → Ajustes dentro de la misión." to
            "Move or pin buttons in a mission: GEAR → Settings.",
        "Audio y pantalla" to "Audio and display",
        "Audio, subtítulos y clima se aplican al próximo arranque del motor." to
            "Audio, subtitles and weather apply at the next engine start.",
        "Voces" to "Speech",
        "Música" to "Music",
        "Efectos" to "Effects",
        "Subtítulos" to "Subtitles",
        "Efectos de clima" to "Weather effects",
        "Mantener pantalla encendida" to "Keep screen awake",
        "Imagen sin deformaciones" to "Undistorted picture",
        "Resolución interna" to "Internal resolution",
        "Ajustada a la pantalla, 720 líneas (sin bordes negros)" to "Fitted to the screen, 720 lines (no black bars)",
        "Ajustada a la pantalla, 900 líneas" to "Fitted to the screen, 900 lines",
        "800 × 450 (original, más rápido)" to "800 × 450 (original, faster)",
        "1920 × 1080 (más nítido, más GPU)" to "1920 × 1080 (sharper, more GPU)",
        "800 × 450 internos · Proporción 16:9 · OpenGL ES 3. No modifica la resolución de Android." to
            "800 × 450 internal · 16:9 aspect ratio · OpenGL ES 3. Android resolution is unchanged.",
        "Tu instalación" to "Your installation",
        "Usa tu propia copia del juego. El launcher no incluye ni descarga sus archivos." to
            "Use your own game copy. This launcher does not include or download game files.",
        "Carpeta de datos" to "Game data folder",
        "Cambiar carpeta" to "Change folder",
        "Permiso de acceso a archivos" to "Storage access permission",
        "Verificar archivos" to "Check files",
        "Comprobación" to "File check",
        "Pendiente: autoriza el acceso a archivos." to "Pending: allow storage access.",
        "Archivos esenciales encontrados. Esto no verifica todas las misiones ni la integridad completa de los datos." to
            "Essential files found. This does not verify every mission or full file integrity.",
        "Autoprueba del runtime" to "Runtime self-test",
        "La autoprueba comprueba el runtime; no valida la jugabilidad. Solo disponible antes de iniciar una misión." to
            "This test checks the runtime, not gameplay. Available only before starting a mission.",
        "Soporte en el juego: implementado (sin probar con un mando real)." to
            "In-game support: implemented (not tested with a real controller).",
        "Misión: stick izq. = mover, stick der. = cámara, R2/R1 = disparar, L2 = correr, A = acción, B = agacharse, X = recargar, Y = inventario, L1 = sigilo, Start = pausa, Select = mapa. Menús: cruceta, A aceptar, B atrás." to
            "Mission: left stick = move, right stick = camera, R2/R1 = fire, L2 = run, A = action, B = crouch, X = reload, Y = inventory, L1 = sneak, Start = pause, Select = map. Menus: D-pad, A accept, B back.",
        "Android no detecta ningún mando conectado." to "Android detects no connected controllers.",
        "Acceso disponible en esta versión de Android." to
            "Storage access is available on this Android version.",
        "Carpeta de tu copia del juego" to "Your game copy folder",
        "Introduce la carpeta que contiene hitman2.exe, Hitman2.ini y Scenes." to
            "Enter the folder containing hitman2.exe, Hitman2.ini and Scenes.",
        "Introduce una carpeta existente con permiso de lectura." to
            "Enter an existing folder with read access.",
        "Guardar" to "Save",
        "Cancelar" to "Cancel",
        "Cerrar" to "Close",
        "Resultado de autoprueba" to "Self-test results",
        "Idioma" to "Language",
        "Idioma del launcher y los controles" to "Launcher and controls language",
        "El cambio de interfaz es inmediato. Los textos y voces del juego dependen de los archivos instalados." to
            "Interface changes apply immediately. Game text and speech depend on installed game files.",
        "Tu copia contiene el juego en español. Para jugar en inglés hacen falta los datos ingleses; el selector no los incluye." to
            "Your game copy is Spanish. Playing in English requires English game data, which this selector does not include.",
        "Disparar" to "Fire",
        "Acción" to "Action",
        "Agacharse" to "Crouch",
        "Correr" to "Run",
        "Inventario" to "Inventory",
        "Pausa" to "Pause",
        "Recargar" to "Reload",
        "Sigilo" to "Sneak",
        "Inclinar izq." to "Lean left",
        "Inclinar der." to "Lean right",
        "Inv. rápido" to "Quick inventory",
        "Cuerpo a cuerpo" to "Melee",
        "Pistolas" to "Pistols",
        "Subfusiles" to "SMGs",
        "Rifles" to "Rifles",
        "Prismáticos" to "Binoculars",
        "Visión nocturna" to "Night vision",
        "Ganzúa" to "Lockpick",
        "Soltar" to "Drop",
        "Mapa" to "Map",
        "Informe" to "Briefing",
        "Cámara" to "Camera",
        "Correr (alternar)" to "Toggle run",
        "Acción anterior" to "Previous action",
        "Acción siguiente" to "Next action",
        "Arriba" to "Up",
        "Abajo" to "Down",
        "Izquierda" to "Left",
        "Derecha" to "Right",
        "Aceptar" to "Accept",

        "Equipo" to "Gear",
        "Acciones" to "Actions",
        "Vista" to "View",
        "SALTAR  ▶▶" to "SKIP  ▶▶",
        "LISTO" to "DONE",
        "⋯ EQUIPO" to "⋯ GEAR",
        "CORRER" to "RUN",
        "ESTIRA PARA CORRER" to "EXTEND TO RUN",
        "CONTROLES · tocar fuera para cerrar" to "CONTROLS · tap outside to close",
        "⚙ Ajustes" to "⚙ Settings",
        "Elegir botones en pantalla…" to "Choose on-screen buttons…",
        "Mover botones" to "Move buttons",
        "Tamaño…" to "Size…",
        "Transparencia…" to "Opacity…",
        "Correr con joystick: activado" to "Joystick running: on",
        "Correr con joystick: desactivado" to "Joystick running: off",
        "Restaurar diseño compacto" to "Reset compact layout",
        "Ayuda de controles" to "Controls help",
        "Sensibilidad de cámara…" to "Camera sensitivity…",
        "Controles táctiles" to "Touch controls",
        "Tamaño de los botones" to "Button size",
        "Transparencia (a la derecha, más visibles)" to "Opacity (more visible to the right)",
        "Entendido" to "Got it",
        "Listo" to "Done",
        "Botones en pantalla (los demás van al panel «⋯»)" to
            "On-screen buttons (others appear in the drawer)",
        "No se pudo conectar la superficie de Android." to "Could not attach the Android surface.",
        "No se pudo iniciar el hilo del juego." to "Could not start the game thread.",
        "El motor del juego se ha detenido." to "The game engine has stopped.",
        "Cierra la app por completo y vuelve a abrirla." to
            "Fully close and reopen the app.",
        "Mueve el joystick para caminar. Arrastra hacia delante más allá del borde para " +
            "correr; vuelve al centro para caminar. Puedes desactivarlo y fijar Correr en " +
            "pantalla.\n\nArrastra por la zona libre para mirar. Disparar, Acción y " +
            "Agacharse funcionan mientras mantienes el dedo.\n\nEQUIPO abre todas las " +
            "acciones por categorías. Las acciones mantenidas, como Inventario, se sueltan " +
            "al levantar el dedo. Toca fuera para cerrar. Pausa abre el menú del juego.\n\n" +
            "Los ajustes permiten fijar acciones, moverlas y cambiar tamaño y transparencia." to
            "Move the joystick to walk. Drag forwards beyond the edge to run; move back towards " +
            "the centre to walk. You can disable this and pin Run instead.\n\nDrag an empty " +
            "area to look around. Hold Fire, Action or Crouch to use them.\n\nGEAR opens " +
            "grouped actions. Held actions such as Inventory release when you lift your " +
            "finger. Tap outside to close. Pause opens the game menu.\n\nSettings let you pin, " +
            "move and resize controls and adjust opacity.",
    )

    /**
     * Returns the English form of source, or source itself when no rule applies. The order of the
     * steps matters: earlier, more specific rules win over the generic newline split at the end.
     */
    fun translate(source: String): String {
        // Exact match is checked first, so whole multi-line entries such as "Tu próxima misión,\na
        // un toque." are translated as one unit before the newline split could break them apart.
        words[source]?.let { return it }
        // matchEntire needs the whole string to fit the pattern. "Faltan 3 archivos esenciales"
        // matches, but the same text with a trailing period or extra words does not, and falls
        // through to the prefix and newline steps.
        Regex("""Faltan (\d+) archivos esenciales""").matchEntire(source)?.let {
            // The captured digits are copied as they are into the English sentence, so "Faltan 12
            // archivos esenciales" becomes "12 essential files missing". The number is never
            // parsed, so very long digit strings cannot overflow.
            return "${it.groupValues[1]} essential files missing"
        }
        // The map is built on each call, and mapOf keeps insertion order, so firstOrNull below
        // tests these prefixes in the order written. None of them is a prefix of another, so at
        // most one can match a given string.
        val prefixes = mapOf(
            "Faltan:\n" to "Missing:\n",
            "Android detecta: " to "Android detects: ",
            "Autoprueba fallida: " to "Self-test failed: ",
            "No se pudo cargar el motor: " to "Could not load the engine: ",
            "No se pudo leer o escribir el perfil: " to "Could not read or write the profile: ",
        )
        // Only the matching prefix is translated. The rest of the message stays as given, apart
        // from one fixed Spanish sentence replaced wherever it appears. For example, "Android
        // detecta: Mando X. Aún no se traducen sus botones ni sticks al juego." becomes "Android
        // detects: Mando X. Its buttons and sticks are not mapped to the game yet." Since this
        // step runs before the newline split, the list after "Faltan:\n" is kept line for line as
        // given, not translated.
        prefixes.entries.firstOrNull { source.startsWith(it.key) }?.let { (prefix, replacement) ->
            return replacement + source.removePrefix(prefix).replace(
                ". Aún no se traducen sus botones ni sticks al juego.",
                ". Its buttons and sticks are not mapped to the game yet.",
            )
        }
        // The generic fallback for multi-line text no earlier step recognised. Each line is
        // handled by the same rules, so "Inicio\nSistema" becomes "Home\nSystem", while lines with
        // no entry keep their original text.
        if ('\n' in source) {
            // The recursion stops after one level because lines produced by split contain no
            // newline. Empty lines from "\n\n" come back empty through the final return, so
            // joining with "\n" keeps the original line structure and blank-line spacing.
            return source.split('\n').joinToString("\n") { line -> translate(line) }
        }
        // Unknown text, text that is already English and the empty string are all returned
        // unchanged, so a missing table entry shows the Spanish original and raises no error.
        return source
    }
}
