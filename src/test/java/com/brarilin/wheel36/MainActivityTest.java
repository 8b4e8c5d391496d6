package com.brarilin.wheel36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private int callbackId;

    @Before
    public void start() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithBothPluginsReachableFromTheWebLayer() throws Exception {
        assertTrue(activity.getBridge().getPlugin("NativeUpdate").getInstance() instanceof NativeUpdatePlugin);
        assertTrue(activity.getBridge().getPlugin("LoginCardStorage").getInstance() instanceof LoginCardStoragePlugin);
        JSONObject answer = call("listCards", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("咒术转盘登录卡", answer.getJSONObject("data").getString("folderName"));
    }

    /** Posts the message that the web layer posts, and waits for the bridge's answer. */
    private JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"LoginCardStorage\",\"methodName\":\"" + method +
            "\",\"options\":" + options + "}");
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }
}
