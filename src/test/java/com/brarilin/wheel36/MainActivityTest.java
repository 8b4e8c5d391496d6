package com.brarilin.wheel36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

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

    @Test
    public void saveCardCreatesThenOverwritesTheCardOfTheSameName() throws Exception {
        JSONObject created = call("saveCard", "{\"filename\":\"卡/1:a\",\"bytesBase64\":\"" + png(2) + "\"}");
        assertTrue(created.getBoolean("success"));
        assertEquals("卡_1_a.png", created.getJSONObject("data").getString("filename"));
        assertFalse(created.getJSONObject("data").getBoolean("overwritten"));
        String uri = created.getJSONObject("data").getString("contentUri");
        assertTrue(uri.startsWith("content://media/external_primary/images/media/"));

        String larger = png(40);
        JSONObject second = call("saveCard", "{\"filename\":\"卡_1_a.png\",\"bytesBase64\":\"" + larger + "\"}");
        assertTrue(second.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, second.getJSONObject("data").getString("contentUri"));
        JSONArray cards = call("listCards", "{}").getJSONObject("data").getJSONArray("cards");
        assertEquals(1, cards.length());
        assertEquals(Base64.getDecoder().decode(larger).length, cards.getJSONObject(0).getLong("bytes"));

        JSONObject empty = call("saveCard", "{\"bytesBase64\":\"\"}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("login card must be a PNG image", empty.getJSONObject("error").getString("message"));
    }

    @Test
    public void saveCardOverwritesTheCardOfTheContentUriHintOrTheOwnerId() throws Exception {
        String uri = save("{\"filename\":\"Alice-AbCdEf12.png\",\"bytesBase64\":\"" + png(2) + "\"}");
        JSONObject byOwner = call("saveCard",
            "{\"filename\":\"renamed.png\",\"ownerId\":\"abcdef12-9\",\"bytesBase64\":\"" + png(3) + "\"}");
        assertTrue(byOwner.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, byOwner.getJSONObject("data").getString("contentUri"));
        JSONObject byHint = call("saveCard",
            "{\"filename\":\"other.png\",\"contentUri\":\"" + uri + "\",\"bytesBase64\":\"" + png(4) + "\"}");
        assertTrue(byHint.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, byHint.getJSONObject("data").getString("contentUri"));
        assertEquals("other.png", call("readCard", "{\"contentUri\":\"" + uri + "\"}").getJSONObject("data").getString("filename"));
    }

    @Test
    public void readCardReturnsTheSavedCardAndRefusesOthers() throws Exception {
        String bytes = png(5);
        String uri = save("{\"filename\":\"read.png\",\"bytesBase64\":\"" + bytes + "\"}");
        JSONObject read = call("readCard", "{\"contentUri\":\"" + uri + "\"}").getJSONObject("data");
        assertEquals(bytes, read.getString("bytesBase64"));
        assertEquals("read.png", read.getString("filename"));
        assertTrue(read.getLong("modifiedAt") > 0);

        assertEquals("contentUri is required", error("readCard", "{}"));
        ContentValues outside = new ContentValues();
        outside.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Other/");
        outside.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri foreign = activity.getContentResolver().insert(MediaStore.Images.Media.getContentUri("external_primary"), outside);
        assertEquals("login card is outside the managed folder", error("readCard", "{\"contentUri\":\"" + foreign + "\"}"));
    }

    @Test
    public void listCardsShowsTheFolderNewestFirst() throws Exception {
        String older = save("{\"filename\":\"older.png\",\"bytesBase64\":\"" + png(2) + "\"}");
        ContentValues earlier = new ContentValues();
        earlier.put(MediaStore.MediaColumns.DATE_MODIFIED, 1);
        activity.getContentResolver().update(Uri.parse(older), earlier, null, null);
        String newer = save("{\"filename\":\"newer.png\",\"bytesBase64\":\"" + png(2) + "\"}");

        JSONObject list = call("listCards", "{}").getJSONObject("data");
        assertEquals("Pictures/咒术转盘登录卡/", list.getString("relativePath"));
        JSONArray cards = list.getJSONArray("cards");
        assertEquals(2, cards.length());
        assertEquals(newer, cards.getJSONObject(0).getString("contentUri"));
        assertEquals(older, cards.getJSONObject(1).getString("contentUri"));
        assertEquals(1000L, cards.getJSONObject(1).getLong("modifiedAt"));
    }

    private String save(String options) throws Exception {
        return call("saveCard", options).getJSONObject("data").getString("contentUri");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** A real PNG image of the given width, in Base64. */
    private static String png(int width) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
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
