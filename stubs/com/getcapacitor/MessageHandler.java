// Stand-in for Capacitor's com.getcapacitor.MessageHandler: takes the page's plugin calls and runs them off the UI thread.
package com.getcapacitor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.trial.ActivityUiTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    /** A native plugin: answers one method call with its data. */
    public interface PluginHandler {
        JSONObject call(String methodName, JSONObject options) throws Exception;
    }

    public final Map<String, PluginHandler> plugins = new ConcurrentHashMap<>();
    private final Bridge bridge;

    public MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            // Messages without a pluginId are dropped, whereas Capacitor also routes Cordova
            // calls. Bad JSON is ignored here, without the error log Capacitor writes.
            if (message.has("pluginId")) {
                bridge.execute(new ActivityUiTask(this, message.getString("pluginId"), message.getString("callbackId"),
                        message.optJSONObject("options") == null ? "{}" : message.getJSONObject("options").toString(),
                        message.getString("methodName")));
            }
        } catch (JSONException ignored) {
        }
    }

    /** Runs the call and sends its result back to the page's Capacitor.fromNative. */
    public static void callPluginMethod(MessageHandler handler, String pluginId, String callbackId, String options, String methodName) {
        String reply;
        try {
            PluginHandler plugin = handler.plugins.get(pluginId);
            if (plugin == null) {
                throw new UnsupportedOperationException(pluginId + " plugin is not implemented");
            }
            reply = "success:true,data:" + plugin.call(methodName, new JSONObject(options));
        } catch (Exception e) {
            reply = "success:false,error:{message:" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        String js = "window.Capacitor.fromNative({callbackId:" + JSONObject.quote(callbackId) + "," + reply + "})";
        WebView webView = handler.bridge.getWebView();
        handler.bridge.getActivity().runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }
}
