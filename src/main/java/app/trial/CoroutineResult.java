package app.trial;

/** A coroutine's result boxed, as kotlin.Result boxes it. */
public final class CoroutineResult {
    public final Object value;

    public CoroutineResult(Object value) {
        this.value = value;
    }
}
