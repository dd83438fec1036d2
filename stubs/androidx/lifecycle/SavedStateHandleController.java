// Stand-in for androidx.lifecycle.SavedStateHandleController: I1 is isAttached, l1 attaches it to a lifecycle and registry.
package androidx.lifecycle;

import app.trial.LifecycleHost;
import app.trial.sb;

public final class SavedStateHandleController {
    public boolean I1;

    public void l1(LifecycleHost lifecycle, sb registry) {
        if (I1) {
            throw new IllegalStateException("Already attached to lifecycleOwner");
        }
        I1 = true;
    }
}
