package android.content.res

import java.io.FileNotFoundException
import java.io.InputStream

/** Shim of android.content.res.AssetManager: assets are classpath resources. */
class AssetManager {
    fun open(name: String): InputStream =
        AssetManager::class.java.getResourceAsStream("/" + name.removePrefix("/")) ?: throw FileNotFoundException(name)
}
