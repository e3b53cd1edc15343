// Stand-in for androidx.documentfile's DocumentFile (Android-only, served by no registry here), for
// trees on the file system, as DocumentFile.fromFile does.
package unnamed

import android.net.Uri
import java.io.File

class DocumentEntry(val file: File) {
    fun getName(): String? = file.name
    fun exists(): Boolean = file.exists()
    fun isDirectory(): Boolean = file.isDirectory
    fun listEntries(): Array<DocumentEntry> = file.listFiles().orEmpty().map(::DocumentEntry).toTypedArray()
    fun delete(): Boolean = file.deleteRecursively()

    companion object {
        fun fromTreeUri(uri: Uri?): DocumentEntry? = uri?.path?.let { DocumentEntry(File(it)) }
    }
}
