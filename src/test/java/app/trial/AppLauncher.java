/*
 * Launches MainActivity under Robolectric on a prepared test device and prints every shown text
 * view. If the tap property names a button, it clicks that button first. It then takes turns
 * draining the main looper and running an empty marker task on the activity's executor. Last, it
 * prints the screen again so the results of background work show up.
 */
package app.trial;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.stitchbrush.crochet.MainActivity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dtap=TEXT] [-Dandroid_id=none]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String androidId = System.getProperty("android_id", TestDevice.ANDROID_ID);
        // A missing android_id property falls back to TestDevice.ANDROID_ID; the literal value
        // none sets the device up with a null id.
        TestDevice.setUp("none".equals(androidId) ? null : androidId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen, "screen");
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            Button button = walk(screen, tap);
            if (button == null) throw new AssertionError("no enabled button \"" + tap + "\" on screen");
            button.performClick();
        }
        // Each round idles the main looper, then blocks until the executor has run an empty marker
        // task. The loop ends early once the looper is left idle, and runs at most 20 rounds. A
        // marker not run within 60 seconds throws a timeout and fails the launch.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
            activity.executor.execute(marker);
            marker.get(60, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
        // If all 20 rounds ran out, this last idle still runs whatever the final round posted.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen, tap.isEmpty() ? "screen after background work" : "screen after tapping \"" + tap + "\"");
    }

    private static void print(View root, String title) {
        System.out.println("== " + title);
        walk(root, null);
    }

    /**
     * With tap null, walks every shown view depth first, prints each TextView (Buttons included),
     * and always returns null. With tap set, returns the first enabled Button whose text equals
     * tap exactly. A view that is not shown is skipped with its whole subtree.
     */
    private static Button walk(View view, String tap) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (tap == null) {
                System.out.println(view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                        + (view.isEnabled() ? " enabled" : " disabled"));
            } else if (view instanceof Button && view.isEnabled() && tap.contentEquals(text.getText())) {
                return (Button) view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = walk(group.getChildAt(i), tap);
                if (found != null) return found;
            }
        }
        return null;
    }
}
