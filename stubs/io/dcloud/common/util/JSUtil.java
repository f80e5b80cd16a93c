// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        callback(webview, callbackId, message.toString(), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        callback(webview, callbackId, JSONObject.quote(message), status, keepCallback);
    }

    private static void callback(IWebview webview, String callbackId, String json, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callback(" + JSONObject.quote(callbackId) + ", " + status + ", " + json + ", " + keepCallback + ");");
    }
}
