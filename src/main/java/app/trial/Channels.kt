package app.trial

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

interface FlowSource {
    suspend fun collect(collector: ValueCollector)
}

/** A producer's channel: unlimited buffer; keeps the cause it was closed with. */
class ChannelQueue {
    private val channel = Channel<Any?>(Channel.UNLIMITED)
    private var cause: Throwable? = null
    private var closed = false

    fun send(element: Any?) {
        channel.trySend(element)
    }

    fun close(cause: Throwable?) {
        if (closed) return
        closed = true
        this.cause = cause
        channel.close(cause)
    }

    fun closeCause(): Throwable? = cause

    /** Closes the queue and drops what is left in it. */
    fun cancel(cause: CancellationException) {
        close(cause)
        channel.cancel(cause)
    }

    internal suspend fun receive() = channel.receiveCatching()
}

class ChannelProducer(@JvmField val queue: ChannelQueue) {
    @JvmField
    var cancelCause: CancellationException? = null

    fun cancel(cause: CancellationException?) {
        val reason = cause ?: CancellationException("Channel was cancelled")
        cancelCause = reason
        queue.cancel(reason)
    }
}

class ClosedReceiveException(message: String) : NoSuchElementException(message)

/** Iterates [queue]: hasNext waits for an element and leaves it in [receiveResult]. */
class QueueIterator(@JvmField val queue: ChannelQueue) {
    @JvmField
    var receiveResult: Any? = ChannelSymbols.NO_RECEIVE_RESULT

    /** False once the channel is closed without a cause; with one, the closed marker is left to report it. */
    suspend fun hasNext(): Boolean {
        val result = queue.receive()
        receiveResult = if (result.isClosed) ChannelSymbols.CHANNEL_CLOSED else result.getOrNull()
        return !result.isClosed || queue.closeCause() != null
    }
}

class FailedCollector(@JvmField val exception: Throwable) : ValueCollector {
    override suspend fun emit(value: Any?) {
        throw exception
    }
}

/** Passes values on to [collector], only from the coroutine that collects and only until released. */
class SafeValueCollector(private val collector: ValueCollector, private val collectContext: CoroutineContext) :
    ValueCollector {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow invariant is violated: emission after collect completed" }
        check(coroutineContext[Job] === collectContext[Job]) {
            "Flow invariant is violated: emission from another coroutine is detected"
        }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
