/*
 * Returns the source text unchanged unless the shared port_options language is "en", in which case
 * EnglishUi translates it.
 */
package com.prilador.android

import android.content.Context

/** Small app-level language selector: source text is Spanish and is
 *  translated when English is chosen. */
object UiText {
    fun t(context: Context, source: String): String {
        val prefs = context.getSharedPreferences("port_options", Context.MODE_PRIVATE)
        return if (prefs.getString("language", "es") == "en") EnglishUi.translate(source) else source
    }
}
