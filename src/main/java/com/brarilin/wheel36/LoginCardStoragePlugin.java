/*
 * Stores PNG login-card images in one folder under the shared Pictures directory, lists and reads
 * them back, and imports one through the system document picker. On Android Q and later, cards are
 * MediaStore rows matched by RELATIVE_PATH and MIME type; on older versions they are plain files,
 * and storage permission is requested first. The public methods decode and validate input (PNG
 * signature, sanitized names), pick the modern or legacy helper, and resolve with a JSObject; an
 * exception rejects with its message. Caller-supplied URIs are checked to lie inside the managed
 * folder before they are read or overwritten. A permission request replays the original call by
 * its method name.
 */
package com.brarilin.wheel36;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

@CapacitorPlugin(
    name = "LoginCardStorage",
    permissions = {
        @Permission(
            alias = "legacyStorage",
            strings = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
        )
    }
)
public class LoginCardStoragePlugin extends Plugin {
    // Used both as the MediaStore path segment and as the legacy directory name under Pictures.
    private static final String FOLDER_NAME = "咒术转盘登录卡";
    // The trailing slash is part of the exact string matched by the selection queries and by
    // isManagedMediaStoreUri, so changing it changes which rows count as managed.
    private static final String RELATIVE_PATH = Environment.DIRECTORY_PICTURES + "/" + FOLDER_NAME + "/";
    private static final String MIME_TYPE = "image/png";
    // Compared byte by byte against the start of every card before it is saved or returned.
    private static final byte[] PNG_SIGNATURE = new byte[] {
        (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    @PluginMethod
    public void saveCard(PluginCall call) {
        // When this returns true, the call has been handed to a permission request and re-enters
        // from legacyStoragePermissionCallback, so nothing else may run here.
        if (needsLegacyPermission(call)) return;
        try {
            // A missing bytesBase64 decodes to an empty array, which assertPng rejects as too
            // short; malformed Base64 throws and is rejected below.
            byte[] bytes = Base64.decode(call.getString("bytesBase64", ""), Base64.DEFAULT);
            assertPng(bytes);
            String filename = sanitizeFilename(call.getString("filename", "登录卡.png"));
            // An empty owner id after sanitizing turns off owner matching in both save paths.
            String ownerId = sanitizeOwnerId(call.getString("ownerId", ""));
            // Only a hint: each save path uses it only if it resolves inside the managed folder,
            // and otherwise falls back to matching by name or owner.
            String oldUri = call.getString("contentUri", "");
            JSObject result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveModern(bytes, filename, ownerId, oldUri)
                : saveLegacy(bytes, filename, ownerId, oldUri);
            call.resolve(result);
        } catch (Exception exception) {
            // Some exceptions carry no message, so toString keeps at least the class name for the
            // JavaScript side.
            call.reject(exception.getMessage() == null ? exception.toString() : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void readCard(PluginCall call) {
        if (needsLegacyPermission(call)) return;
        try {
            String rawUri = call.getString("contentUri", "");
            if (rawUri.length() == 0) throw new Exception("contentUri is required");

            Uri uri = Uri.parse(rawUri);
            byte[] bytes;
            String filename;
            long modifiedAt;
            // File URIs come from the legacy save and list paths; a path such as one containing
            // ".." that canonicalizes outside the folder is rejected.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                File file = requireManagedLegacyFile(uri);
                bytes = readAll(new FileInputStream(file));
                filename = file.getName();
                modifiedAt = file.lastModified();
            } else {
                // Also false when the resolver cannot query the row, so unknown providers are
                // refused before any bytes are read.
                if (!isManagedMediaStoreUri(uri)) {
                    throw new Exception("login card is outside the managed folder");
                }
                try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new Exception("cannot open login card");
                    bytes = readAll(input);
                }
                // May come back empty when the query fails, in which case the defaults below are
                // used.
                JSObject metadata = readMetadata(uri);
                filename = metadata.getString("filename", "登录卡.png");
                // Milliseconds in both branches: File.lastModified already is, and readMetadata
                // scales the seconds column by 1000.
                modifiedAt = metadata.optLong("modifiedAt", 0);
            }
            // Checked after reading, so a non-PNG file that sits in the folder is rejected rather
            // than returned.
            assertPng(bytes);

            JSObject result = new JSObject();
            result.put("contentUri", uri.toString());
            result.put("filename", filename);
            result.put("relativePath", RELATIVE_PATH);
            result.put("bytes", bytes.length);
            result.put("modifiedAt", modifiedAt);
            // NO_WRAP keeps the encoded image free of line breaks.
            result.put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(result);
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? exception.toString() : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void listCards(PluginCall call) {
        if (needsLegacyPermission(call)) return;
        try {
            // Both helpers return entries with the same fields, newest first.
            JSArray cards = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? listModern() : listLegacy();
            JSObject result = new JSObject();
            result.put("folderName", FOLDER_NAME);
            result.put("relativePath", RELATIVE_PATH);
            result.put("cards", cards);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? exception.toString() : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void pickCard(PluginCall call) {
        // No permission check: the chosen document is read through the URI the picker returns, and
        // it may be any PNG, not only one in the managed folder.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MIME_TYPE);
        // The result is delivered to pickCardResult, matched by this name string.
        startActivityForResult(call, intent, "pickCardResult");
    }

    @ActivityCallback
    private void pickCardResult(PluginCall call, ActivityResult result) {
        // Nothing to resolve when no call is attached to the result.
        if (call == null) return;
        // Cancellation resolves with cancelled set to true instead of rejecting, so the caller can
        // tell it from a failure.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        // Any other result code, or a result without a data URI, is a failure.
        if (result.getResultCode() != Activity.RESULT_OK ||
            result.getData() == null ||
            result.getData().getData() == null) {
            call.reject("未能读取所选登录卡");
            return;
        }
        try {
            Uri uri = result.getData().getData();
            byte[] bytes;
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                if (input == null) throw new Exception("cannot open selected login card");
                bytes = readAll(input);
            }
            // The picker's MIME type only filters the list; the signature check still guards the
            // contents.
            assertPng(bytes);
            // The provider's display name may contain separators or lack an extension, so it goes
            // through the same sanitizer as saved names.
            String filename = sanitizeFilename(readOpenableDisplayName(uri));
            JSObject payload = new JSObject();
            payload.put("cancelled", false);
            payload.put("sourceUri", uri.toString());
            payload.put("filename", filename);
            payload.put("bytes", bytes.length);
            payload.put("bytesBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            call.resolve(payload);
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? exception.toString() : exception.getMessage(), exception);
        }
    }

    // Returns the provider's display name, or the fixed fallback when the query throws, returns no
    // row or lacks the column. A null column value passes through as null, which sanitizeFilename
    // turns into its own default.
    private String readOpenableDisplayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(
            uri,
            new String[] { OpenableColumns.DISPLAY_NAME },
            null,
            null,
            null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) return cursor.getString(column);
            }
        } catch (Exception ignored) {}
        return "导入登录卡.png";
    }

    // Only WRITE_EXTERNAL_STORAGE is checked, though the alias requests both read and write. A
    // true result means the caller must return without resolving or rejecting.
    private boolean needsLegacyPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) return false;
        requestPermissionForAlias("legacyStorage", call, "legacyStoragePermissionCallback");
        return true;
    }

    @PermissionCallback
    private void legacyStoragePermissionCallback(PluginCall call) {
        // On grant, the original method runs again and its needsLegacyPermission check now passes.
        if (getPermissionState("legacyStorage") != PermissionState.GRANTED) {
            call.reject("需要存储权限才能在旧版 Android 保存登录卡");
            return;
        }
        // Only the three permission-gated methods are replayed; another method routed here is
        // rejected.
        String method = call.getMethodName();
        if ("saveCard".equals(method)) {
            saveCard(call);
        } else if ("readCard".equals(method)) {
            readCard(call);
        } else if ("listCards".equals(method)) {
            listCards(call);
        } else {
            call.reject("unknown login-card storage method");
        }
    }

    // Either reuses a managed row found by resolveManagedModernUri or inserts a new pending row,
    // then writes the bytes and clears IS_PENDING.
    private JSObject saveModern(byte[] bytes, String filename, String ownerId, String oldUri) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolveManagedModernUri(oldUri, filename, ownerId);
        // Records whether the row existed before this call; it chooses the cleanup in the catch
        // block and is reported to the caller.
        boolean overwritten = uri != null;
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH);
            // A new row starts pending so other apps do not see a partly written image.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) throw new Exception("cannot create login card in MediaStore");
        }

        try {
            ContentValues pending = new ContentValues();
            // An existing row is also made pending during the overwrite and takes the requested
            // display name.
            pending.put(MediaStore.MediaColumns.IS_PENDING, 1);
            pending.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            resolver.update(uri, pending, null, null);
            // Mode "rwt" truncates, so a shorter new image leaves none of the old image's trailing
            // bytes.
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "rwt")) {
                if (descriptor == null) throw new Exception("cannot open login card for overwrite");
                try (FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
                    output.write(bytes);
                    output.flush();
                }
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // DATE_MODIFIED is in seconds, e.g. 12,345 ms stores 12; refreshing it puts this card
            // first in the DESC-ordered list and lookup queries.
            ready.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            resolver.update(uri, ready, null, null);
        } catch (Exception exception) {
            // Only a row inserted by this call is deleted. An existing card is never removed on
            // failure; it is made visible again.
            if (!overwritten) {
                resolver.delete(uri, null, null);
            } else {
                ContentValues visible = new ContentValues();
                visible.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, visible, null, null);
            }
            throw exception;
        }
        return saveResult(uri.toString(), filename, bytes.length, overwritten);
    }

    // Tries oldUri if it is a managed row, then the newest row in the folder whose display name
    // equals filename or contains the first 8 characters of ownerId, ignoring case. For example,
    // owner "AbCdEf123456" gives fragment "abcdef12", which matches "card_ABCDEF12.png". Null
    // means no match, and saveModern inserts a new row.
    private Uri resolveManagedModernUri(String oldUri, String filename, String ownerId) {
        try {
            if (oldUri != null && oldUri.length() > 0) {
                Uri parsed = Uri.parse(oldUri);
                if (isManagedMediaStoreUri(parsed)) return parsed;
            }
        } catch (Exception ignored) {}

        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] columns = new String[] {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME
        };
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
            MediaStore.MediaColumns.MIME_TYPE + "=?";
        String[] args = new String[] { RELATIVE_PATH, MIME_TYPE };
        try (Cursor cursor = getContext().getContentResolver().query(
            collection,
            columns,
            selection,
            args,
            MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            // A null cursor counts as no match.
            if (cursor == null) return null;
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String displayName = cursor.getString(nameColumn);
                boolean sameName = filename.equals(displayName);
                String ownerFragment = ownerId.substring(0, Math.min(8, ownerId.length()))
                    .toLowerCase(Locale.ROOT);
                // An empty fragment would match every name, since contains("") is true, so it is
                // excluded.
                boolean sameOwnerHint = ownerFragment.length() > 0 &&
                    displayName != null && displayName.toLowerCase(Locale.ROOT).contains(ownerFragment);
                if (sameName || sameOwnerHint) {
                    return ContentUris.withAppendedId(collection, cursor.getLong(idColumn));
                }
            }
        }
        return null;
    }

    // Only content URIs whose row reports exactly RELATIVE_PATH and a PNG MIME type
    // (case-insensitive) count as managed; a missing row, missing column or query error gives
    // false.
    private boolean isManagedMediaStoreUri(Uri uri) {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) return false;
        try (Cursor cursor = getContext().getContentResolver().query(
            uri,
            new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.MIME_TYPE
            },
            null,
            null,
            null)) {
            if (cursor == null || !cursor.moveToFirst()) return false;
            String relativePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
            String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            return RELATIVE_PATH.equals(relativePath) && MIME_TYPE.equalsIgnoreCase(mimeType);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Uses the same selection as resolveManagedModernUri, so every listed card can also be found
    // for overwrite; a null cursor gives an empty list.
    private JSArray listModern() throws Exception {
        JSArray cards = new JSArray();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] projection = new String[] {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED
        };
        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
            MediaStore.MediaColumns.MIME_TYPE + "=?";
        String[] args = new String[] { RELATIVE_PATH, MIME_TYPE };
        try (Cursor cursor = getContext().getContentResolver().query(
            collection,
            projection,
            selection,
            args,
            MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) return cards;
            int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            int modified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                JSObject card = new JSObject();
                card.put("contentUri", ContentUris.withAppendedId(collection, cursor.getLong(id)).toString());
                card.put("filename", cursor.getString(name));
                card.put("bytes", cursor.getLong(size));
                // Seconds to milliseconds, matching File.lastModified in the legacy list.
                card.put("modifiedAt", cursor.getLong(modified) * 1000L);
                cards.put(card);
            }
        }
        return cards;
    }

    // Best effort: any failure leaves the object empty so readCard's defaults apply.
    private JSObject readMetadata(Uri uri) {
        JSObject metadata = new JSObject();
        try (Cursor cursor = getContext().getContentResolver().query(
            uri,
            new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_MODIFIED
            },
            null,
            null,
            null)) {
            if (cursor != null && cursor.moveToFirst()) {
                metadata.put("filename", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                metadata.put("modifiedAt", cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L);
            }
        } catch (Exception ignored) {}
        return metadata;
    }

    // Target order: oldUri if it is a file inside the folder; else the first .png from listFiles,
    // which is unsorted, whose name contains ownerId (case-sensitive); else a file named filename,
    // which is overwritten if it exists.
    private JSObject saveLegacy(byte[] bytes, String filename, String ownerId, String oldUri) throws Exception {
        File directory = getLegacyDirectory();
        if (!directory.exists() && !directory.mkdirs()) throw new Exception("cannot create legacy login-card folder");
        File target = null;
        if (oldUri != null && oldUri.length() > 0) {
            try { target = requireManagedLegacyFile(Uri.parse(oldUri)); } catch (Exception ignored) {}
        }
        if (target == null && ownerId.length() > 0) {
            File[] matches = directory.listFiles((dir, name) ->
                name.toLowerCase(Locale.ROOT).endsWith(".png") && name.contains(ownerId));
            if (matches != null && matches.length > 0) target = matches[0];
        }
        if (target == null) target = new File(directory, filename);
        // Measured before writing, because the FileOutputStream creates a missing file.
        boolean overwritten = target.exists();
        // Append is false, so an existing card is truncated before the new bytes are written.
        try (OutputStream output = new FileOutputStream(target, false)) {
            output.write(bytes);
        }
        // Asks the media scanner to index the file; the null callback means the result is not
        // awaited.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { target.getAbsolutePath() },
            new String[] { MIME_TYPE },
            null);
        // The returned name is the target's, which differs from the requested filename when an
        // existing card was reused.
        return saveResult(Uri.fromFile(target).toString(), target.getName(), bytes.length, overwritten);
    }

    private JSArray listLegacy() throws Exception {
        JSArray cards = new JSArray();
        // listFiles returns null when the folder does not exist yet, which gives an empty list
        // below.
        File[] files = getLegacyDirectory().listFiles((dir, name) ->
            name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (files == null) return cards;
        // Descending by lastModified, so newest first like the MediaStore listing.
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        for (File file : files) {
            JSObject card = new JSObject();
            card.put("contentUri", Uri.fromFile(file).toString());
            card.put("filename", file.getName());
            card.put("bytes", file.length());
            card.put("modifiedAt", file.lastModified());
            cards.put(card);
        }
        return cards;
    }

    // Canonicalizes the folder and requires it to sit strictly beneath Pictures; the separator
    // suffix stops a sibling such as "Pictures2" from passing the prefix test.
    private File getLegacyDirectory() throws Exception {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File directory = new File(root, FOLDER_NAME).getCanonicalFile();
        if (!directory.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new Exception("unsafe legacy folder");
        }
        return directory;
    }

    // Canonicalization resolves ".." and symbolic links before the prefix test, so
    // "folder/../other.png" is rejected; the separator suffix also rejects the folder itself and
    // same-prefix siblings.
    private File requireManagedLegacyFile(Uri uri) throws Exception {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
            throw new Exception("invalid legacy login-card URI");
        }
        File directory = getLegacyDirectory();
        File file = new File(uri.getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(directory.getPath() + File.separator)) {
            throw new Exception("login card is outside the managed folder");
        }
        return file;
    }

    // Shared result shape for both save paths.
    private JSObject saveResult(String uri, String filename, int bytes, boolean overwritten) {
        JSObject result = new JSObject();
        result.put("contentUri", uri);
        result.put("filename", filename);
        result.put("folderName", FOLDER_NAME);
        result.put("relativePath", RELATIVE_PATH);
        result.put("bytes", bytes);
        result.put("overwritten", overwritten);
        return result;
    }

    private String sanitizeFilename(String value) {
        // Path separators, characters reserved on common filesystems and control characters become
        // underscores; for example "a/b" becomes "a_b.png".
        String clean = (value == null ? "" : value)
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .trim();
        if (clean.length() == 0) clean = "登录卡.png";
        // Case-insensitive, so "X.PNG" keeps its extension as is.
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".png")) clean += ".png";
        // Caps the name at 120 characters: the first 116 characters plus ".png", dropping any
        // extension inside the cut-off part.
        if (clean.length() > 120) clean = clean.substring(0, 116) + ".png";
        return clean;
    }

    private String sanitizeOwnerId(String value) {
        // Keeps only ASCII letters, digits, underscore and hyphen, then at most 32 of them;
        // "ab@cd-1" becomes "abcd-1".
        String clean = (value == null ? "" : value).replaceAll("[^A-Za-z0-9_-]", "");
        return clean.substring(0, Math.min(32, clean.length()));
    }

    // Checks only the leading signature; the rest of the image is not decoded.
    private void assertPng(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length < PNG_SIGNATURE.length) {
            throw new Exception("login card must be a PNG image");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index += 1) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                throw new Exception("login card must be a PNG image");
            }
        }
    }

    // Closes the stream it is given and holds the whole content in memory, reading in 32 KiB
    // chunks until read returns -1.
    private byte[] readAll(InputStream input) throws Exception {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = stream.read(buffer)) >= 0) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }
}
