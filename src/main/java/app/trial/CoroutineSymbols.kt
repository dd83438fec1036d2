package app.trial

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/** A named sentinel value of the coroutine machinery. */
class CompletionState(private val name: String, val kind: Int) {
    override fun toString() = "<$name>"
}

class EmptyMarker

interface StateMarker

/** A list node; the list head is never cleared. */
abstract class BaseFlag {
    abstract fun isCleared(): Boolean
}

/** An incomplete job state: whether it is active, and its list if it has one. */
interface FlagSource {
    fun isSet(): Boolean

    fun getFlag(): ConstantTrueFlag?
}

class CancelFlagState(private val set: Boolean) : FlagSource {
    override fun isSet() = set

    override fun getFlag(): ConstantTrueFlag? = null
}

object ChannelSymbols {
    @JvmField
    val NO_RECEIVE_RESULT = CompletionState("NO_RECEIVE_RESULT", 1)

    @JvmField
    val CHANNEL_CLOSED = CompletionState("CHANNEL_CLOSED", 1)
}

object ReuseSymbols {
    @JvmField
    val CLAIMED = CompletionState("REUSABLE_CLAIMED", 1)
}

/** The failure case of a result. */
class ResultFailure(@JvmField val exception: Throwable) : Serializable

class LockedLazy(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

/** A keyed set's storage: key i sits at array[i], with hashes sorted. */
class HashBucketArray(@JvmField var size: Int, @JvmField var hashes: IntArray, @JvmField var array: Array<Any?>)

fun interface UndeliveredElementHandler {
    fun handle(element: Any?)
}

class HandlerFailure(message: String, cause: Throwable) : RuntimeException(message, cause)

/** The coroutine context named in a report to the thread's uncaught-exception handler. */
class ThreadContextWrapper(context: CoroutineContext) : RuntimeException(context.toString())

object ExceptionHandlers {
    /** Told of every uncaught coroutine exception before the thread's handler. */
    @JvmField
    val handlers: MutableList<Handler> = java.util.concurrent.CopyOnWriteArrayList()

    fun interface Handler {
        fun handleException(exception: Throwable, context: CoroutineContext)
    }
}
