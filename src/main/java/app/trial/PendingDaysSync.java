/*
 * Runnable that handles the outcome of uploading day records for a DaySyncState. It clears the
 * uploading flag and drops the result when syncing has stopped or the stored uid differs. On
 * acceptance it moves each record's flag bits from pending to sent, and it reschedules a sync
 * while the current day still has pending work.
 */
package app.trial;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingDaysSync implements Runnable {
    public final DaySyncState owner;
    public final String uid;
    public final JSONArray records;
    public final boolean accepted;

    public PendingDaysSync(DaySyncState state, String uid, JSONArray records, boolean accepted) {
        owner = state;
        this.uid = uid;
        this.records = records;
        this.accepted = accepted;
    }

    @Override
    public final void run() {
        owner.uploading = false;
        if (owner.stopped) {
            return;
        }
        SharedPreferences sharedPreferences = owner.preferences;
        // A mismatch means another user is now stored, so none of that user's counters are
        // changed.
        if (!uid.equals(sharedPreferences.getString("uid", ""))) {
            return;
        }
        if (accepted) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                long day = record.optLong("day");
                int sentFlags = record.optInt("flags");
                String pendingKey = "pending:" + day;
                String sentKey = "sent:" + day;
                // Only the bits that were sent are cleared; for example, pending 0b0111 and sent
                // 0b0011 leave 0b0100, and a zero result removes the key.
                int remaining = (~sentFlags) & sharedPreferences.getInt(pendingKey, 0);
                if (remaining == 0) {
                    edit.remove(pendingKey);
                } else {
                    edit.putInt(pendingKey, remaining);
                }
                // Sent bits accumulate by OR across uploads for the same day.
                edit.putInt(sentKey, sharedPreferences.getInt(sentKey, 0) | sentFlags);
            }
            edit.apply();
        }
        // Day number with an 8 hour offset from UTC
        if (owner.hasPending((System.currentTimeMillis() + 28800000) / 86400000)) {
            // An accepted upload reschedules after 800, and a rejected one waits 30000 before
            // trying again.
            owner.scheduleSync(accepted ? 800L : 30000L);
        }
    }
}
