/*
 * Downloads one URL into a file as a task on ThreadPoolManager's Download pool. Any status outside
 * 200–299, or any I/O error, reaches onFailure. Only a finished copy reaches onSuccess, and both
 * callbacks run on the thread that runs the task.
 */
package jp.pelleria.file

import android.content.Context
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import jp.pelleria.support.ThreadPoolManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@Suppress("UNUSED_PARAMETER")
class FileManager(context: Context) {
    /**
     * GETs url into file on the Download pool, then calls onSuccess with the file, or onFailure on
     * an error status or an I/O failure.
     */
    fun download(url: String, file: File, onSuccess: OnSuccessListener<File>, onFailure: OnFailureListener) {
        ThreadPoolManager.instance.add(ThreadPoolManager.PoolKey.Download, Runnable {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // A 404 or 500 becomes an IOException before the file is opened, so the target
                    // is neither created nor overwritten.
                    if (connection.responseCode !in 200..299) {
                        throw IOException("HTTP ${connection.responseCode} for $url")
                    }
                    // use closes both streams even when copyTo fails; the file may then hold part
                    // of the body while onFailure is called.
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                onFailure.onFailure(e)
                return@Runnable
            }
            // Called outside the try, so an exception thrown by onSuccess is not reported as a
            // download failure.
            onSuccess.onSuccess(file)
        }, null)
    }
}
