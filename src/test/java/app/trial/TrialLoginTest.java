/*
 * Holds the helpers that other tests share (start, settle and find) and tests the trial login
 * screen and the token rules in TrialAccountUtils. Login runs on the activity's executor against
 * the local service from TestDevice. settle pumps the main looper and that executor so the result
 * reaches the screen, and find then checks what is visible by its text.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.stitchbrush.crochet.MainActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialLoginTest {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the UI thread and the activity's executor until both are quiet. */
    static void settle(MainActivity activity) throws Exception {
        // Three rounds let work that hops from the main thread to the executor and back settle.
        // Waiting on an empty task returns once earlier tasks are done, provided the executor runs
        // them in order; a stuck task fails the test after 30 seconds.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        // A last idle applies whatever the final executor task posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextView whose text or hint is [text], or null. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View view, String text) {
        // Hidden views and their subtrees are skipped, so a screen that was removed or hidden
        // yields null.
        if (!view.isShown()) return null;
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (T) view;
        // The search is depth-first and returns the first match in child order; because of the
        // unchecked cast, a wrong T only fails at the caller.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends TextView> T find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void startShowsLoginAndTheServiceRefusalReEnablesIt() throws Exception {
        TestDevice.setUp(TestDevice.ANDROID_ID);
        MainActivity activity = start();
        Button login = find(activity, "登录");
        login.performClick();
        // The button stays disabled while the request is in flight and comes back once the refusal
        // is shown.
        assertFalse(login.isEnabled());
        settle(activity);
        assertTrue(login.isEnabled());
        assertNotNull(find(activity, "trial_unavailable"));
    }

    @Test
    public void loginWithoutAndroidIdShowsTheDeviceMessage() throws Exception {
        TestDevice.setUp(null);
        MainActivity activity = start();
        find(activity, "登录").performClick();
        settle(activity);
        assertNotNull(find(activity, "无法读取本机设备标识"));
    }

    @Test
    public void resumedSessionLeavesTheLoginScreen() {
        MainActivity activity = start();
        ChatMessage session = new ChatMessage("u", 1, 2, 1, 1);
        activity.resumeWithSession(session);
        assertSame(session, activity.session);
        assertNull(find(activity, "登录"));
    }

    @Test
    public void tokenRulesRefuseBadTokens() throws Exception {
        TestDevice.setUp(TestDevice.ANDROID_ID);
        Context context = RuntimeEnvironment.getApplication();
        String payload = Base64.encodeToString("{\"v\":2}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        String signature = Base64.encodeToString(new byte[256], Base64.URL_SAFE | Base64.NO_WRAP);
        // A 4097-character token and a three-part token get the general message. A well-formed
        // two-part token whose signature does not verify gets the signature message.
        String[][] cases = {{"x".repeat(4097), "试用凭证无效"}, {"a.b.c", "试用凭证无效"},
                {payload + "." + signature, "试用凭证签名无效"}};
        for (String[] c : cases) {
            try {
                TrialAccountUtils.verifyTrialToken(context, c[0]);
                fail(c[0]);
            } catch (java.io.IOException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        MainActivity activity = start();
        assertFalse(TrialAccountUtils.hasLocalAccount(activity));
        context.getSharedPreferences("stitchbrush_trial_account", 0).edit()
                .putString("token", payload + "." + signature).putString("canvas_token", "a.b").commit();
        assertNull(TrialAccountUtils.getTrialToken(context));
        assertTrue(TrialAccountUtils.hasLocalAccount(activity));
    }

    @Test
    public void parsedTrialIsCappedByTheLegacyExpiry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject claims = new JSONObject().put("sub", "u").put("startedAt", 1)
                .put("expiresAt", 100).put("checkedAt", 2);
        // With no legacy expiry the trial ends at expiresAt, 100. A stored legacy_expiry of 50
        // caps it at 50, and the third argument, 5, becomes the estimate.
        assertEquals(100, TrialAccountUtils.parseTrialAccount(context, claims, 5).trialUntil);
        context.getSharedPreferences("stitchbrush_trial_account", 0).edit().putLong("legacy_expiry", 50).commit();
        ChatMessage trial = TrialAccountUtils.parseTrialAccount(context, claims, 5);
        assertEquals(50, trial.trialUntil);
        assertEquals(5, trial.estimate);
    }
}
