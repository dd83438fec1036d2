/*
 * Robolectric tests for syncing per-day flags. DaySyncState keeps a uid plus integer pending:<day>
 * and sent:<day> entries in its preferences. Its background work goes into the queued list, and
 * the tests run those tasks by hand. TaskRunnable(8, state) prunes old days and queues an upload
 * of pending days. PendingDaysSync applies an upload result to the stored flags.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.stitchbrush.crochet.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaySyncTest {
    /**
     * Day number used in the keys: current milliseconds plus an eight-hour offset, divided by the
     * milliseconds in a day.
     */
    static final long TODAY = (System.currentTimeMillis() + 28800000) / 86400000;
    final Context context = RuntimeEnvironment.getApplication();
    final List<Runnable> queued = new ArrayList<>();
    /**
     * Work handed to the executor is only collected here, never run on its own, so each test
     * decides when it runs.
     */
    final DaySyncState state = new DaySyncState(context, queued::add);
    final SharedPreferences prefs = state.preferences;

    void storeToken(String token) throws Exception {
        TestDevice.setUp(TestDevice.ANDROID_ID);
        TrialAccountUtils.getDeviceKeyEntry(true);
        // commit writes synchronously, so the token is stored before the sync reads it.
        context.getSharedPreferences("stitchbrush_trial_account", 0).edit().putString("token", token).commit();
    }

    @Test
    public void resumedSessionReportsTodayAndMovesItToSent() throws Exception {
        storeToken("payload.signature");
        MainActivity activity = TrialLoginTest.start();
        activity.resumeWithSession(new ChatMessage("u", 1, 2, 1, 1));
        // After settling, today's flag has moved from pending to sent and no sync is scheduled or
        // running.
        TrialLoginTest.settle(activity);
        SharedPreferences days = activity.daySync.preferences;
        assertEquals("u", days.getString("uid", ""));
        assertFalse(days.contains("pending:" + TODAY));
        assertEquals(1, days.getInt("sent:" + TODAY, 0));
        assertFalse(activity.daySync.scheduled || activity.daySync.uploading);
    }

    @Test
    public void refusedOrOfflineDayStaysPendingAndRetries() throws Exception {
        // A token that is not in payload.signature form makes the upload fail, so today's flag
        // must stay pending.
        storeToken("malformed");
        prefs.edit().putString("uid", "u").putInt("pending:" + TODAY, 1).commit();
        new TaskRunnable(8, state).run();
        // Runs the queued upload task, then idles the main looper so the result it posts there is
        // applied.
        queued.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("pending:" + TODAY, 0));
        assertFalse(prefs.contains("sent:" + TODAY));
        assertTrue(state.scheduled && !state.uploading);

        state.scheduled = false;
        // With no active network, the run queues no upload and only schedules another try.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new TaskRunnable(8, state).run();
        assertTrue(state.scheduled && queued.isEmpty());
    }

    @Test
    public void syncPrunesAndCollectsTheLast14Days() {
        // Days TODAY-14 and TODAY-20 fall outside the kept window and are deleted, while TODAY-13
        // is kept. The window is therefore today plus the 13 days before it.
        prefs.edit().putString("uid", "u").putInt("pending:" + (TODAY - 14), 1)
                .putInt("sent:" + (TODAY - 20), 1).putInt("pending:" + (TODAY - 13), 2).commit();
        new TaskRunnable(8, state).run();
        assertFalse(prefs.contains("pending:" + (TODAY - 14)) || prefs.contains("sent:" + (TODAY - 20)));
        BackgroundTask task = (BackgroundTask) queued.get(0);
        // The queued task carries the pending days as a JSON array of day and flags objects.
        assertEquals("[{\"day\":" + (TODAY - 13) + ",\"flags\":2}]", task.days.toString());
        assertTrue(state.uploading);
    }

    @Test
    public void acceptedFlagsLeavePendingAndAddToSent() throws Exception {
        prefs.edit().putString("uid", "u").putInt("pending:" + TODAY, 6).putInt("sent:" + TODAY, 1)
                .putInt("pending:" + (TODAY - 1), 2).commit();
        JSONArray days = new JSONArray().put(new JSONObject().put("day", TODAY).put("flags", 2))
                .put(new JSONObject().put("day", TODAY - 1).put("flags", 2));
        new PendingDaysSync(state, "u", days, true).run();
        // Accepted flags 2 leave pending: 6 drops to 4, and sent 1 rises to 3. A day left with no
        // pending flags loses its key.
        assertEquals(4, prefs.getInt("pending:" + TODAY, 0));
        assertEquals(3, prefs.getInt("sent:" + TODAY, 0));
        assertFalse(prefs.contains("pending:" + (TODAY - 1)));
        assertTrue(state.scheduled);
    }

    @Test
    public void syncSkipsWhenStoppedUploadingOrAnotherUser() throws Exception {
        // The stored uid is v but the result is for u, so the pending flag must stay unchanged.
        prefs.edit().putString("uid", "v").putInt("pending:" + TODAY, 1).commit();
        JSONArray days = new JSONArray().put(new JSONObject().put("day", TODAY).put("flags", 1));
        new PendingDaysSync(state, "u", days, true).run();
        assertEquals(1, prefs.getInt("pending:" + TODAY, 0));
        state.uploading = true;
        new TaskRunnable(8, state).run();
        state.uploading = false;
        // After stop, neither a run nor scheduleSync(0) queues work or sets scheduled.
        state.stop();
        new TaskRunnable(8, state).run();
        state.scheduleSync(0);
        assertTrue(queued.isEmpty() && !state.scheduled);
    }
}
