/*
 * Plain JUnit tests, run without Robolectric, for the coroutine support helpers. They cover
 * callback reuse, context folding, failure wrapping, lazy values, dispatch, channel emission, flow
 * collection, undispatched completion, thread-local frames and exception delivery. got records
 * what each test observes, and col appends every emitted value to it. Several assertions index
 * into got, so the order of calls inside a test matters.
 */
package app.trial;

import static app.trial.CompatUtils.*;
import static app.trial.TrialAccountUtils.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.CoroutineName;
import org.junit.Test;

public class CoroutineJobsTest {
    static final CoroutineContext E = EmptyCoroutineContext.INSTANCE;
    final List<Object> got = new ArrayList<>();
    /**
     * ArrayList.add always returns true, so the collector always answers Unit after recording the
     * value.
     */
    final ValueCollector col = (v, k) -> got.add(v) ? Unit.INSTANCE : null;

    /**
     * A stub continuation with an empty context that discards every result; tests pass it wherever
     * a continuation is required.
     */
    static ContinuationCallback cb() {
        return new ContinuationCallback() {
            public CoroutineContext getContext() { return E; }
            public void resumeWith(Object r) { }
        };
    }

    @Test
    public void claim() {
        // A plain continuation yields a callback in mode 1. A DispatchedCallback yields mode 2 and
        // leaves CLAIMED in its reusable slot.
        assertEquals(1, getOrCreateCancellableCallback(cb()).mode);
        DispatchedCallback d = new DispatchedCallback(cb());
        CancellableCallback c = getOrCreateCancellableCallback(d);
        assertEquals(2, c.mode);
        assertSame(ReuseSymbols.CLAIMED, d.reusable);
        // A callback placed back in the slot with null state is handed out again, and its state is
        // reset to ACTIVE.
        c.state = null;
        d.reusable = c;
        assertSame(c, getOrCreateCancellableCallback(d));
        assertSame(ActiveState.ACTIVE, c.state);
        // Once its state is a CompletedResult, the parked callback is not reused: a new one comes
        // back and the old one is marked detached.
        c.state = new CompletedResult(1, "m");
        d.reusable = c;
        assertNotSame(c, getOrCreateCancellableCallback(d));
        assertTrue(c.detached);
    }

    @Test
    public void smallHelpers() {
        CoroutineContext n = new CoroutineName("n");
        assertEquals(UndispatchedFlag.INSTANCE.plus(n), foldContexts(UndispatchedFlag.INSTANCE, n, true));
        IOException e = new IOException();
        assertSame(e, assertThrows(IOException.class, () -> throwIfFailed(toFailure(e))));
        // The initializer runs once across two getValue calls, so got holds a single entry.
        LockedLazy l = createLazy(() -> got.add(1));
        l.getValue();
        l.getValue();
        assertEquals(1, got.size());
        assertSame(Unit.INSTANCE, NoopCallback.INSTANCE.invoke(1, cb()));
        assertSame(Thread.currentThread(), ((EventLoopImpl) EventLoopHolder.current()).thread);
        TaskDispatcher d = new TaskDispatcher() { };
        // got already holds the 1 added by the lazy initializer, so the dispatched runnable is
        // expected at index 1.
        d.dispatcher = new DispatchQueue(got::add);
        Runnable r = () -> { };
        d.dispatch(new app.trial.CoroutineContext(E), r);
        assertSame(r, got.get(1));
        // The lambda returns its second argument only when the first is null. Getting s back shows
        // that invokeSuspend passed a null first argument and s itself as the continuation.
        SuspendingContinuation s = new SuspendingContinuation((f, k) -> f == null ? k : null, null);
        assertSame(s, s.invokeSuspend("x"));
    }

    @Test
    public void emit() {
        ChannelQueue q = new ChannelQueue();
        q.send(1);
        q.send(2);
        // After a normal close, emitChannel delivers 1 and 2 in order and then cancels the
        // producer, so cancelCause is set.
        q.close(null);
        ChannelProducer p = new ChannelProducer(q);
        emitChannel(col, p, true, cb());
        assertEquals(Arrays.asList(1, 2), got);
        assertNotNull(p.cancelCause);
        IOException e = new IOException();
        ChannelProducer p2 = new ChannelProducer(q = new ChannelQueue());
        // After a close with e, emitChannel rethrows that same exception, and the producer's
        // cancel cause wraps it.
        q.close(e);
        assertSame(e, assertThrows(IOException.class, () -> emitChannel(col, p2, true, cb())));
        assertSame(e, p2.cancelCause.getCause());
    }

