/*
 * Runs tasks on one shared fixed-size pool and counts, per PoolKey, how many tasks of that kind
 * are queued or running. add raises the key's count before it submits the task. When the task
 * ends, the count drops and the optional listener gets the new value, so 0 means every task under
 * that key has finished.
 */
package jp.pelleria.support

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

class ThreadPoolManager private constructor() {
    enum class PoolKey {
        Init,
        Release,
        Dialog,
        Download,
        Delete,
    }

    companion object {
        @JvmStatic
        val instance = ThreadPoolManager()
    }

    private val numberOfCores = Runtime.getRuntime().availableProcessors()
    private val queue = LinkedBlockingQueue<Runnable>()
    /**
     * Core and maximum size are both the core count and the queue is unbounded, so extra tasks
     * wait instead of starting more threads.
     */
    private val threadPool = ThreadPoolExecutor(numberOfCores, numberOfCores, 1, TimeUnit.SECONDS, queue)
    private val poolCountMap: HashMap<PoolKey, Int> = hashMapOf()

    // 登録されたキーのスレッドカウントをインクリメントもしくはデクリメントする
    @Synchronized
    private fun incrementPoolCountMap(key: PoolKey, invert: Boolean): Int {
        // The !! relies on init having stored 0 for every key. @Synchronized stops concurrent
        // updates from losing counts.
        val newCount = poolCountMap[key]!! + (if (invert) -1 else 1)
        poolCountMap[key] = newCount
        return newCount
    }

    // スレッドのカウントと実行したいブロックを指定
    fun add(key: PoolKey, runnable: Runnable, completeListener: CompleteListener?) {
        incrementPoolCountMap(key, false)
        threadPool.execute {
            try {
                // If run throws, finally still lowers the count and notifies the listener;
                // onComplete runs on the pool thread.
                runnable.run()
            } finally {
                // 終了時にデクリメントする、０ならそのキーの処理は全て終了済みということ
                val newCount = incrementPoolCountMap(key, true)

                // 処理が完了したことを通知する
                completeListener?.onComplete(newCount)
            }
        }
    }

    interface CompleteListener {
        fun onComplete(runningCount: Int)
    }

    init {
        for (key in PoolKey.values()) {
            poolCountMap[key] = 0
        }
    }
}
