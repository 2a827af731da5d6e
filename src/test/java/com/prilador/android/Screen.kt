package com.prilador.android

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Test helpers: the app's views found by their text, the main looper, the host's storage and a game folder. */
val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs(name: String = "port_options") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

fun Activity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.view(text: String) = window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == text }

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Resets the engine stand-in and gives the host an external storage folder, as a device has. */
fun host() {
    ShadowNativeBridge.reset()
    ShadowEnvironment.addExternalDir("sdcard")
}

fun denyStorage() = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
    "android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)

/** A data folder holding the files that PortOptions.missingFiles names, stored as data_path. */
fun gameData(ini: String = "DefaultScene=AllLevels/Logos.gms\r\nResolution 800x450\r\nMyLine 1\r\n"): File {
    val dir = File(app.cacheDir, "game")
    prefs().edit().putString("data_path", dir.absolutePath).commit()
    PortOptions(app).missingFiles().forEach { File(dir, it).apply { parentFile!!.mkdirs(); writeText("x") } }
    File(dir, "Hitman2.ini").writeText(ini, Charsets.ISO_8859_1)
    return dir
}
