/*
 * Rewrites INI lines so each override key appears once with its value, keeping all other lines in
 * order and appending overrides with no matching line.
 */
package com.prilador.android

/** Renders INI lines with overrides applied; overrides not found in the lines are appended. */
object GameProfile {
    /**
     * Group 1 is the key, followed by "=" or whitespace: "Width = 800" and "Width 800" both give
     * "Width".
     */
    private val setting = Regex("""^\s*([^\s=]+)(?:\s*=\s*|\s+)(.*)$""")

    fun render(lines: List<String>, overrides: Map<String, String>): String {
        val pending = overrides.toMutableMap()
        val output = mutableListOf<String>()
        for (line in lines) {
            val key = setting.find(line)?.groupValues?.get(1)
                ?.let { parsed -> overrides.keys.firstOrNull { it.equals(parsed, ignoreCase = true) } }
            if (key == null) { output += line; continue }
            // Only the first matching line is replaced; later duplicates and empty-valued
            // overrides are dropped.
            pending.remove(key)?.takeIf { it.isNotEmpty() }?.also { output += format(key, it) }
        }
        pending.forEach { (key, value) -> if (value.isNotEmpty()) output += format(key, value) }
        return output.joinToString("\r\n") + "\r\n"
    }

    private fun format(key: String, value: String): String =
        if (key == "DefaultScene") "$key=$value" else "$key $value"
}
