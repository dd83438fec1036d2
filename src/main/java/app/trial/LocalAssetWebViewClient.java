/*
 * Serves this app's host from an in-memory path table instead of the bridge's default handling. It
 * gates HTML documents on a license check that uses the stored validation time, token, grace
 * deadline and interval. When the check fails it returns a dark blank 403 page. Passing pages get
 * a script setting window.__SB_LICENSE__ before the bridge's own script injection runs. Requests
 * for other hosts, for Capacitor's internal routes or for unknown paths fall through to the
 * superclass.
 */
package app.trial;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 自定义 WebViewClient：
 * 1. 从内存中的资源表提供本应用主机的资源，并向 HTML 注入 __SB_LICENSE__，
 *    不影响桥接脚本的注入。
 * 2. 对 HTML 文档请求再次校验授权，未通过时返回 403 空白页面。
 */
public final class LocalAssetWebViewClient extends BridgeWebViewClient {
    public final Bridge bridge;
    public final CompatHolder assets;
    /**
     * The license fields are volatile because the WebView calls shouldInterceptRequest on a
     * background thread while these public fields can be reassigned.
     */
    public volatile String licenseKey;
    public volatile long validatedAt;
    public volatile String token = "";
    public volatile long graceUntil;
    public volatile long checkInterval;

    public LocalAssetWebViewClient(
            Bridge bridge,
            CompatHolder assets,
            String licenseKey,
            long validatedAt,
            String token,
            long graceUntil,
            long checkInterval
    ) {
        super(bridge);
        this.bridge = bridge;
        this.assets = assets;
        this.licenseKey = licenseKey;
        this.validatedAt = validatedAt;
        // A null token becomes empty, so the validity check never receives null.
        this.token = token == null ? "" : token;
        this.graceUntil = graceUntil;
        this.checkInterval = checkInterval;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        Uri requestUrl = request.getUrl();
        if (requestUrl == null) {
            return super.shouldInterceptRequest(webView, request);
        }
        String host = requestUrl.getHost();
        String path = requestUrl.getPath();
        // Other hosts, a missing path, cordova.js and the Capacitor file, content and
        // HTTP-interceptor prefixes are passed to the bridge untouched.
        if (host == null
                || !host.equalsIgnoreCase(bridge.getHost())
                || path == null
                || path.equals("/cordova.js")
                || path.startsWith("/_capacitor_file_")
                || path.startsWith("/_capacitor_content_")
                || path.startsWith("/_capacitor_http_interceptor_")) {
            return super.shouldInterceptRequest(webView, request);
        }

        // The holder's target is cast unchecked to the route table, which maps absolute paths to
        // asset entries.
        HashMap<String, AssetEntry> routes = (HashMap<String, AssetEntry>) assets.target;
        AssetEntry entry = resolveEntry(routes, path);
        // A path that resolves to no entry, such as a missing "/img/a.png", is left to the bridge.
        if (entry == null) {
            return super.shouldInterceptRequest(webView, request);
        }
        // Only HTML documents are gated; every other asset type is served whatever the license
        // state.
        if ("text/html".equals(entry.mimeType)
                && !ContinuationInvoker.isValid(validatedAt, true, token, graceUntil, checkInterval)) {
            // The gate page has no-store caching, so a blocked page is not reused from cache after
            // the license becomes valid.
            byte[] gateBytes = "<!doctype html><html><body style=\"background:#1d1d1f\"></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            java.util.Map<String, String> gateHeaders = new HashMap<String, String>();
            gateHeaders.put("Cache-Control", "no-store");
            return new WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    403,
                    "Forbidden",
                    gateHeaders,
                    new ByteArrayInputStream(gateBytes)
            );
        }
        byte[] bytes = entry.bytes;
        // No script is added when the key is null or empty.
        if ("text/html".equals(entry.mimeType) && licenseKey != null && !licenseKey.isEmpty()) {
            String html = new String(bytes, StandardCharsets.UTF_8);
            String script = "<script>window.__SB_LICENSE__=" + licenseKey + ";</script>";
            // The script goes before the first "</head>", so "<head></head>" becomes
            // "<head><script>...</script></head>"; a page with no head tag gets the script at the
            // very start.
            int insertPos = html.indexOf("</head>");
            String injected;
            if (insertPos >= 0) {
                injected = html.substring(0, insertPos) + script + html.substring(insertPos);
            } else {
                injected = script + html;
            }
            bytes = injected.getBytes(StandardCharsets.UTF_8);
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        // The bridge's script injection wraps the already modified bytes, so both scripts end up
        // in the page. This happens only for HTML and only when a local server exists.
        InputStream finalStream = ("text/html".equals(entry.mimeType)
                && bridge.getLocalServer() != null)
                ? bridge.getLocalServer().getJavaScriptInjectedStream(inputStream) : inputStream;
        java.util.Map<String, String> headers = new HashMap<String, String>();
        // no-store makes every load go through the license gate again; nosniff keeps the browser
        // to the declared MIME type.
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(
            entry.mimeType,
            "UTF-8",
            200,
            "OK",
            headers,
            finalStream
        );
    }

    /**
     * Maps a request path to an entry. An empty path or "/" gives "/index.html", and a path
     * without a leading slash gets one added. An exact match wins. Otherwise a last segment
     * without a dot counts as a client route, so "/settings/profile" gives index.html, while a
     * missing "/app.js" gives null.
     */
    private AssetEntry resolveEntry(HashMap<String, AssetEntry> routes, String path) {
        String normalized = path;
        if (normalized == null || normalized.isEmpty() || "/".equals(normalized)) {
            return routes.get("/index.html");
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }

        AssetEntry exact = routes.get(normalized);
        if (exact != null) {
            return exact;
        }

        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        boolean hasExtension = fileName.contains(".");
        if (!hasExtension) {
            return routes.get("/index.html");
        }

        return null;
    }
}
