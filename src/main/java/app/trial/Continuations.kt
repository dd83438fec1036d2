package app.trial

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.jvm.internal.FunctionBase
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ThreadContextElement

interface ContinuationCallback : Continuation<Any?>

/** A suspending function of one value, called with its continuation. */
interface SuspendingFunction {
    fun invoke(value: Any?, continuation: ContinuationCallback): Any?
}

/** A compiled suspend lambda, whose arity is known. */
interface SuspendLambdaMarker : FunctionBase<Any?>

interface Suspendable

interface SuspendOwner {
    fun runSuspending(collector: SuspendingFunction?, continuation: Continuation<*>): Any?
}

interface SuspendBlock {
    suspend operator fun invoke(collector: ValueCollector, cause: Throwable?)
}

/** The frame a block started in place runs in: resumes [completion] under [context]. */
class FrameContinuation(private val completion: ContinuationCallback, override val context: CoroutineContext) :
    ContinuationCallback, CoroutineStackFrame {
    override val callerFrame get() = completion as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}

/** A coroutine started undispatched: restores the thread context saved in it before resuming [delegate]. */
class UndispatchedCoroutine(override val context: CoroutineContext, private val delegate: ContinuationCallback) :
    ContinuationCallback, CoroutineStackFrame {
    @JvmField
    var savedContext: CoroutineContext? = null
    @JvmField
    var savedState: Any? = null

    override val callerFrame get() = delegate as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    fun saveThreadContext(context: CoroutineContext, state: Any?) {
        savedContext = context
        savedState = state
    }

    override fun resumeWith(result: Result<Any?>) {
        savedContext?.let { CoroutineRunner.restoreThreadContext(it, savedState) }
        savedContext = null
        delegate.resumeWith(result)
    }
}

/** A dispatched coroutine's frame: the search for an undispatched caller stops here. */
interface CoroutineFrame : CoroutineStackFrame

object UndispatchedFlag : CoroutineContext.Element, CoroutineContext.Key<UndispatchedFlag> {
    override val key get() = this
}

/** Puts [value] in [threadLocal] while a coroutine with this element runs on a thread. */
class SlotHandler(private val threadLocal: ThreadLocal<Any?>, private val value: Any?) : ThreadContextElement<Any?> {
    override val key: CoroutineContext.Key<*> = Key(threadLocal)

    override fun updateThreadContext(context: CoroutineContext): Any? = threadLocal.get().also { threadLocal.set(value) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Any?) = threadLocal.set(oldState)

    private data class Key(val threadLocal: ThreadLocal<*>) : CoroutineContext.Key<SlotHandler>
}

/**
 * Fold step over context elements: mode 0 tells whether any is a copyable thread-context element;
 * modes 1 and 2 rebuild the context with a child's copy of each such element.
 */
@OptIn(DelicateCoroutinesApi::class)
class ContextFolder(private val mode: Int) : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(acc: Any?, element: CoroutineContext.Element): Any? =
        if (mode == 0) acc as Boolean || element is CopyableThreadContextElement<*>
        else acc as CoroutineContext + if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
}

/** A continuation resumed through a dispatcher; [reusable] holds its reusable cancellable continuation. */
class DispatchedCallback(private val delegate: ContinuationCallback) : ContinuationCallback by delegate {
    @Volatile
    @JvmField
    var reusable: Any? = null

    companion object {
        @JvmField
        val reusableUpdater: AtomicReferenceFieldUpdater<DispatchedCallback, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(DispatchedCallback::class.java, Any::class.java, "reusable")
    }
}

/** A cancellable continuation of [delegate]: mode 1 plain, 2 reusable. */
class CancellableCallback(@JvmField val mode: Int, @JvmField val delegate: ContinuationCallback) {
    @Volatile
    @JvmField
    var state: Any? = ActiveState.ACTIVE
    @Volatile
    @JvmField
    var decision: Int = 536870911
    @JvmField
    var detached = false

    /** Drops the link to the parent job. */
    fun detach() {
        detached = true
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<CancellableCallback, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableCallback::class.java, Any::class.java, "state")
        @JvmField
        val decisionUpdater: AtomicIntegerFieldUpdater<CancellableCallback> =
            AtomicIntegerFieldUpdater.newUpdater(CancellableCallback::class.java, "decision")
    }
}

class CompletedResult(@JvmField val result: Any?, @JvmField val idempotentMarker: Any?)
