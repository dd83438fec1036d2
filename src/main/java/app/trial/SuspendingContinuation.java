/*
 * Continuation frame for runSuspending: resuming stores the result, sets the sign bit of state,
 * and re-enters runSuspending with a null first argument and this frame, returning its outcome
 * unchanged.
 */
package app.trial;

public final class SuspendingContinuation extends Continuation {
    public final SuspendOwner owner;
    public Object result;
    public int state;

    public SuspendingContinuation(SuspendOwner owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the call as being resumed
        this.state |= Integer.MIN_VALUE;
        return owner.runSuspending(null, this);
    }

    public SuspendingFunction callerFrame;
    public Object extra;
}
