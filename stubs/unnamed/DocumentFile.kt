// Stand-in for androidx.documentfile's DocumentFile (Android-only, served by no registry here), for
// trees on the file system, as DocumentFile.fromFile does.
package unnamed

import android.net.Uri
import java.io.File

class DocumentFile(val file: File) {
    fun getName(): String? = file.name
    fun exists(): Boolean = file.exists()
    fun isDirectory(): Boolean = file.isDirectory
    fun length(): Long = file.length()
    fun listFiles(): Array<DocumentFile> = file.listFiles().orEmpty().map(::DocumentFile).toTypedArray()
    fun delete(): Boolean = file.deleteRecursively()

    companion object {
        // Reads the path as a file, while androidx asks document providers.
        fun fromTreeUri(uri: Uri?): DocumentFile? = uri?.path?.let { DocumentFile(File(it)) }
    }
}