    @Test
    public void collect() {
        new CompatHolder((c, k) -> c.emit(7, k)).collect(col, cb());
        assertEquals(Arrays.asList(7), got);
    }

    @Test
    public void callerFrame() {
        UndispatchedCoroutine f = new UndispatchedCoroutine(E, cb());
        CoroutineContext u = UndispatchedFlag.INSTANCE;
        // While the context contains UndispatchedFlag, the caller's coroutine comes back with "s"
        // saved as its state; with an empty context, null comes back.
        assertSame(f, updateUndispatchedCompletion(new FrameContinuation(f, u), u, "s"));
        assertEquals("s", f.savedState);
        assertNull(updateUndispatchedCompletion(new FrameContinuation(f, u), E, "s"));
    }

    /**
     * Implements both the function and the suspend-lambda marker, with a settable arity. Arity 2
     * passes the value through, and arity 1 makes callWithFrame throw ClassCastException.
     */
    static class Marked implements SuspendingFunction, SuspendLambdaMarker {
        int arity = 2;
        public int getArity() { return arity; }
        public Object invoke(Object v, ContinuationCallback c) { return v; }
    }

    @Test
    public void frameRestores() {
        ThreadLocal<Object> a = new ThreadLocal<>(), b = new ThreadLocal<>();
        // Each SlotHandler sets its ThreadLocal during the call, so the block reads "ab". The
        // block throws, yet a is null afterwards, so the values are restored on failure too.
        CoroutineContext ctx = new SlotHandler(a, "a").plus(new SlotHandler(b, "b"));
        assertThrows(IllegalStateException.class, () -> callWithFrame(ctx, null, null, (v, c) -> {
            got.add(a.get() + "" + b.get());
            throw new IllegalStateException();
        }, cb()));
        assertEquals(Arrays.asList("ab"), got);
        assertNull(a.get());
        Marked m = new Marked();
        assertEquals("r", callWithFrame(E, "r", null, m, cb()));
        m.arity = 1;
        assertThrows(ClassCastException.class, () -> callWithFrame(E, "r", null, m, cb()));
    }

    @Test
    public void exceptions() {
        RuntimeException x = new RuntimeException();
        UndeliveredElementHandler h = el -> { throw x; };
        // A throwing handler produces a HandlerFailure whose cause is x.
        HandlerFailure f = handleUndeliveredElement(h, 1, null);
        assertSame(x, f.getCause());
        // When the handler throws x again, a new failure comes back instead of f. A different
        // exception is instead added to f as a suppressed one, leaving exactly one.
        assertNotSame(f, handleUndeliveredElement(h, 1, f));
        assertSame(f, handleUndeliveredElement(el -> { throw new IllegalStateException(); }, 1, f));
        assertEquals(1, f.getSuppressed().length);
        deliverUndelivered(h, 1, CoroutineExceptionHandlerKt.CoroutineExceptionHandler((c, t) -> got.add(t) ? Unit.INSTANCE : null));
        assertSame(x, ((Throwable) got.get(0)).getCause());

        // got already holds one entry from deliverUndelivered, so the uncaught handler's results
        // land at indexes 1 and 2.
        Thread th = Thread.currentThread();
        th.setUncaughtExceptionHandler((t, e) -> got.add(e));
        ExceptionHandlers.Handler bad = (e, c) -> { throw new IllegalStateException(); };
        ExceptionHandlers.handlers.add(bad);
        handleUncaughtException(x, E);
        // The registry and the thread handler are shared state, so both are restored before any
        // assertion can fail.
        ExceptionHandlers.handlers.remove(bad);
        th.setUncaughtExceptionHandler(null);
        // The failing registered handler's exception reaches the thread handler with x suppressed,
        // x itself follows, and x gains a ThreadContextWrapper as a suppressed entry.
        assertSame(x, ((Throwable) got.get(1)).getSuppressed()[0]);
        assertSame(x, got.get(2));
        assertTrue(x.getSuppressed()[0] instanceof ThreadContextWrapper);
        // When the block throws, its exception comes out with x attached as suppressed.
        Throwable t = assertThrows(IllegalStateException.class,
                () -> invokeWithHandler(col, (c, y, k) -> { throw new IllegalStateException(); }, x, cb()));
        assertSame(x, t.getSuppressed()[0]);
    }
}
