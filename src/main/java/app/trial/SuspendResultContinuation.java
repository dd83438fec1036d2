/*
 * Continuation frame for saveFile: resuming stores the result, sets the sign bit of state, and
 * re-enters saveFile with null arguments and this frame.
 */
package app.trial;

public final class SuspendResultContinuation extends Continuation {
    public final ProfileInstallerHelper owner;
    public Object result;
    public int state;

    public SuspendResultContinuation(ProfileInstallerHelper owner, Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the call as being resumed
        this.state |= Integer.MIN_VALUE;
        Object outcome = owner.saveFile(null, null, this);
        // The suspension marker is returned unwrapped, and any other outcome is wrapped in a
        // CoroutineResult.
        if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new CoroutineResult(outcome);
    }
}
