/*
 * Bridges a WebView file input to either a camera capture or the system document picker, and
 * answers with validated files. show() records one pending Request, takes a request code from a
 * ring of 256, stores a marker in SharedPreferences, and launches the camera or
 * ACTION_OPEN_DOCUMENT. onActivityResult() matches the code, gathers the URIs, and hands them to a
 * single-thread executor that copies picked documents into the cache and checks type, size and
 * header. The executor then posts back to the UI thread, where finish() clears pending, releases
 * camera output and answers the callback at most once per request. A camera result that arrives
 * after its request was cancelled is cleaned up through a static map keyed by request code.
 */
package com.torvonix.portal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

final class FileChooserController {
    /**
     * Codes 2700 to 2955 belong to this controller. CODE_COUNT must stay a power of two, because
     * availableRequestCode masks the counter with CODE_COUNT - 1.
     */
    private static final int FIRST_CODE = 2700, CODE_COUNT = 256;
    private static final int MAX_SELECTION_FILES = 30;
    /**
     * 64 MiB is 67,108,864 bytes. The 128 MiB selection total admits at most two files of the full
     * per-file size.
     */
    private static final long MAX_FILE_BYTES = 64L * 1024 * 1024;
    private static final long MAX_SELECTION_BYTES = 128L * 1024 * 1024;
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    private static final long FILE_CACHE_AGE_MS = 24L * 60 * 60 * 1000;
    private static final int URI_GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Ever-increasing counter. Masking with 255 still yields 0..255 after the int wraps to
     * negative values.
     */
    private static final AtomicInteger NEXT_CODE = new AtomicInteger();
    /**
     * Holds camera outputs whose request ended while the camera activity was still running. Their
     * codes are skipped by availableRequestCode until the result arrives and onActivityResult
     * releases them.
     */
    private static final Map<Integer, CameraOutput> DETACHED_CAMERAS = new HashMap<>();
    private static final String CAMERA_DIRECTORY = "portal-camera";
    private static final String PICKER_DIRECTORY = "portal-picker";
    private static final String SELECTION_MARKER = "pending_selection";
    private static final String CSV = "text/csv", ANDROID_CSV = "text/comma-separated-values";
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Static marker of the selection running in this process. A new process starts with null, so a
     * marker stored before a restart no longer matches.
     */
    private static String liveSelection;
    private final Activity activity;
    private final Supplier<Boolean> activeOrigin;
    private final SharedPreferences selectionState;
    private final String cameraAuthority;
    private final ExecutorService validation = Executors.newSingleThreadExecutor();
    private final File cameraDirectory, pickerDirectory;
    /**
     * The only request whose result is accepted; null while idle.
     */
    private Request pending;
    private boolean closed;

    /**
     * Stale camera captures are pruned off the UI thread. The picker directory is pruned later, at
     * each picker validation.
     */
    FileChooserController(Activity activity, Supplier<Boolean> activeOrigin) {
        this.activity = activity;
        this.activeOrigin = activeOrigin;
        selectionState = activity.getSharedPreferences("portal_file_chooser", Context.MODE_PRIVATE);
        cameraAuthority = activity.getPackageName() + ".camera";
        cameraDirectory = new File(activity.getCacheDir(), CAMERA_DIRECTORY);
        pickerDirectory = new File(activity.getCacheDir(), PICKER_DIRECTORY);
        validation.execute(() -> pruneFiles(cameraDirectory));
    }

    boolean hasPendingResult() { return pending != null; }

    /**
     * A stored marker that differs from liveSelection comes from a selection that never reached
     * finish in this process. It is removed with a synchronous commit so the message is shown only
     * once.
     */
    void notifyInterruptedSelection() {
        String marker = selectionState.getString(SELECTION_MARKER, null);
        if (marker != null && !marker.equals(liveSelection)) {
            selectionState.edit().remove(SELECTION_MARKER).commit();
            message("上次拍照或文件选择已中断，请重新拍摄或选择文件。");
        }
    }

