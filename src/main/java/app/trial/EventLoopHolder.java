/*
 * Gives each thread its own EventLoop, creating one bound to the calling thread on first access
 * and reusing it afterwards.
 */
package app.trial;

public abstract class EventLoopHolder {
    public static final ThreadLocal currentLoop = new ThreadLocal();

    public static EventLoop current() {
        ThreadLocal threadLocal = currentLoop;
        EventLoop eventLoop = (EventLoop) threadLocal.get();
        if (eventLoop == null) {
            eventLoop = new EventLoopImpl(Thread.currentThread());
            threadLocal.set(eventLoop);
        }
        return eventLoop;
    }
}
