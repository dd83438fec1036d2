package app.trial;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public abstract class TaskDispatcher extends DispatchBase {
    public DispatchQueue dispatcher;

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        DispatchQueue dispatchQueue = this.dispatcher;
        AtomicLongFieldUpdater stateUpdater = DispatchQueue.stateUpdater;
        // The context argument is ignored; both flags are passed as false.
        dispatchQueue.dispatch(runnable, false, false);
    }
}
