package android.content

import java.io.File
import java.util.Properties

/** Shim of android.content.SharedPreferences over a properties file; apply() writes it at once. */
class SharedPreferences internal constructor(private val file: File) {
    private val values = Properties().also { p -> if (file.exists()) file.inputStream().use { p.load(it) } }

    fun getBoolean(key: String, default: Boolean): Boolean =
        synchronized(values) { values.getProperty(key)?.toBooleanStrictOrNull() ?: default }

    fun getInt(key: String, default: Int): Int =
        synchronized(values) { values.getProperty(key)?.toIntOrNull() ?: default }

    fun contains(key: String): Boolean = synchronized(values) { values.containsKey(key) }

    fun edit() = Editor()

    inner class Editor {
        private val changes = LinkedHashMap<String, String?>()

        fun remove(key: String) = apply { changes[key] = null }
        fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value.toString() }
        fun putInt(key: String, value: Int) = apply { changes[key] = value.toString() }

        fun apply() = synchronized(values) {
            for ((k, v) in changes) if (v == null) values.remove(k) else values.setProperty(k, v)
            val tmp = File(file.path + ".tmp")
            tmp.outputStream().use { values.store(it, null) }
            tmp.renameTo(file) || run { file.delete(); tmp.renameTo(file) }
            Unit
        }
    }
}
