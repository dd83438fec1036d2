// Stand-in for androidx.lifecycle.LifecycleRegistry (as o0): l1 is the current state, lI handles an event.
package androidx.lifecycle;

import app.trial.LifecycleEvent;
import app.trial.LifecycleHost;
import app.trial.LifecycleStage;
import java.util.ArrayList;
import java.util.List;

public class o0 extends LifecycleHost {
    public LifecycleStage l1 = LifecycleStage.INITIALIZED;
    private final List<Observer> observers = new ArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void lI(LifecycleEvent event) {
        l1 = event.targetState;
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onStateChanged(this, event);
        }
    }
}
