/*
 * Drives MainActivity's licence panel under Robolectric against the local account service that
 * TestDevice sets up, using find and settle from TrialLoginTest. The first test checks three
 * things: the panel copies the account id, it rejects malformed keys on the spot, and it locks
 * both buttons while a well-formed key is checked until the service's refusal arrives. The second
 * test runs AuthResultUpdater directly and shows that the licence is only put to use when an asset
 * holder is given.
 */
package app.trial;

import static app.trial.TrialLoginTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.stitchbrush.crochet.MainActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensePanelTest {
    @Test
    public void panelCopiesTheCodeAndShowsRefusals() throws Exception {
        TestDevice.setUp(TestDevice.ANDROID_ID);
        MainActivity activity = TrialLoginTest.start();
        // The stored key becomes the key field's initial text, and that text is how the field is
        // found below.
        activity.getSharedPreferences(SupportUtils.LICENSE_PREFS, 0).edit().putString("cdk", "SB-OLD").commit();
        activity.session = new ChatMessage("u", 1, 2, 1, 1);
        new MainActivity.AccountBridge(activity).openLicensePanel();
        shadowOf(Looper.getMainLooper()).idle();

        find(activity, "复制设备码").performClick();
        assertEquals(activity.accountId, activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(16, activity.accountId.length());

        EditText key = find(activity, "SB-OLD");
        Button verify = find(activity, "验证并激活卡密");
        Button back = find(activity, "返回作品");
        // Each of these keys is refused without a request: the message is checked straight after
        // the click, with no settle in between.
        for (String refused : new String[] {"", "SB-", "XY-123"}) {
            key.setText(refused);
            verify.performClick();
            assertNotNull(find(activity, "请输入正式授权卡密。"));
        }
        key.setText("SB-1234");
        verify.performClick();
        // While the service checks the key, neither button can be used.
        assertFalse(verify.isEnabled() || back.isEnabled());
        // Settling lets the executor finish the call to the local service and lets the main looper
        // apply the refusal.
        TrialLoginTest.settle(activity);
        assertNotNull(find(activity, "license_rejected"));
        assertTrue(verify.isEnabled() && back.isEnabled());

        back.performClick();
        assertNull(find(activity, "验证并激活卡密"));
    }

    @Test
    public void enabledLicenceServesTheBundleOnlyWithAssets() {
        MainActivity activity = TrialLoginTest.start();
        Button submit = new Button(activity);
        Button cancel = new Button(activity);
        TextView status = new TextView(activity);
        LicenseState licence = new LicenseState(true, "", "t", 0, 60000);
        submit.setEnabled(false);
        // With a null asset holder, the update ends in the failure status and submit is enabled
        // again.
        new AuthResultUpdater(activity, submit, cancel, licence, status, "SB-1", 5, null).run();
        assertEquals("应用资源解密失败。", status.getText().toString());
        assertTrue(submit.isEnabled());

        HashMap<String, AssetEntry> entries = new HashMap<>();
        // An asset holder, even one with no entries, is enough for two things: the key is stored,
        // and the bridge gets a LocalAssetWebViewClient holding the JSON-quoted key, validation
        // time 5 and the licence's 60000 interval.
        new AuthResultUpdater(activity, submit, cancel, licence, status, "SB-1", 5, new CompatHolder(5, entries)).run();
        assertEquals("SB-1", SupportUtils.readStoredCdk(activity));
        LocalAssetWebViewClient client = (LocalAssetWebViewClient) activity.getBridge().getWebViewClient();
        assertEquals("\"SB-1\"", client.licenseKey);
        assertEquals(5, client.validatedAt);
        assertEquals(60000, client.checkInterval);
    }
}
