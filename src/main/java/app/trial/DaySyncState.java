package app.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Usage-day uploader of one session. Its preferences hold "uid" and per day (UTC+8 day number)
 * "pending:DAY" and "sent:DAY" flag bits.
 */
public final class DaySyncState {
    public final Context context;
    public final SharedPreferences preferences;
    public final Executor executor;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean scheduled;
    public boolean uploading;
    public boolean stopped;

    public DaySyncState(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
        preferences = context.getSharedPreferences("usage_days", 0);
    }

    /** Stores the session's uid, marks today with flag 1 and queues a sync. */
    public void start(String uid) {
        String key = "pending:" + (System.currentTimeMillis() + 28800000) / 86400000;
        preferences.edit().putString("uid", uid).putInt(key, preferences.getInt(key, 0) | 1).apply();
        scheduleSync(0L);
    }

    public void scheduleSync(long delayMs) {
        if (scheduled || stopped) {
            return;
        }
        scheduled = true;
        handler.postDelayed(new TaskRunnable(8, this), delayMs);
    }

    /** Whether any day of the 14-day window ending at today still has pending flags. */
    public boolean hasPending(long today) {
        for (long day = today - 13; day <= today; day++) {
            if (preferences.getInt("pending:" + day, 0) != 0) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
    }
}
