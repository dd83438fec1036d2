package app.trial;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Base of the hand-written coroutine state machines. */
public abstract class Continuation extends ContinuationImpl {
    public Continuation(kotlin.coroutines.Continuation<Object> completion) {
        super(completion);
    }

    @Override
    public abstract Object invokeSuspend(Object result);
}
