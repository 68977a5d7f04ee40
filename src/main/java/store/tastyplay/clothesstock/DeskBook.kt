/*
 * Keeps the stock book as one JSON document in app storage, read once at construction and exposed
 * as Compose state. Any read failure, including the size cap or a schema other than 1, sets
 * locked: saves then return false, and backup returns the raw file bytes. When neither the file
 * nor its .bak copy exists, seed supplies the document.
 */
package store.tastyplay.clothesstock

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class DeskBook(private val context: Context, seed: () -> JSONObject) {
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))
    private val loaded = runCatching {
        if (!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists()) null
        else atomic.openRead().use { input ->
            val bytes = ByteArrayOutputStream().also { out ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    // Going past the 2,000,000-byte cap throws inside runCatching, so an oversized
                    // file locks the book instead of loading part of it.
                    require(out.size() + n <= 2_000_000)
                    out.write(buf, 0, n)
                }
            }.toByteArray()
            JSONObject(bytes.toString(Charsets.UTF_8)).also { require(it.getInt("schema") == 1) }
        }
    }
    val locked = loaded.isFailure
    var document by mutableStateOf(loaded.getOrNull() ?: seed()); private set
    var error by mutableStateOf(if (locked) "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку." else ""); private set

    fun save(value: JSONObject): Boolean {
        if (locked) return false
        return runCatching {
            require(value.getInt("schema") == 1)
            val bytes = value.toString(2).toByteArray(Charsets.UTF_8)
            require(bytes.size <= 2_000_000)
            var stream: FileOutputStream? = null
            try {
                stream = atomic.startWrite()
                stream.write(bytes)
                atomic.finishWrite(stream)
            } catch (error: Exception) {
                // stream is still null when startWrite itself threw, so only a write that actually
                // started is rolled back.
                stream?.let(atomic::failWrite)
                throw error
            }
        }.onFailure {
            error = "Не удалось сохранить книгу. Проверьте место на устройстве."
        }.onSuccess {
            // Parsing the serialized text gives document its own copy, so later changes to the
            // caller's object do not reach it.
            document = JSONObject(value.toString()); error = ""
        }.isSuccess
    }

    fun copy(): JSONObject = JSONObject(document.toString())
    fun backup(): ByteArray = if (locked) atomic.readFully() else document.toString(2).toByteArray(Charsets.UTF_8)
}