    /**
     * Always returns true, meaning the request is handled. Every refusal answers the callback with
     * null.
     */
    boolean show(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (closed || !activeOrigin.get()) { callback.onReceiveValue(null); return true; }
        int mode = params.getMode();
        if (mode != WebChromeClient.FileChooserParams.MODE_OPEN && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            message("此入口支持选择照片或文件。");
            callback.onReceiveValue(null);
            return true;
        }
        // Answers any earlier request with null and releases or detaches its camera output before
        // the new request takes over.
        cancel();
        // Returns -1 only when all 256 codes are held by detached cameras.
        int code = availableRequestCode(-1);
        if (code == -1) {
            message("相机选择尚未结束，请先返回后重试。");
            callback.onReceiveValue(null);
            return true;
        }
        Request request = new Request(code, callback, new AcceptedTypes(params.getAcceptTypes()));
        request.multiple = mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        pending = request;
        // The marker is persisted before the external activity starts, so an interruption while it
        // runs is noticed by notifyInterruptedSelection.
        liveSelection = request.marker;
        selectionState.edit().putString(SELECTION_MARKER, request.marker).commit();
        if (params.isCaptureEnabled() && !request.multiple && request.types.allows("image/jpeg")) {
            if (launchCamera(request)) return true;
            // The picker gets a code other than the one used for the failed camera launch.
            int fallbackCode = availableRequestCode(request.code);
            if (fallbackCode == -1) { finish(request, null, "文件选择尚未结束，请先返回后重试。"); return true; }
            request.code = fallbackCode;
            message("无法打开相机，可以选择已有照片。");
        }
        Set<String> pickerTypes = request.types.pickerTypes();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType(AcceptedTypes.pickerType(pickerTypes));
        if (pickerTypes.size() > 1 && !pickerTypes.contains("*/*")) intent.putExtra(Intent.EXTRA_MIME_TYPES, pickerTypes.toArray(new String[0]));
        if (request.multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // A missing picker or a refused launch ends the request with an error.
        try { activity.startActivityForResult(intent, request.code); }
        catch (ActivityNotFoundException | SecurityException ignored) {
            finish(request, null, "无法打开文件选择器。");
        }
        return true;
    }

    /**
     * Creates an empty temp JPEG in the cache and exposes it through the FileProvider with read
     * and write grants. isCamera and cameraAwaitingResult are set only after the launch succeeds,
     * so the failure path deletes the file at once instead of detaching it.
     */
    private boolean launchCamera(Request request) {
        try {
            if (!cameraDirectory.isDirectory() && !cameraDirectory.mkdirs()) return false;
            request.cameraFile = File.createTempFile("capture-", ".jpg", cameraDirectory);
            request.cameraUri = FileProvider.getUriForFile(activity, cameraAuthority, request.cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, request.cameraUri).addFlags(URI_GRANTS);
            // The output URI is also passed as ClipData so the grant flags apply to it.
            intent.setClipData(ClipData.newRawUri("相机输出", request.cameraUri));
            activity.startActivityForResult(intent, request.code);
            request.isCamera = true;
            request.cameraAwaitingResult = true;
            return true;
        } catch (IOException | ActivityNotFoundException | IllegalArgumentException | SecurityException ex) {
            clearCamera(request, false);
            return false;
        }
    }

    boolean onActivityResult(int code, int result, Intent data) {
        // Returns false only for codes that belong elsewhere, so the caller can pass them on.
        if (code < FIRST_CODE || code >= FIRST_CODE + CODE_COUNT) return false;
        // Results in this range are always consumed, even when their request is gone.
        CameraOutput detached = DETACHED_CAMERAS.remove(code);
        // A detached output's request is already finished, so its grant is revoked and its file
        // deleted.
        if (detached != null) { releaseOutput(detached, false); return true; }
        Request request = pending;
        // A result for an older code is consumed but ignored.
        if (request == null || request.code != code) return true;
        // Ignore repeated results while the selection is being validated.
        if (request.validating) return true;
        // Cleared before finish so that clearCamera releases the output instead of detaching it.
        request.cameraAwaitingResult = false;
        if (result != Activity.RESULT_OK || !activeOrigin.get()) {
            finish(request, null, null);
            return true;
        }
        // For a camera result the returned Intent is ignored and the controller's own output URI
        // is used. Its content is checked during validation.
        Uri[] uris = request.cameraUri != null ? new Uri[]{request.cameraUri} : selectedUris(data, request.multiple);
        if (uris.length == 0 || uris.length > MAX_SELECTION_FILES) {
            finish(request, null, uris.length == 0 ? "未选到可用文件。" : "一次最多选择 30 个文件。");
            return true;
        }
        // prepareSelection rewrites entries of this same array with FileProvider URIs, so the
        // array later passed to finish carries the cached copies.
        request.validating = true;
        validation.execute(() -> {
            ArrayList<File> copies = new ArrayList<>();
            String error = prepareSelection(request, uris, copies);
            activity.runOnUiThread(() -> {
                // Rechecked on the UI thread because cancel, close or a new show may have run
                // during validation. If pending is no longer this request, finish has already
                // answered it and the call below returns early.
                if (error != null || pending != request || closed || !activeOrigin.get()) {
                    // The copies are not handed out, so delete them.
                    for (File copy : copies) copy.delete();
                    finish(request, null, error);
                    return;
                }
                finish(request, uris, null);
            });
        });
        return true;
    }

    /**
     * ClipData items are preferred and de-duplicated in order. The loop stops once the set reaches
     * 31 entries, so the caller's check for more than 30 catches overflow without reading every
     * item.
     */
    private static Uri[] selectedUris(Intent data, boolean multiple) {
        if (data == null) return new Uri[0];
        ClipData clip = data.getClipData();
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() <= MAX_SELECTION_FILES; i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        // Falls back to getData when no clip item carried a URI.
        if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
        // A single-file request rejects a result with several items.
        if (!multiple && uris.size() > 1) return new Uri[0];
        return uris.toArray(new Uri[0]);
    }

    /**
     * Returns null on success or a message for the user. actualBytes is the running total across
     * files. A cancellation thrown by throwIfCanceled is a RuntimeException, so it lands in the
     * catch below.
     */
    private String prepareSelection(Request request, Uri[] uris, List<File> outputs) {
        ContentResolver resolver = activity.getContentResolver();
        long actualBytes = 0;
        try {
            if (!request.isCamera) {
                // Old copies are pruned before each picker validation.
                pruneFiles(pickerDirectory);
                if (!pickerDirectory.isDirectory() && !pickerDirectory.mkdirs()) return "无法保存选中的文件，请重新选择。";
            }
            for (int i = 0; i < uris.length; i++) {
                request.signal.throwIfCanceled();
                Uri uri = uris[i];
                // Only content URIs of other providers that granted read access are accepted.
                if (!request.isCamera && !isGrantedDocument(uri)) return "无法读取选中的文件，请从系统文件选择器重新选择。";
                // The display name is looked up only for picked documents. A camera capture is
                // always treated as image/jpeg.
                String displayName = request.isCamera ? null : fileName(resolver, uri, request.signal);
                String type = request.isCamera ? "image/jpeg" : resolvedMime(resolver, uri, displayName);
                if (!request.types.allows(type)) return "所选文件的格式与当前上传要求不符。";
                File output = request.cameraFile;
                long bytes;
                if (request.isCamera) bytes = output.length();
                else {
                    String extension = cacheExtension(type);
                    output = File.createTempFile("selected-", extension, pickerDirectory);
                    // The caller deletes these copies when the selection fails.
                    outputs.add(output);
                    // The limit is whichever is smaller, 64 MiB or the remaining budget. For
                    // example, after a 100 MiB file the next may hold 28 MiB. A 30 MiB file
                    // returns 28 MiB + 1, which pushes the total past 128 MiB and triggers the
                    // check below.
                    bytes = copyBounded(resolver, uri, output, Math.min(MAX_FILE_BYTES, MAX_SELECTION_BYTES - actualBytes), request.signal);
                    // The copy is served through the FileProvider under its display name.
                    uris[i] = FileProvider.getUriForFile(activity, cameraAuthority, output,
                            displayName == null ? "选中文件" + extension : displayName);
                }
                actualBytes += bytes;
                if (bytes > MAX_FILE_BYTES || actualBytes > MAX_SELECTION_BYTES) {
                    return "单个文件不能超过 64 MB，本次合计不能超过 128 MB。";
                }
                // An empty file is rejected, as is a camera file the camera left empty.
                if (bytes == 0 || !validContent(output, type)) {
                    return request.isCamera ? "没有收到有效照片，请重新拍摄。" : "文件内容无效或为空，请重新选择。";
                }
            }
        } catch (IOException | RuntimeException ex) { return "无法读取选中的文件，请重新选择。"; }
        return null;
    }

    /**
     * Rejects URIs of this app's own FileProvider and of an authority equal to the package name.
     * It also requires that this process currently holds read permission on the URI.
     */
    private boolean isGrantedDocument(Uri uri) {
        return "content".equals(uri.getScheme()) && uri.getAuthority() != null
                && !cameraAuthority.equals(uri.getAuthority())
                && !activity.getPackageName().equals(uri.getAuthority())
                && activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    // Display name with path separators and control characters replaced; null when missing or too long.
    private static String fileName(ContentResolver resolver, Uri uri, CancellationSignal signal) {
        // The query honours the request's CancellationSignal. For example, "a/b.pdf" becomes
        // "a_b.pdf", and names longer than 240 characters are dropped.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null, signal)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            String name = cursor.getString(0);
            if (name == null) return null;
            name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
            return name.isEmpty() || name.length() > 240 ? null : name;
        }
    }

    /**
     * Keeps the provider's type unless it is a weak one, in which case the display-name extension
     * decides. For example, "data.csv" reported as application/vnd.ms-excel becomes text/csv.
     * "sheet.xlsx" with that same type stays application/vnd.ms-excel, because only a CSV mapping
     * overrides it. A ".docx" reported as application/zip becomes DOCX.
     */
    private static String resolvedMime(ContentResolver resolver, Uri uri, String displayName) {
        String resolverType = normalize(resolver.getType(uri));
        if (ANDROID_CSV.equals(resolverType)) return CSV;
        boolean weakType = resolverType.isEmpty() || resolverType.equals("application/octet-stream")
                || resolverType.equals("application/x-zip-compressed")
                || resolverType.equals("application/zip")
                || resolverType.equals("text/plain")
                || resolverType.equals("application/vnd.ms-excel");
        if (weakType && displayName != null) {
            int dot = displayName.lastIndexOf('.');
            if (dot >= 0) {
                String mapped = mimeForExtension(displayName.substring(dot + 1));
                if (!mapped.isEmpty() && (!resolverType.equals("application/vnd.ms-excel") || CSV.equals(mapped))) return mapped;
            }
        }
        return resolverType;
    }

    /**
     * Fixed extensions for the three office and CSV types. Any other type uses MimeTypeMap, with
     * ".bin" when it has no mapping.
     */
    private static String cacheExtension(String mimeType) {
        switch (mimeType) {
            case DOCX: return ".docx";
            case XLSX: return ".xlsx";
            case CSV: return ".csv";
            default: {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                return extension == null ? ".bin" : "." + extension;
            }
        }
    }

    /**
     * Returns the bytes copied, or maximum + 1 as an over-limit sentinel. A null descriptor
     * returns 0, which the caller rejects as empty.
     */
    private static long copyBounded(ContentResolver resolver, Uri uri, File output, long maximum, CancellationSignal signal) throws IOException {
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r", signal)) {
            if (descriptor == null) return 0;
            // A declared length above the limit fails before any copying. An unknown length is
            // reported as -1, so it passes on to the bounded loop.
            if (descriptor.getLength() > maximum) return maximum + 1;
            try (InputStream input = descriptor.createInputStream(); FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[16 * 1024];
                long copied = 0;
                while (copied <= maximum) {
                    signal.throwIfCanceled();
                    // Asks for at most one byte past the limit, so overflow is proved without
                    // writing it. For example, with maximum 10 and a 12-byte file, the first read
                    // requests min(16384, 11) = 11, copied becomes 11, and the loop returns 11
                    // with nothing written.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, maximum + 1 - copied));
                    if (read <= 0) break;
                    copied += read;
                    if (copied > maximum) break;
                    out.write(buffer, 0, read);
                }
                return copied;
            }
        }
    }

