/*
 * Drives MainActivity under Robolectric the way the web layer does. Each test posts a JSON message
 * for the LoginCardStorage plugin into the WebView's androidBridge handler. It then idles the main
 * looper until the bridge evaluates a script carrying that call's callbackId, and parses the JSON
 * result out of that script. A SQLite-backed provider is registered under the media authority
 * before each activity starts, so saves, reads and lists work on real rows and per-row files.
 * Picker and permission flows are answered by delivering a result to the next activity that the
 * shadow recorded as started for result.
 */
package com.brarilin.wheel36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Extra keys: the permission prompt's intent lists the requested permissions under the first,
     * and the result sent back lists one outcome per permission under the second.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private MainActivity activity;
    /**
     * Source of callback ids, incremented before use, so the first id in each test is 1; JUnit
     * makes a new instance per test, which resets it.
     */
    private int callbackId;

    @Before
    public void start() {
        // Registered before the activity is built, so every resolver call the activity or its
        // plugins make reaches the media authority.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithBothPluginsReachableFromTheWebLayer() throws Exception {
        assertTrue(activity.getBridge().getPlugin("NativeUpdate").getInstance() instanceof NativeUpdatePlugin);
        assertTrue(activity.getBridge().getPlugin("LoginCardStorage").getInstance() instanceof LoginCardStoragePlugin);
        JSONObject answer = call("listCards", "{}");
        assertTrue(answer.getBoolean("success"));
        // listCards succeeds even when no card exists yet, and it still reports the managed folder
        // name.
        assertEquals("咒术转盘登录卡", answer.getJSONObject("data").getString("folderName"));
    }

    @Test
    public void saveCardCreatesThenOverwritesTheCardOfTheSameName() throws Exception {
        // The slash and colon in the requested name come back as underscores, with .png appended,
        // as the assertion below expects.
        JSONObject created = call("saveCard", "{\"filename\":\"卡/1:a\",\"bytesBase64\":\"" + png(2) + "\"}");
        assertTrue(created.getBoolean("success"));
        assertEquals("卡_1_a.png", created.getJSONObject("data").getString("filename"));
        assertFalse(created.getJSONObject("data").getBoolean("overwritten"));
        String uri = created.getJSONObject("data").getString("contentUri");
        assertTrue(uri.startsWith("content://media/external_primary/images/media/"));

        // The listed size is checked against this second image's decoded length, which proves the
        // overwrite replaced the stored bytes.
        String larger = png(40);
        JSONObject second = call("saveCard", "{\"filename\":\"卡_1_a.png\",\"bytesBase64\":\"" + larger + "\"}");
        assertTrue(second.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, second.getJSONObject("data").getString("contentUri"));
        JSONArray cards = call("listCards", "{}").getJSONObject("data").getJSONArray("cards");
        assertEquals(1, cards.length());
        assertEquals(Base64.getDecoder().decode(larger).length, cards.getJSONObject(0).getLong("bytes"));

        File stored = new File(activity.getFilesDir(), "media-stand-in/" + Uri.parse(uri).getLastPathSegment());
        assertTrue(stored.delete() && stored.mkdir());
        assertFalse(call("saveCard", "{\"filename\":\"卡_1_a.png\",\"bytesBase64\":\"" + larger + "\"}").getBoolean("success"));
        // After the failed overwrite the row must not be left pending, so IS_PENDING must read 0.
        try (Cursor row = activity.getContentResolver().query(Uri.parse(uri),
            new String[] { MediaStore.MediaColumns.IS_PENDING }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(0));
        }
        // An empty Base64 payload is refused with the same message as any other non-PNG input.
        assertEquals("login card must be a PNG image", error("saveCard", "{\"bytesBase64\":\"\"}"));
    }

    @Test
    public void saveCardOverwritesTheCardOfTheContentUriHintOrTheOwnerId() throws Exception {
        // The later saves use other filenames, so only the ownerId, whose leading part matches
        // this name's suffix apart from case, or the contentUri hint can lead them back to this
        // row.
        String uri = save("{\"filename\":\"Alice-AbCdEf12.png\",\"bytesBase64\":\"" + png(2) + "\"}");
        JSONObject byOwner = call("saveCard",
            "{\"filename\":\"renamed.png\",\"ownerId\":\"abcdef12-9\",\"bytesBase64\":\"" + png(3) + "\"}");
        assertTrue(byOwner.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, byOwner.getJSONObject("data").getString("contentUri"));
        JSONObject byHint = call("saveCard",
            "{\"filename\":\"other.png\",\"contentUri\":\"" + uri + "\",\"bytesBase64\":\"" + png(4) + "\"}");
        assertTrue(byHint.getJSONObject("data").getBoolean("overwritten"));
        assertEquals(uri, byHint.getJSONObject("data").getString("contentUri"));
        // The hinted overwrite also renames the row, so readCard reports the last filename given.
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
        // A row inserted directly under another relative path represents a picture that the plugin
        // does not manage.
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
        // DATE_MODIFIED is in seconds. Setting it to 1 makes this card the older one, and
        // listCards reports it as 1000 milliseconds.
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

    @Test
    public void pickCardAnswersFromTheDocumentPicker() throws Exception {
        String bytes = png(3);
        String uri = save("{\"filename\":\"picked.png\",\"bytesBase64\":\"" + bytes + "\"}");
        // The picker result points at the card just saved, so pickCard reads those bytes back
        // through the content resolver.
        JSONObject picked = pick(Activity.RESULT_OK, new Intent().setData(Uri.parse(uri))).getJSONObject("data");
        assertFalse(picked.getBoolean("cancelled"));
        assertEquals(uri, picked.getString("sourceUri"));
        assertEquals("picked.png", picked.getString("filename"));
        assertEquals(bytes, picked.getString("bytesBase64"));
        assertTrue(pick(Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("cancelled"));

        // A plain-text file gives the picker something that is not a PNG to reject. A RESULT_OK
        // with a null Intent instead yields the read-failure message.
        File text = new File(activity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not a png".getBytes());
        assertEquals("login card must be a PNG image", errorOf(pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)))));
        assertEquals("未能读取所选登录卡", errorOf(pick(Activity.RESULT_OK, null)));
    }

    @Test
    public void belowAndroid10CardsAreFilesInPicturesBehindTheStoragePermission() throws Exception {
        // Forcing SDK_INT to 28 takes the pre-Android 10 path, where cards are plain files under
        // Pictures and saving first asks for storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String bytes = png(3);
        String options = "{\"filename\":\"legacy.png\",\"bytesBase64\":\"" + bytes + "\"}";
        assertEquals("需要存储权限才能在旧版 Android 保存登录卡", errorOf(permitted("saveCard", options, false)));

        String uri = permitted("saveCard", options, true).getJSONObject("data").getString("contentUri");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures, "咒术转盘登录卡/legacy.png");
        assertEquals(bytes, Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        // The written file must also have been handed to the media scanner, by its canonical path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getCanonicalPath()));
        assertEquals(uri, call("listCards", "{}").getJSONObject("data").getJSONArray("cards").getJSONObject(0).getString("contentUri"));
        assertEquals(bytes, call("readCard", "{\"contentUri\":\"" + uri + "\"}").getJSONObject("data").getString("bytesBase64"));

        // A byte-identical copy placed directly under Pictures, outside the managed folder, must
        // still be refused.
        File outside = new File(pictures, "outside.png");
        Files.copy(file.toPath(), outside.toPath());
        assertEquals("login card is outside the managed folder",
            error("readCard", "{\"contentUri\":\"" + Uri.fromFile(outside) + "\"}"));
    }

    /**
     * Shorthand for a successful save whose contentUri the test reuses.
     */
    private String save(String options) throws Exception {
        return call("saveCard", options).getJSONObject("data").getString("contentUri");
    }

    private String error(String method, String options) throws Exception {
        return errorOf(call(method, options));
    }

    /**
     * Asserts that the call failed and returns the message of the bridge's error object.
     */
    private static String errorOf(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** A real PNG image of the given width, in Base64. */
    private static String png(int width) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A black RGB image of the given width and one row, encoded with ImageIO so it is a
        // genuine PNG.
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    /** Calls pickCard and answers the document picker as the person would. */
    private JSONObject pick(int resultCode, Intent data) throws Exception {
        String id = post("pickCard", "{}");
        ShadowActivity shadow = shadowOf(activity);
        // The picker is launched from outside the test thread, so await polls until the shadow has
        // recorded the started activity.
        ShadowActivity.IntentForResult picker = await(shadow::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/png", picker.intent.getType());
        // Delivering the result as the picker would is what completes the pending pickCard call.
        shadow.receiveResult(picker.intent, resultCode, data);
        return answer(id);
    }

    /** Calls a method that asks for the storage permission, and grants or refuses it as the system does. */
    private JSONObject permitted(String method, String options, boolean granted) throws Exception {
        String id = post(method, options);
        ShadowActivity shadow = shadowOf(activity);
        // The permission request shows up as an activity started for result, whose intent lists
        // the permissions being asked for.
        Intent prompt = await(shadow::getNextStartedActivityForResult).intent;
        String[] permissions = prompt.getStringArrayExtra(PERMISSION_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            Arrays.asList(permissions));
        // Granting in the shadow application as well lets later permission checks pass, not only
        // this callback.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        // Every permission gets the same outcome, so a refusal denies read and write together.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadow.receiveResult(prompt, Activity.RESULT_OK,
            new Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
        return answer(id);
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Posts the message that the web layer posts, and returns its callback id. */
    private String post(String method, String options) {
        // Ids are unique within a test, which lets answer match the bridge's reply to this
        // particular call.
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"LoginCardStorage\",\"methodName\":\"" + method +
            "\",\"options\":" + options + "}");
        return id;
    }

    /** The bridge's answer to the call, as it reaches the WebView. */
    private JSONObject answer(String id) throws Exception {
        // Only the last evaluated script is inspected, so each call's answer must be awaited
        // before another reply replaces it.
        String script = await(() -> {
            String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // The bridge wraps the JSON result in a function call, so the text between the first ( and
        // the last ) is that JSON.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Idles the main looper until the plugin thread's work shows. */
    private static <T> T await(Supplier<T> found) throws Exception {
        // Ten-second budget. Each pass runs queued main-looper work, checks for the value, then
        // sleeps 10 ms so the background work can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
