package app.trial

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import kotlin.coroutines.CoroutineContext as KotlinContext

/** A coroutine context under the names Java code uses (SlotTable, TaskDispatcher). */
open class SlotContext(context: KotlinContext) : KotlinContext by context

class CoroutineContext(context: KotlinContext) : SlotContext(context)

abstract class DispatchBase {
    abstract fun dispatch(context: CoroutineContext, block: Runnable)
}

/** A scheduler: runs each dispatched block on [executor]; [controlState] counts them. */
class DispatchQueue(private val executor: Executor) {
    @Volatile
    @JvmField
    var controlState = 0L

    fun dispatch(block: Runnable, tailDispatch: Boolean, fair: Boolean) {
        stateUpdater.incrementAndGet(this)
        executor.execute(block)
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicLongFieldUpdater<DispatchQueue> =
            AtomicLongFieldUpdater.newUpdater(DispatchQueue::class.java, "controlState")
    }
}

abstract class EventLoop

/** The event loop of one thread. */
class EventLoopImpl(@JvmField val thread: Thread) : EventLoop()

abstract class ExecutorProvider
