// Stand-in for androidx.lifecycle.LifecycleRegistry: the current state, and the events it handles.
package androidx.lifecycle;

import app.trial.LifecycleEvent;
import app.trial.LifecycleHost;
import app.trial.LifecycleStage;
import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends LifecycleHost {
    public LifecycleStage currentState = LifecycleStage.INITIALIZED;
    private final List<Observer> observers = new ArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        // The stub only appends; androidx also replays missed events to a new observer and skips
        // one already added.
        observers.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void handleLifecycleEvent(LifecycleEvent event) {
        currentState = event.targetState;
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onStateChanged(this, event);
        }
    }
}
