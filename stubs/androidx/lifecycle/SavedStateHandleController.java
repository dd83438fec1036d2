// Stand-in for androidx.lifecycle.SavedStateHandleController: whether it is attached, and attaching it to a lifecycle and registry.
package androidx.lifecycle;

import app.trial.LifecycleHost;
import app.trial.SavedStateRegistry;

public final class SavedStateHandleController {
    public boolean isAttached;

    public void attachToLifecycle(LifecycleHost lifecycle, SavedStateRegistry registry) {
        if (isAttached) {
            throw new IllegalStateException("Already attached to lifecycleOwner");
        }
        isAttached = true;
    }
}
