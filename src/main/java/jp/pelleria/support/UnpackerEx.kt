package jp.pelleria.support

import org.zeroturnaround.zip.NameMapper
import org.zeroturnaround.zip.ZipEntryCallback
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry

/**
 * Writes each entry under toDir at the name the mapper gives (none for a null name) and makes what
 * it writes, with its folders, readable by all so that the media player can open the files.
 */
class UnpackerEx(private val toDir: File, private val nameMapper: NameMapper) : ZipEntryCallback {
    override fun process(input: InputStream, zipEntry: ZipEntry) {
        val name = nameMapper.map(zipEntry.name) ?: return
        val file = File(toDir, name)
        if (zipEntry.isDirectory) {
            file.mkdirs()
        } else {
            // Parent folders are made here too, because a file entry may come before its folder's
            // entry or without one.
            file.parentFile?.mkdirs()
            file.outputStream().use { input.copyTo(it) }
        }
        var written: File? = file
        // Marks the file and every folder above it, up to and including toDir. Example: with toDir
        // files/sounds and entry a/b.wav, it marks b.wav, a and sounds, then stops at files.
        while (written != null && written != toDir.parentFile) {
            written.setReadable(true, false)
            // Folders also need execute permission so others can reach the files inside.
            if (written.isDirectory) written.setExecutable(true, false)
            written = written.parentFile
        }
    }
}
