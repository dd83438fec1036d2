// Stand-in for the observer androidx.lifecycle.LegacySavedStateHandleController.tryToAddRecreator adds: on ON_START it removes itself and asks the registry for the recreator.
package androidx.lifecycle;

import app.trial.LifecycleEvent;
import app.trial.LifecycleHost;
import app.trial.SavedStateRegistry;

public final class LegacySavedStateHandleController$tryToAddRecreator$1 implements LifecycleHost.Observer {
    private final LifecycleHost lifecycle;
    private final SavedStateRegistry registry;

    public LegacySavedStateHandleController$tryToAddRecreator$1(LifecycleHost lifecycle, SavedStateRegistry registry) {
        this.lifecycle = lifecycle;
        this.registry = registry;
    }

    @Override
    public void onStateChanged(LifecycleHost host, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            lifecycle.removeObserver(this);
            registry.runOnNextRecreation();
        }
    }
}
