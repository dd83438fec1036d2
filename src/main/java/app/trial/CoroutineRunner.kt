package app.trial

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object CoroutineRunner {
    @JvmStatic
    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.withContext(context, block)

    @JvmStatic
    fun addSuppressed(target: Throwable, exception: Throwable) {
        TODO("owner: issue 10")
    }

    @JvmStatic
    fun binarySearch(size: Int, value: Int, hashes: IntArray): Int = TODO("owner: issue 10")

    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, state: Any?): Any? = TODO("owner: issue 10")

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, state: Any?) {
        TODO("owner: issue 10")
    }
}
