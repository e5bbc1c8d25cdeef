package android.content

import java.io.File

/**
 * The app's own folder: `-Dtessera.home` when set (so two instances can run on one machine),
 * else %LOCALAPPDATA%\Tessera on Windows, else $XDG_DATA_HOME/tessera or ~/.local/share/tessera.
 * Created when missing.
 */
object AppDirs {
    val root: File by lazy {
        val set = System.getProperty("tessera.home")
        val dir = when {
            !set.isNullOrBlank() -> File(set)
            System.getProperty("os.name").startsWith("Windows") && System.getenv("LOCALAPPDATA") != null ->
                File(System.getenv("LOCALAPPDATA"), "Tessera")
            !System.getenv("XDG_DATA_HOME").isNullOrBlank() -> File(System.getenv("XDG_DATA_HOME"), "tessera")
            else -> File(System.getProperty("user.home"), ".local/share/tessera")
        }
        dir.mkdirs()
        dir
    }
}
