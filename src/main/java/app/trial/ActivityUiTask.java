/*
 * Runnable that performs one of three jobs, chosen by kind, and stores each constructor's
 * arguments in the same shared Object fields. Kind 0 runs only when the activity's canRunUi check
 * passes: it either resumes with a session or re-enables a button, sets its label and shows text
 * in a message view. Kind 1 gets the network time, verifies the license only for a positive time,
 * loads a CompatHolder only when the license is enabled, then posts an AuthResultUpdater to the UI
 * thread. Kind 2 forwards four strings to MessageHandler.callPluginMethod.
 */
package app.trial;

import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.stitchbrush.crochet.MainActivity;

public final class ActivityUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final Object payload;
    public final Object button;
    public final Object view;

    /**
     * The second Button is kept in payload, and run casts it back to Button for kind 1.
     */
    public ActivityUiTask(MainActivity activity, String text, Button button, Button payload, TextView message) {
        kind = 1;
        target = activity;
        this.text = text;
        this.button = button;
        this.payload = payload;
        view = message;
    }

    public ActivityUiTask(MainActivity activity, ChatMessage session, Button retry, TextView message, String text) {
        kind = 0;
        target = activity;
        payload = session;
        button = retry;
        view = message;
        this.text = text;
    }

    /**
     * Argument order is remapped into the shared fields (pluginId to text, callbackId to payload,
     * options to button, methodName to view), and run reads them back in that same order.
     */
    public ActivityUiTask(MessageHandler handler, String pluginId, String callbackId, String options, String methodName) {
        kind = 2;
        target = handler;
        text = pluginId;
        payload = callbackId;
        button = options;
        view = methodName;
    }

    @Override
    public final void run() {
        LicenseState verifyLicense;
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                if (activity.canRunUi()) {
                    ChatMessage chatMessage = (ChatMessage) payload;
                    // A session takes precedence, so the button and message view stay untouched
                    // when one is present.
                    if (chatMessage != null) {
                        activity.resumeWithSession(chatMessage);
                        return;
                    }
                    Button loginButton = (Button) button;
                    loginButton.setEnabled(true);
                    loginButton.setText("登录");
                    ((TextView) view).setText(text);
                    return;
                }
                return;
            case 1:
                MainActivity activity2 = (MainActivity) target;
                long fetchNetworkTime = activity2.fetchNetworkTime();
                String str = text;
                // A time of zero or less skips verification, which leaves verifyLicense null and
                // therefore enabled false and holder null.
                if (fetchNetworkTime > 0) {
                    verifyLicense = SupportUtils.verifyLicense(activity2, activity2.signature, str, fetchNetworkTime);
                } else {
                    verifyLicense = null;
                }
                boolean enabled = true;
                if (verifyLicense == null || !verifyLicense.enabled) {
                    enabled = false;
                }
                CompatHolder holder = enabled ? CompatHolder.fromAssets(activity2, activity2.signature) : null;
                // This branch touches no views itself and leaves every UI change to the posted
                // updater.
                activity2.runOnUiThread(new AuthResultUpdater(activity2, (Button) button, (Button) payload, verifyLicense, (TextView) view, str, fetchNetworkTime, holder));
                return;
            default:
                MessageHandler.callPluginMethod((MessageHandler) target, text, (String) payload, (String) button, (String) view);
                return;
        }
    }
}
