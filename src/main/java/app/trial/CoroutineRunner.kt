/*
 * Helpers for the coroutine machinery. updateThreadContext and restoreThreadContext work as a
 * pair: the value the first returns must be passed to the second on the same thread, so each
 * SlotHandler's thread local gets its earlier value back.
 */
package app.trial

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

object CoroutineRunner {
    @JvmStatic
    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.withContext(context, block)

    @JvmStatic
    fun addSuppressed(target: Throwable, exception: Throwable) {
        // Skips adding an exception to itself, which Throwable.addSuppressed rejects.
        if (target !== exception) target.addSuppressed(exception)
    }

    @JvmStatic
    fun binarySearch(size: Int, value: Int, hashes: IntArray): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            // ushr gives the right midpoint even when lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val midValue = hashes[mid]
            if (midValue < value) lo = mid + 1 else if (midValue > value) hi = mid - 1 else return mid
        }
        // When the value is absent, returns -(insertion point) - 1. For example, with hashes [3,
        // 7] and value 5 the search ends at lo = 1 and returns -2.
        return lo.inv()
    }

    @JvmStatic
    /**
     * Sets the context's SlotHandler values on this thread; [state] is the one handler or their
     * count, found from the context when null. Returns what [restoreThreadContext] needs.
     */
    fun updateThreadContext(context: CoroutineContext, state: Any?): Any? {
        // The fold yields 0 for no handlers, the handler itself for one, and an Int count from two
        // on. For example, three handlers fold 0 → h1 → 2 → 3.
        val found = state ?: context.fold<Any>(0) { acc, e -> if (e !is SlotHandler) acc else if (acc == 0) e else (acc as? Int ?: 1) + 1 }
        if (found == 0) return NO_THREAD_ELEMENTS
        if (found !is Int) return (found as SlotHandler).updateThreadContext(context)
        val table = SlotTable(found, SlotContext(context))
        var i = 0
        context.fold(Unit) { _, e ->
            if (e is SlotHandler) {
                table.slots[i] = e.updateThreadContext(context)
                table.handlers[i++] = e
            }
        }
        return table
    }

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, state: Any?) {
        when {
            state === NO_THREAD_ELEMENTS -> {}
            // Handlers are restored in the reverse of the order they were updated, so a thread
            // local shared by several handlers ends with the value it had before any of them ran.
            state is SlotTable -> for (i in state.handlers.indices.reversed()) state.handlers[i].restoreThreadContext(context, state.slots[i])
            else -> context.fold<SlotHandler?>(null) { found, e -> found ?: e as? SlotHandler }!!.restoreThreadContext(context, state)
        }
    }

    private val NO_THREAD_ELEMENTS = CompletionState("NO_THREAD_ELEMENTS", 1)
}