    /**
     * Reads up to 1024 header bytes, then rewinds to the mark for a bounds-only bitmap decode. The
     * mark stays valid because no more than 1024 bytes are read.
     */
    private static boolean validContent(File file, String mime) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] header = new byte[1024];
            int length = 0;
            input.mark(header.length);
            for (int read; length < header.length && (read = input.read(header, length, header.length - length)) > 0;) length += read;
            if (!validHeader(mime, header, length)) return false;
            if (!mime.startsWith("image/")) return true;
            input.reset();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            // Images need positive dimensions. For JPEG, PNG and WebP the decoder's detected type
            // must also equal the declared type, so a PNG labelled image/jpeg fails. Other image
            // types need only dimensions.
            return options.outWidth > 0 && options.outHeight > 0
                    && (!("image/jpeg".equals(mime) || "image/png".equals(mime) || "image/webp".equals(mime))
                    || mime.equals(options.outMimeType));
        }
    }

    /**
     * DOCX and XLSX must start with the ZIP bytes 'P','K',3,4. A PDF needs "%PDF-" somewhere in
     * the first 1024 bytes. A CSV fails if its header holds a NUL byte. Any other type passes with
     * a non-empty header.
     */
    private static boolean validHeader(String mime, byte[] header, int length) {
        if (length == 0) return false;
        if (DOCX.equals(mime) || XLSX.equals(mime)) {
            return length >= 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
        }
        if ("application/pdf".equals(mime)) {
            for (int i = 0; i <= length - 5; i++) {
                if (header[i] == '%' && header[i + 1] == 'P' && header[i + 2] == 'D' && header[i + 3] == 'F' && header[i + 4] == '-') return true;
            }
            return false;
        }
        if (CSV.equals(mime)) {
            for (int i = 0; i < length; i++) if (header[i] == 0) return false;
        }
        return true;
    }

    void cancel() {
        // Cancelling the signal stops validation at its next throwIfCanceled or cancellable query,
        // and finish answers the callback with null.
        if (pending != null) { pending.signal.cancel(); finish(pending, null, null); }
    }

    /**
     * shutdownNow also interrupts any validation that is running.
     */
    void close() { closed = true; cancel(); validation.shutdownNow(); }

    /**
     * Returns early for a request that is no longer pending, so repeated calls do nothing.
     */
    private void finish(Request request, Uri[] uris, String error) {
        if (pending != request) return;
        pending = null;
        // URIs go to the page only while open and on the active origin. On success the camera file
        // is kept for the page to read, and pruning removes it after a day.
        boolean useCameraUris = !closed && activeOrigin.get() && uris != null;
        clearCamera(request, useCameraUris);
        if (!closed && activeOrigin.get() && error != null) message(error);
        // The marker is cleaned up in finally, so a callback that throws still ends the selection.
        try { request.callback.onReceiveValue(useCameraUris ? uris : null); }
        finally {
            if (request.marker.equals(liveSelection)) liveSelection = null;
            // Once closed, the stored marker is kept.
            if (!closed && request.marker.equals(selectionState.getString(SELECTION_MARKER, null))) {
                selectionState.edit().remove(SELECTION_MARKER).commit();
            }
        }
    }

    private void clearCamera(Request request, boolean keepFile) {
        // A camera still awaiting its result keeps its output until that result arrives.
        if (request.cameraUri != null && request.cameraAwaitingResult) {
            DETACHED_CAMERAS.put(request.code, new CameraOutput(request.cameraUri, request.cameraFile));
        } else {
            releaseOutput(new CameraOutput(request.cameraUri, request.cameraFile), keepFile);
        }
        // Cleared so a later clearCamera on this request neither revokes nor deletes twice.
        request.cameraUri = null;
        request.cameraFile = null;
    }

    private void releaseOutput(CameraOutput output, boolean keepCameraFile) {
        // Revokes the grants given to the camera app along with the output URI.
        if (output.uri() != null) activity.revokeUriPermission(output.uri(), URI_GRANTS);
        if (!keepCameraFile && output.file() != null) output.file().delete();
    }

    /**
     * Goes round the 256 codes starting from the counter, skipping the reserved code and detached
     * ones. It stops after 256 tries.
     */
    private static int availableRequestCode(int reserved) {
        for (int i = 0; i < CODE_COUNT; i++) {
            int code = FIRST_CODE + (NEXT_CODE.getAndIncrement() & (CODE_COUNT - 1));
            if (code != reserved && !DETACHED_CAMERAS.containsKey(code)) return code;
        }
        return -1;
    }

    // Deletes cached files older than FILE_CACHE_AGE_MS.
    private static void pruneFiles(File directory) {
        // listFiles returns null when the directory does not exist yet. Only regular files are
        // deleted.
        File[] files = directory.listFiles();
        if (files == null) return;
        long expired = System.currentTimeMillis() - FILE_CACHE_AGE_MS;
        for (File file : files) if (file.isFile() && file.lastModified() < expired) file.delete();
    }

    private void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }

    // Unknown extensions map to an empty string.
    private static String mimeForExtension(String extension) {
        switch (normalize(extension)) {
            case "csv": return "text/csv";
            case "docx": return DOCX;
            case "xlsx": return XLSX;
            case "pdf": return "application/pdf";
            // MimeTypeMap returns null for an unknown extension, which normalize turns into "".
            default: return normalize(MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalize(extension)));
        }
    }

    /**
     * Null becomes "", so callers compare without null checks.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }

    /**
     * Per-selection state. The random marker identifies the selection in SharedPreferences and in
     * liveSelection.
     */
    private static final class Request {
        final ValueCallback<Uri[]> callback;
        final AcceptedTypes types;
        final CancellationSignal signal = new CancellationSignal();
        final String marker = UUID.randomUUID().toString();
        boolean isCamera, multiple, validating, cameraAwaitingResult;
        /**
         * Not final, because a failed camera launch moves the request to a fallback code.
         */
        int code;
        Uri cameraUri;
        File cameraFile;
        Request(int code, ValueCallback<Uri[]> callback, AcceptedTypes types) {
            this.code = code; this.callback = callback; this.types = types;
        }
    }

    private record CameraOutput(Uri uri, File file) {}

    /**
     * Each accept value may hold comma-separated items, and ".pdf" style items are mapped to a
     * MIME type. Items without a slash after the first character are dropped, such as "image" or
     * an unknown ".xyz" that maps to "". An empty result accepts everything.
     */
    private static final class AcceptedTypes {
        final Set<String> mimeTypes = new LinkedHashSet<>();
        AcceptedTypes(String[] values) {
            if (values != null) for (String value : values) for (String candidate : normalize(value).split(",")) {
                candidate = normalize(candidate);
                if (candidate.startsWith(".")) candidate = mimeForExtension(candidate.substring(1));
                if (ANDROID_CSV.equals(candidate)) candidate = CSV;
                if (candidate.indexOf('/') > 0) mimeTypes.add(candidate);
            }
            if (mimeTypes.isEmpty()) mimeTypes.add("*/*");
        }

        // Adds Android's CSV alias when CSV is accepted.
        Set<String> pickerTypes() {
            LinkedHashSet<String> result = new LinkedHashSet<>(mimeTypes);
            if (result.contains(CSV)) result.add(ANDROID_CSV);
            return result;
        }

        static String pickerType(Set<String> pickerTypes) {
            String first = pickerTypes.iterator().next();
            if (pickerTypes.size() == 1) return first;
            String family = first.substring(0, first.indexOf('/') + 1);
            for (String type : pickerTypes) if (!type.startsWith(family)) return "*/*";
            return family + "*";
        }

        boolean allows(String type) {
            int slash = type.indexOf('/');
            return mimeTypes.contains("*/*") || mimeTypes.contains(type)
                    || (slash > 0 && mimeTypes.contains(type.substring(0, slash + 1) + "*"));
        }
    }
}
