package app.trial;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingDaysSync implements Runnable {
    public final DaySyncState owner;
    public final String uid;
    public final JSONArray records;
    public final boolean applyPending;

    public PendingDaysSync(DaySyncState state, String uid, JSONArray records, boolean applyPending) {
        owner = state;
        this.uid = uid;
        this.records = records;
        this.applyPending = applyPending;
    }

    @Override
    public final void run() {
        // Cleared first so a new sync can be queued even when this one returns early.
        owner.uploading = false;
        if (owner.stopped) {
            return;
        }
        SharedPreferences sharedPreferences = owner.preferences;
        // The records belong to uid, so skip them if another user is now stored.
        if (!uid.equals(sharedPreferences.getString("uid", ""))) {
            return;
        }
        if (applyPending) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            for (int i = 0; i < records.length(); i++) {
                JSONObject optJSONObject = records.optJSONObject(i);
                long optLong = optJSONObject.optLong("day");
                int optInt = optJSONObject.optInt("flags");
                String m = "pending:" + optLong;
                String m2 = "sent:" + optLong;
                // Removes the sent flags from pending; e.g. pending 6 with flags 2 leaves 4, and 0
                // removes the key.
                int i2 = (~optInt) & sharedPreferences.getInt(m, 0);
                if (i2 == 0) {
                    edit.remove(m);
                } else {
                    edit.putInt(m, i2);
                }
                // Sent flags only accumulate, by OR.
                edit.putInt(m2, sharedPreferences.getInt(m2, 0) | optInt);
            }
            edit.apply();
        }
        // Day number with an 8 hour offset from UTC
        if (owner.hasPending((System.currentTimeMillis() + 28800000) / 86400000)) {
            // After applying results, retry after 800 ms; otherwise wait 30 s.
            owner.scheduleSync(applyPending ? 800L : 30000L);
        }
    }
}
