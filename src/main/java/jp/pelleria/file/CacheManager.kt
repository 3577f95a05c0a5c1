package jp.pelleria.file

import android.content.Context
import jp.pelleria.support.ResourceManager
import jp.pelleria.support.ThreadPoolManager

class CacheManager(private val context: Context) {
    /**
     * Deletes, on the Delete pool, what the app no longer uses: anything in the files folder that
     * is not the folder of a ResourceManager.Type (archives left behind) and all of the cache folder.
     */
    fun deleteUnusedFilesAll() {
        ThreadPoolManager.instance.add(ThreadPoolManager.PoolKey.Delete, Runnable {
            val used = ResourceManager.Type.values().map { it.name }
            // Names must match a Type exactly, so an archive such as sounds_v2.zip is deleted
            // while the sounds folder stays; a folder that cannot be listed is skipped.
            context.filesDir.listFiles()?.filter { it.name !in used }?.forEach { it.deleteRecursively() }
            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }, null)
    }
}
