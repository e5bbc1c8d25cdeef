package android.content

import android.content.pm.PackageManager
import android.content.res.AssetManager
import java.io.File

/**
 * Minimal shim of android.content.Context: one process-wide instance whose folders lie under
 * [AppDirs.root] and whose assets are classpath resources.
 */
open class Context {
    val applicationContext: Context get() = this
    val filesDir: File get() = dir("files")
    val cacheDir: File get() = dir("cache")
    val contentResolver = ContentResolver()
    val packageManager = PackageManager()
    val assets = AssetManager()

    /** There is no external storage on the desktop, so files live in [filesDir]. */
    fun getExternalFilesDir(type: String?): File = filesDir

    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        synchronized(prefs) { prefs.getOrPut(name) { SharedPreferences(File(dir("prefs"), "$name.properties")) } }

    /** Desktop programs hold every permission the code asks for. */
    fun checkSelfPermission(permission: String): Int = PackageManager.PERMISSION_GRANTED

    private val prefs = HashMap<String, SharedPreferences>()

    private fun dir(name: String) = File(AppDirs.root, name).also { it.mkdirs() }

    companion object {
        const val MODE_PRIVATE = 0
        val app: Context = Context()
    }
}
