/*
 * Tests how LocalAssetWebViewClient serves an in-memory asset bundle to the web view, the check
 * ContinuationInvoker.isValid that gates the page, and two bridge paths from the page to native
 * code. Requests go through get, which builds a bare main-frame GET, and body reads the response
 * as UTF-8. NOW is fixed once per class, so all times are relative to it.
 */
package app.trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.stitchbrush.crochet.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    static final long NOW = System.currentTimeMillis();

    static WebResourceResponse get(LocalAssetWebViewClient client, String url) {
        return client.shouldInterceptRequest(client.bridge.getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void bundleIsServedBehindTheGate() throws Exception {
        MainActivity activity = TrialLoginTest.start();
        // With the test's assets fromAssets yields null, so the bundle is built by hand.
        assertNull(CompatHolder.fromAssets(activity, activity.signature));
        HashMap<String, AssetEntry> entries = new HashMap<>();
        entries.put("/index.html", new AssetEntry("text/html", "<html><head></head></html>".getBytes()));
        entries.put("/main.js", new AssetEntry("application/javascript", "go()".getBytes()));
        Bridge bridge = activity.getBridge();
        LocalAssetWebViewClient client = new LocalAssetWebViewClient(bridge, new CompatHolder(5, entries),
                JSONObject.quote("SB-1"), NOW, "t", 0, 60000);

        WebResourceResponse page = get(client, "https://localhost/");
        assertEquals(200, page.getStatusCode());
        String html = body(page);
        // The already JSON-quoted key is set in a script placed right after the opening head tag,
        // followed by the native bridge script.
        assertEquals("<html><head><script>window.__SB_LICENSE__=\"SB-1\";</script>"
                + "<script src=\"/native-bridge.js\"></script></head></html>", html);
        // An unknown route gets the same page. A missing png and another host return null, which
        // leaves those loads to the web view.
        assertEquals(html, body(get(client, "https://localhost/some/route")));
        assertEquals("go()", body(get(client, "https://localhost/main.js")));
        assertNull(get(client, "https://localhost/missing.png"));
        assertNull(get(client, "https://example.org/main.js"));
        // native-bridge.js is served even though it is not among the entries.
        assertNotNull(get(client, "https://localhost/native-bridge.js"));

        client.validatedAt = NOW - 120000;
        // 120000 ms since validation exceeds the 60000 ms interval and the grace value 0 has
        // passed, so the page gets 403 while main.js is still served.
        assertEquals(403, get(client, "https://localhost/").getStatusCode());
        assertEquals("go()", body(get(client, "https://localhost/main.js")));
    }

    @Test
    public void gateHoldsWithinTheIntervalOrGrace() {
        // Arguments are the validation time, a flag (true throughout), the token, the grace end
        // and the interval. Without a token the check fails even at NOW, and a validation at NOW
        // passes. A validation 120000 ms old fails the 60000 interval but passes while the grace
        // end NOW + 60000 is ahead, and fails once the grace end is NOW - 1. A validation time
        // 60000 ms in the future is refused.
        assertFalse(ContinuationInvoker.isValid(NOW, true, "", NOW + 60000, 60000));
        assertTrue(ContinuationInvoker.isValid(NOW, true, "t", 0, 60000));
        assertTrue(ContinuationInvoker.isValid(NOW - 120000, true, "t", NOW + 60000, 60000));
        assertFalse(ContinuationInvoker.isValid(NOW - 120000, true, "t", NOW - 1, 60000));
        assertFalse(ContinuationInvoker.isValid(NOW + 60000, true, "t", 0, 120000));
    }

    @Test
    public void accountLinkGivesTheErrorWithoutATrial() throws Exception {
        TestDevice.setUp(TestDevice.ANDROID_ID);
        MainActivity activity = TrialLoginTest.start();
        // Without a trial account, the bridge returns the error text to the page.
        assertEquals("需要原设备账号", new MainActivity.AccountBridge(activity).linkAccount("c"));
    }

    @Test
    public void pluginCallAnswersThePage() {
        MainActivity activity = TrialLoginTest.start();
        MessageHandler handler = new MessageHandler(activity.getBridge());
        handler.plugins.put("Echo", (method, options) -> options.put("m", method));
        // Runs the Echo plugin's get with empty options. After the main looper runs, the answer is
        // evaluated as JavaScript, carrying callback id 7, success and the options the plugin
        // filled.
        new ActivityUiTask(handler, "Echo", "7", "{}", "get").run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.Capacitor.fromNative({callbackId:\"7\",success:true,data:{\"m\":\"get\"}})",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }
}
