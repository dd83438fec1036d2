/*
 * Dispatches each runnable to the dispatcher field with both flags false, without using the
 * context.
 */
package app.trial;

public abstract class TaskDispatcher extends DispatchBase {
    public DispatchQueue dispatcher;

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        dispatcher.dispatch(runnable, false, false);
    }
}
