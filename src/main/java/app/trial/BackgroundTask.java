package app.trial;

import org.json.JSONArray;

/** Reports usage days off the main thread (kind 6) and hands the outcome back to the main thread. */
public final class BackgroundTask implements Runnable {
    public final DaySyncState state;
    public final String uid;
    public final JSONArray days;
    public final int kind;

    public BackgroundTask(DaySyncState state, String uid, JSONArray days, int kind) {
        this.state = state;
        this.uid = uid;
        this.days = days;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean accepted;
        try {
            TrialAccountUtils.reportUsage(state.context, uid, days);
            accepted = true;
        } catch (Exception e) {
            accepted = false;
        }
        state.handler.post(new PendingDaysSync(state, uid, days, accepted));
    }
}
