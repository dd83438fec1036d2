/*
 * Checks the jobs that TaskRunnable runs, chosen by its first argument, and the TrialAccountUtils
 * helpers for saved state, bundle restoring and hashed array maps. Mode 0 recreates an activity,
 * modes 1 and 2 run callbacks held by their target, mode 6 dispatches lifecycle events, and mode 4
 * works through an ItemCollection. The callbacks of one test all append to got, so the order of
 * its entries records the order of the calls.
 */
package app.trial;

import static app.trial.TrialAccountUtils.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import androidx.lifecycle.SavedStateHandleController;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest {
    final List<Object> got = new ArrayList<>();

    @Test
    public void recreate() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        Activity a = c.get();
        new TaskRunnable(0, a).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The old instance is read before the reassignment, so this compares the activity from
        // before the idle with the recreated one.
        assertNotSame(a, a = c.get());
        a.finish();
        // A finishing activity is left as it is: no new instance appears.
        new TaskRunnable(0, a).run();
        assertSame(a, c.get());
    }

    @Test
    public void tasks() {
        // On an empty list this adds nothing; the same call throws at the end, once the list holds
        // numbers and events.
        new TaskRunnable(4, new ItemCollection(got)).run();
        ActivityHolder h = new ActivityHolder();
        h.currentRunnable = () -> got.add(1);
        new TaskRunnable(1, h).run();
        // The second run adds nothing, so only one 1 ends up in got.
        new TaskRunnable(1, h).run();
        new TaskRunnable(2, (ViewStateHandler) () -> got.add(2)).run();
        LifecycleObserverHolder o = new LifecycleObserverHolder();
        o.registry.addObserver((l, e) -> got.add(e));
        // pauseSent is cleared before each run, so the three runs differ only in their counters;
        // together they must produce pause, stop, pause.
        o.pauseSent = false;
        new TaskRunnable(6, o).run();
        o.pauseSent = false;
        o.startedCount = 1;
        new TaskRunnable(6, o).run();
        o.pauseSent = false;
        o.resumedCount = 1;
        o.startedCount = 0;
        new TaskRunnable(6, o).run();
        assertEquals(Arrays.asList(1, 2, LifecycleEvent.ON_PAUSE, LifecycleEvent.ON_STOP, LifecycleEvent.ON_PAUSE), got);
        assertThrows(ClassCastException.class, () -> new TaskRunnable(4, new ItemCollection(got)).run());
    }

    @Test
    public void savedState() {
        ViewModelHolder vm = new ViewModelHolder();
        SavedStateRegistry r = new SavedStateRegistry();
        androidx.lifecycle.LifecycleRegistry life = new androidx.lifecycle.LifecycleRegistry();
        attachHandleIfNeeded(vm, r, life);
        SavedStateHandleController s = new SavedStateHandleController();
        vm.tags.put("androidx.lifecycle.savedstate.vm.tag", s);
        life.currentState = LifecycleStage.CREATED;
        // With the lifecycle only CREATED, the controller is attached but the recreator request
        // waits for ON_START; the repeated call changes nothing checked here.
        attachHandleIfNeeded(vm, r, life);
        attachHandleIfNeeded(vm, r, life);
        assertTrue(s.isAttached && !r.recreatorRequested);
        life.handleLifecycleEvent(LifecycleEvent.ON_START);
        assertTrue(r.recreatorRequested);
        vm.tags.put("androidx.lifecycle.savedstate.vm.tag", new SavedStateHandleController());
        // With the lifecycle already started, a fresh registry gets its request at once.
        attachHandleIfNeeded(vm, r = new SavedStateRegistry(), life);
        assertTrue(r.recreatorRequested);
    }

    @Test
    public void bundle() {
        assertTrue(bundleToState(null, null).regular.isEmpty());
        Bundle d = new Bundle();
        d.putString("k", "v");
        assertEquals("v", bundleToState(null, d).regular.get("k"));
        // As the first argument, the bundle is read through its parallel keys and values lists, so
        // k maps to w rather than to the plain v entry; lists of unequal length throw.
        d.putParcelableArrayList("keys", new ArrayList(Arrays.asList("k")));
        d.putParcelableArrayList("values", new ArrayList(Arrays.asList("w")));
        assertEquals("w", bundleToState(d, null).regular.get("k"));
        d.putParcelableArrayList("values", new ArrayList());
        assertThrows(IllegalStateException.class, () -> bundleToState(d, null));
    }

    @Test
    public void arrays() {
        HashBucketArray b = new HashBucketArray(4, new int[] {3, 5, 5, 7}, new Object[] {"a", "b", "c", "d"});
        // For hash 5 the matching run covers indices 1 and 2, so c is found at 2. The missing x
        // gives -4, the bitwise complement of 3, which is the slot just past that run.
        assertEquals(2, indexOfElement(b, "c", 5));
        assertEquals(-4, indexOfElement(b, "x", 5));
        ArrayMapStorage m = new ArrayMapStorage("a", 1, "b", 2, "c", 3);
        MapEntryIterator it = new MapEntryIterator(m);
        it.next();
        it.next();
        // Removing b shifts c to index 1, and a second remove without a next in between is
        // refused; setValue then writes through to index 1.
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        it.next();
        assertEquals("c", it.getKey());
        it.setValue(9);
        assertEquals(9, m.valueAt(1));
    }
}
