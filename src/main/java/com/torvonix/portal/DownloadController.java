/*
 * Saves files that a page in the WebView offers for download into a document the user picks in the
 * system save dialog, staging the bytes in a cache spool file first. Two sources feed the same
 * Job. Plain links are fetched again on a background thread with the page's cookies. Blob
 * downloads are streamed by an injected script as base64 chunks over a web message bridge, with
 * one acknowledgement per step. The active and picker slots and the closed flag are only touched
 * on the main thread. The single-thread io executor does all file and network work and posts
 * results back through the main handler. Only one job runs at a time, and navigation, close,
 * timeout or any failure cancels it and deletes its spool file. The host must call install,
 * forward onActivityResult, call onNavigate on navigation, and call close at the end.
 */
package com.torvonix.portal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class DownloadController {
    private static final String BRIDGE = "TorvonixFileSave";
    /**
     * 64 * 1024 * 1024 bytes; the same cap applies to the reported size, the declared blob size
     * and the running total in copy.
     */
    private static final long MAX_BYTES = 67_108_864L;
    /**
     * Largest decoded chunk accepted. 24,576 bytes encode to 32,768 base64 characters, which fits
     * under the 34,000-character message limit in blobMessage.
     */
    private static final int CHUNK_BYTES = 24_576;
    /**
     * Ties the result in onActivityResult back to the dialog opened by pickDestination.
     */
    private static final int SAVE_REQUEST = 4501;
    /**
     * Maps a lowercase extension to the single MIME type a saved file gets. fileType accepts only
     * names or types found here, and validateHeader keys its checks off these values.
     */
    private static final Map<String, String> MIME_BY_EXTENSION = new HashMap<>();

    static {
        MIME_BY_EXTENSION.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_BY_EXTENSION.put("xls", "application/vnd.ms-excel");
        MIME_BY_EXTENSION.put("csv", "text/csv");
        MIME_BY_EXTENSION.put("pdf", "application/pdf");
        MIME_BY_EXTENSION.put("doc", "application/msword");
        MIME_BY_EXTENSION.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_BY_EXTENSION.put("txt", "text/plain");
        MIME_BY_EXTENSION.put("png", "image/png");
        MIME_BY_EXTENSION.put("jpg", "image/jpeg");
        MIME_BY_EXTENSION.put("jpeg", "image/jpeg");
        MIME_BY_EXTENSION.put("webp", "image/webp");
        MIME_BY_EXTENSION.put("heic", "image/heic");
        MIME_BY_EXTENSION.put("heif", "image/heif");
        MIME_BY_EXTENSION.put("zip", "application/zip");
    }

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps a job's spool writes, validation and deletion in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final String origin;
    private final URI originUri;
    private final File spool;
    private WebView browser;
    /**
     * The job being received; null when idle. It stays set while the save dialog is open and
     * during the final copy.
     */
    private Job active;
    /**
     * Job whose save dialog is open. Both slots are checked, so a second download is refused until
     * both are clear.
     */
    private Job picker;
    private boolean closed;

    DownloadController(Activity activity, String origin) {
        this.activity = activity;
        this.origin = origin;
        this.originUri = URI.create(origin);
        this.spool = new File(activity.getCacheDir(), "portal-downloads");
        // Runs on the io thread so constructing the controller never touches the disk on the main
        // thread.
        io.execute(this::clearExpiredSpool);
    }

    /**
     * The download listener is always set, but the blob bridge is added only when both WebView
     * features exist, because the script and the listener are useless without each other.
     */
    void install(WebView target) {
        browser = target;
        target.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            downloadHttp(target, url, userAgent, contentDisposition, mimeType, contentLength));
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        String script;
        try (InputStream input = activity.getAssets().open("downloads.js")) {
            // The script is read into a fixed 16 KiB buffer; a larger asset is skipped by the
            // check below.
            byte[] bytes = new byte[16 * 1024];
            int total = 0;
            while (total < bytes.length) {
                int read = input.read(bytes, total, bytes.length - total);
                if (read == -1) break;
                total += read;
            }
            // A script filling the whole buffer may be truncated, so it is not injected.
            if (total == bytes.length) return;
            script = new String(bytes, 0, total, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return;
        }
        // The same one-origin rule set limits both where the script runs and which frames can post
        // to the listener.
        Set<String> allowed = Collections.singleton(origin);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(target, BRIDGE, allowed, this::blobMessage);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(target, script, allowed);
        }
    }

    void onNavigate() {
        cancelActive();
    }

    /**
     * Calling it again does nothing. shutdown still runs already-queued tasks, so the spool
     * deletion queued by cancelActive completes.
     */
    void close() {
        if (closed) return;
        cancelActive();
        closed = true;
        browser = null;
        io.shutdown();
    }

    /**
     * Returns true for this request code so the host knows the result was consumed. picker is
     * cleared before anything else so a new download can start.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_REQUEST) return false;
        Job job = picker;
        picker = null;
        Uri uri = data == null ? null : data.getData();
        // A cancelled dialog, an error result, a closed controller or a non-document URI ends the
        // job, but only if it is still the active one.
        if (closed || resultCode != Activity.RESULT_OK || !isDocument(uri)) {
            if (job != null && active == job) cancelActive();
            return true;
        }
        if (!isCurrent(job)) {
            // The job went stale while the picker was open; remove the empty document it created.
            if (job != null && active == job) cancelActive();
            io.execute(() -> {
                if (!deleteDocument(uri)) main.post(() -> {
                    if (!closed) show("保存已取消，所选目录可能保留空文件");
                });
            });
            return true;
        }
        // Marks the job so any further blob messages for it are refused while the copy runs.
        job.committing = true;
        io.execute(() -> saveToDocument(job, uri));
        return true;
    }

    /**
     * Handles the bridge protocol. Each message is JSON with a 32-hex-digit id and an op of begin,
     * chunk, end or cancel, and replies echo id, op and an ok flag. Messages are only accepted
     * from the main frame of this WebView, when both the sender and the WebView's current URL pass
     * owns.
     */
    private void blobMessage(WebView view, WebMessageCompat message, Uri source,
                             boolean mainFrame, JavaScriptReplyProxy reply) {
        if (!mainFrame || view != browser || !owns(source.toString())
                || !owns(view.getUrl()) || closed || message.getType() != WebMessageCompat.TYPE_STRING) return;
        String text = message.getData();
        // The limit leaves room for one full base64 chunk plus the JSON around it.
        if (text == null || text.length() > 34_000) return;

        // Kept outside the try so the catch block can still reply, and match the job, when parsing
        // fails early.
        String id = "";
        String op = "";
        try {
            JSONObject json = new JSONObject(text);
            id = json.getString("id");
            op = json.getString("op");
            if (!id.matches("[0-9a-f]{32}")) return;
            if (op.equals("begin")) {
                startBlob(view, json, id, reply);
                return;
            }
            Job job = active;
            // A message must carry the same id and arrive on the same reply proxy as its begin. It
            // is refused once end was accepted or while the save dialog is open.
            if (!isCurrent(job) || !id.equals(job.blobId) || job.reply != reply || job.committing
                    || picker == job) {
                respond(reply, id, op, false);
                return;
            }
            switch (op) {
                case "chunk":
                    // Chunks must come strictly one at a time and in order. Example: after two
                    // 24,576-byte chunks length is 49,152, so the next offset must be 49,152 and
                    // no write may still be pending.
                    if (!job.ready || job.chunkPending || json.getLong("offset") != job.length) {
                        throw new IOException("Unexpected download chunk");
                    }
                    // Malformed base64 throws IllegalArgumentException, which lands in the catch
                    // below.
                    byte[] bytes = Base64.decode(json.getString("data"), Base64.NO_WRAP);
                    if (bytes.length == 0 || bytes.length > CHUNK_BYTES
                            || job.length + bytes.length > job.expected) {
                        throw new IOException("Invalid download chunk");
                    }
                    // Cleared only after the bytes are on disk, and the acknowledgement is sent
                    // then too, so the script cannot send the next chunk early.
                    job.chunkPending = true;
                    io.execute(() -> appendBlob(job, bytes));
                    return;
                case "end":
                    // end is accepted only after every declared byte has been written and
                    // acknowledged.
                    if (job.chunkPending || job.length != job.expected) {
                        throw new IOException("Incomplete download");
                    }
                    respond(reply, id, op, true);
                    finishBlob(job);
                    return;
                case "cancel":
                    cancelActive();
                    return;
                default:
                    respond(reply, id, op, false);
            }
        } catch (JSONException | IOException | IllegalArgumentException exception) {
            // A DownloadError during begin comes from fileType and carries a user-facing message.
            // Other errors fail the job only when it belongs to this sender.
            if (exception instanceof DownloadError && op.equals("begin")) {
                show(exception.getMessage());
            } else if (active != null && id.equals(active.blobId) && active.reply == reply) {
                fail(active, "无法保存文件，请重试");
            }
            // The sender gets a negative reply in every error case, which lets the script stop.
            respond(reply, id, op, false);
        }
    }

    /**
     * Claims the active slot right away on the main thread, so a second begin is refused even
     * before the spool file exists. ready stays false until then, so early chunks are rejected.
     */
    private void startBlob(WebView page, JSONObject json, String id,
                           JavaScriptReplyProxy reply) throws JSONException, IOException {
        if (active != null || picker != null) {
            show("已有文件正在保存");
            respond(reply, id, "begin", false);
            return;
        }
        long size = json.getLong("size");
        if (size <= 0 || size > MAX_BYTES) {
            show("无法保存空文件或超过 64 MB 的文件");
            respond(reply, id, "begin", false);
            return;
        }
        // fileType may throw DownloadError here, before any state has changed.
        FileType type = fileType(json.getString("name"), json.optString("mime"));
        Job job = new Job(page, id, reply, size);
        job.type = type;
        active = job;
        io.execute(() -> {
            try {
                job.file = createSpool();
                main.post(() -> {
                    // If the page navigated meanwhile, checkCurrent cancels the job, which deletes
                    // the new spool file.
                    if (!checkCurrent(job)) return;
                    job.ready = true;
                    respond(reply, id, "begin", true);
                    // The inactivity timer starts with the begin acknowledgement, and every chunk
                    // acknowledgement restarts it.
                    extendTimeout(job);
                });
            } catch (IOException exception) {
                main.post(() -> fail(job, "无法缓存文件，请检查剩余空间"));
            }
        });
    }

    /**
     * Runs on the io thread and appends to the spool file. length is only advanced on the main
     * thread after the write, so it always counts bytes on disk.
     */
    private void appendBlob(Job job, byte[] bytes) {
        try {
            // cancelActive queues its delete after this task, so this check keeps a cancelled job
            // from writing after the flag is set.
            if (job.cancelled) return;
            try (OutputStream stream = new FileOutputStream(job.file, true)) {
                stream.write(bytes);
            }
            main.post(() -> {
                if (!checkCurrent(job)) return;
                job.length += bytes.length;
                job.chunkPending = false;
                respond(job.reply, job.blobId, "chunk", true);
                extendTimeout(job);
            });
        } catch (IOException exception) {
            main.post(() -> fail(job, "无法缓存文件，请检查剩余空间"));
        }
    }

    /**
     * committing is set before the io work so chunks arriving after end are refused. The header is
     * read on the io thread because it touches the file.
     */
    private void finishBlob(Job job) {
        job.committing = true;
        io.execute(() -> {
            try {
                validateHeader(job);
                main.post(() -> pickDestination(job));
            } catch (IOException exception) {
                main.post(() -> fail(job, "文件内容与格式不一致，请重新下载"));
            }
        });
    }

    /**
     * Gives the script 25 seconds of no progress before failing. Each call replaces the previous
     * timer, and fail ignores jobs that are already stale.
     */
    private void extendTimeout(Job job) {
        if (job.timeout != null) main.removeCallbacks(job.timeout);
        job.timeout = () -> fail(job, "文件传输超时，请重新下载");
        main.postDelayed(job.timeout, 25_000L);
    }

    /**
     * Called by the WebView's download listener on the main thread. Blob URLs cannot be fetched
     * here; they only work through the bridge, so reaching this point with one means the script
     * did not take it.
     */
    private void downloadHttp(WebView page, String url, String userAgent, String contentDisposition,
                              String mimeType, long reportedSize) {
        if (closed || page != browser || !owns(page.getUrl())) return;
        if (url != null && url.startsWith("blob:")) {
            show("无法取得网页生成的文件，请重新点击下载或更新 Android System WebView");
            return;
        }
        if (!owns(url)) {
            show("只能在应用内保存本站文件");
            return;
        }
        if (active != null || picker != null) {
            show("已有文件正在保存");
            return;
        }
        // A size of -1 means unknown and passes; the real size is checked again in fetch and copy.
        if (reportedSize > MAX_BYTES) {
            show("文件超过 64 MB，无法保存");
            return;
        }

        // HTTP jobs have no blob id or reply proxy, so the bridge never matches them and
        // cancelActive sends no abort.
        Job job = new Job(page, null, null, -1);
        active = job;
        show("正在获取文件");
        io.execute(() -> {
            try {
                fetch(job, URI.create(url), userAgent, contentDisposition, mimeType);
                main.post(() -> pickDestination(job));
            } catch (Exception exception) {
                // Only DownloadError messages are shown as they are; anything else gets a generic
                // network message.
                main.post(() -> fail(job, exception instanceof DownloadError ?
                        exception.getMessage() : "下载失败，请检查网络后重试"));
            }
        });
    }

    /**
     * Makes at most six requests, the first plus five redirects. If the sixth response is also a
     * redirect, the loop ends and the limit error is thrown.
     */
    private void fetch(Job job, URI url, String userAgent, String contentDisposition,
                       String mimeType) throws IOException {
        URI current = url;
        // Redirects are followed manually so every hop is checked against the origin.
        for (int redirect = 0; redirect <= 5; redirect++) {
            if (job.cancelled || !owns(current.toString())) throw new IOException("Untrusted download");
            HttpsURLConnection connection =
                    (HttpsURLConnection) current.toURL().openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(20_000);
                // Asking for an unencoded body keeps the byte count comparable with Content-Length
                // in the check after the copy.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                // Cookies are looked up again for each hop's URL, so redirected requests carry the
                // same WebView session.
                String cookie = CookieManager.getInstance().getCookie(current.toString());
                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);

                if (job.cancelled) throw new IOException("Cancelled");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing redirect");
                    // resolve also handles relative Location values against the current hop.
                    current = current.resolve(location);
                    if (!owns(current.toString())) {
                        throw new DownloadError("文件跳转到了站外，应用已取消保存");
                    }
                    continue;
                }
                if (status == 401 || status == 403) {
                    throw new DownloadError("无法访问此文件，请核对登录状态和权限");
                }
                if (status != 200) throw new IOException("Download failed");

                // -1 when the server sends no length; in that case the copy's own cap applies.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > MAX_BYTES) {
                    throw new DownloadError("文件超过 64 MB，无法保存");
                }
                String responseType = connection.getContentType();
                String responseDisposition = connection.getHeaderField("Content-Disposition");
                // Response headers take priority over the listener's values when choosing the name
                // and type.
                if (responseType != null) mimeType = responseType;
                if (responseDisposition != null) contentDisposition = responseDisposition;
                // Generic types are withheld from guessFileName so they do not shape the suggested
                // name.
                job.type = fileType(URLUtil.guessFileName(
                        current.toString(), contentDisposition, mimeForFilename(mimeType)), mimeType);
                // The file is set before copying so cancelActive can delete a partial file if
                // anything below throws.
                job.file = createSpool();
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(job.file)) {
                    job.length = copy(job, input, output);
                }
                // Empty bodies are refused, as are bodies whose size differs from a declared
                // Content-Length.
                if (job.length == 0 || (contentLength >= 0 && contentLength != job.length)) {
                    throw new IOException("Incomplete download");
                }
                validateHeader(job);
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Redirect limit");
    }

    /**
     * Only PDF and zip-based types are checked; every other type passes. Example: a docx has a
     * MIME type containing openxmlformats, so its file must start with PK.
     */
    private void validateHeader(Job job) throws IOException {
        if (job.cancelled) throw new IOException("Cancelled");
        // Checks the magic bytes: "%PDF-" for PDF, "PK" for zip-based formats.
        try (InputStream input = new FileInputStream(job.file)) {
            String mime = job.type.mime;
            if (mime.equals("application/pdf")) {
                byte[] expected = {'%', 'P', 'D', 'F', '-'};
                for (byte value : expected) if (input.read() != value) {
                    throw new DownloadError("下载的内容不是有效的 PDF 文件");
                }
            } else if ((mime.contains("openxmlformats") || mime.equals("application/zip"))
                    && (input.read() != 'P' || input.read() != 'K')) {
                throw new DownloadError("下载的文件内容与格式不一致");
            }
        }
    }

    /**
     * The timeout is removed because the user may spend any time in the dialog. picker is set
     * before starting the activity so onActivityResult can find the job.
     */
    private void pickDestination(Job job) {
        if (!checkCurrent(job)) return;
        if (job.timeout != null) main.removeCallbacks(job.timeout);
        // The dialog's type is the job's canonical MIME type, and its suggested title is the name
        // cleaned up by fileType.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .setType(job.type.mime).putExtra(Intent.EXTRA_TITLE, job.type.name);
        picker = job;
        try {
            activity.startActivityForResult(intent, SAVE_REQUEST);
        } catch (RuntimeException exception) {
            picker = null;
            fail(job, "无法打开系统文件保存界面");
        }
    }

    /**
     * Runs on the io thread. The copy must return exactly job.length bytes; any failure tries to
     * delete the partly written document and names it in the message if that fails.
     */
    private void saveToDocument(Job job, Uri uri) {
        try {
            if (job.cancelled) throw new IOException("Cancelled");
            try (InputStream input = new FileInputStream(job.file);
                 OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (output == null || copy(job, input, output) != job.length) {
                    throw new IOException("Incomplete copy");
                }
            }
            main.post(() -> {
                if (!checkCurrent(job)) return;
                show("文件已保存");
                // On success cancelActive frees the slot and deletes the spool file.
                cancelActive();
            });
        } catch (IOException | RuntimeException exception) {
            boolean deleted = deleteDocument(uri);
            String message = deleted
                    ? "未能保存文件，请重试"
                    : "保存失败，所选目录可能有残留文件：" + documentName(uri, job.type.name);
            main.post(() -> {
                // For a job that is no longer current, a message is shown only when a leftover
                // document could not be removed.
                if (isCurrent(job)) fail(job, message);
                else if (!closed && !deleted) show(message);
            });
        }
    }

    /**
     * Falls back to the given name when the provider has no usable display name or the query
     * throws.
     */
    private String documentName(Uri uri, String fallback) {
        try (Cursor cursor = activity.getContentResolver()
                .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name;
            }
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    private boolean isDocument(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && DocumentsContract.isDocumentUri(activity, uri);
    }

    /**
     * Returns false for non-document URIs and for any exception, so callers can treat false as
     * "may still exist".
     */
    private boolean deleteDocument(Uri uri) {
        try {
            return isDocument(uri)
                    && DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Creates the directory on demand. The .part suffix is what clearExpiredSpool looks for.
     */
    private File createSpool() throws IOException {
        if (!spool.isDirectory() && !spool.mkdirs()) throw new IOException("Unavailable spool");
        return File.createTempFile("file-", ".part", spool);
    }

    /**
     * Removes .part files older than 86,400,000 ms, one day, left behind by runs that ended
     * without cleanup.
     */
    private void clearExpiredSpool() {
        File[] files = spool.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - 86_400_000L;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".part") && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    /**
     * Stops on cancellation or after 180 seconds in total, not per read. The byte cap is checked
     * before each write, so at most MAX_BYTES ever reach the output.
     */
    private long copy(Job job, InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long started = SystemClock.elapsedRealtime();
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (job.cancelled || SystemClock.elapsedRealtime() - started > 180_000L) {
                throw new IOException("Transfer cancelled or timed out");
            }
            total += read;
            if (total > MAX_BYTES) throw new DownloadError("文件超过 64 MB，无法保存");
            output.write(buffer, 0, read);
        }
        if (job.cancelled) throw new IOException("Transfer cancelled");
        return total;
    }

    private boolean owns(String value) {
        if (value == null || value.length() > 16 * 1024) return false;
        try {
            URI url = URI.create(value);
            String host = url.getHost();
            return host != null && "https".equalsIgnoreCase(url.getScheme())
                    && host.equalsIgnoreCase(originUri.getHost()) && url.getRawUserInfo() == null
                    && authority(url).equalsIgnoreCase(url.getRawAuthority())
                    && effectivePort(url) == effectivePort(originUri);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static String authority(URI url) {
        return url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
    }

    private static int effectivePort(URI url) {
        return url.getPort() == -1 ? 443 : url.getPort();
    }

    /**
     * Returns the type string unchanged unless its bare type is generic, in which case it returns
     * null.
     */
    static String mimeForFilename(String type) {
        String mime = normalizeMime(type);
        return isGenericMime(mime) ? null : type;
    }

    /**
     * Example: "Text/CSV; charset=utf-8" becomes "text/csv"; null becomes "".
     */
    private static String normalizeMime(String value) {
        return value == null ? "" : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isGenericMime(String mime) {
        return mime.isEmpty() || mime.equals("application/octet-stream")
                || mime.equals("application/force-download");
    }

    /**
     * Control and format characters and \ / : * ? " < > | become underscores. A name over 160
     * chars keeps its first 120 plus the extension when the last dot is past 120 and at most 12
     * chars from the end; otherwise it is cut to 160. Example: a 200-char name with its dot at 195
     * becomes 120 chars plus ".xlsx".
     */
    private static FileType fileType(String requestedName, String mime) throws IOException {
        String name = requestedName.replaceAll("[\\p{Cntrl}\\p{Cf}\\\\/:*?\"<>|]", "_").trim();
        if (name.length() > 160) {
            int separator = name.lastIndexOf('.');
            if (separator > 120 && name.length() - separator <= 12) {
                name = name.substring(0, 120) + name.substring(separator);
            } else {
                name = name.substring(0, 160);
            }
        }
        int separator = name.lastIndexOf('.');
        String extension = separator < 0 ? "" : name.substring(separator + 1).toLowerCase(Locale.ROOT);
        String response = normalizeMime(mime);
        String expected = MIME_BY_EXTENSION.get(extension);
        // A known extension wins when the MIME type is generic or matches. CSV also accepts
        // text/plain, application/csv and the Excel type. The canonical type from the map is what
        // gets used.
        if (expected != null && (isGenericMime(response) || response.equals(expected)
                || (extension.equals("csv") && (response.equals("text/plain")
                || response.equals("application/csv") || response.equals("application/vnd.ms-excel"))))) {
            return new FileType(name, expected);
        }
        // With no extension, a known MIME type supplies one. Example: "report" with
        // application/pdf becomes report.pdf, and an empty name becomes download.pdf. For
        // image/jpeg, map iteration order picks between jpg and jpeg.
        if (extension.isEmpty() && MIME_BY_EXTENSION.containsValue(response)) {
            for (Map.Entry<String, String> entry : MIME_BY_EXTENSION.entrySet()) {
                if (entry.getValue().equals(response)) {
                    return new FileType((name.isEmpty() ? "download" : name) + "." + entry.getKey(), response);
                }
            }
        }
        // An unknown extension, or a known one whose type contradicts it, ends here.
        throw new DownloadError("无法识别文件类型，请从原页面重新下载");
    }

    /**
     * Any change in the WebView's URL since the job was created makes the job stale, as do
     * cancellation, close or a swapped WebView.
     */
    private boolean isCurrent(Job job) {
        return job != null && active == job && !job.cancelled && !closed
                && browser == job.view && job.page.equals(browser.getUrl());
    }

    /**
     * Returns the same as isCurrent, but also cancels a stale job that still holds the active
     * slot.
     */
    private boolean checkCurrent(Job job) {
        if (isCurrent(job)) return true;
        if (active == job) cancelActive();
        return false;
    }

    /**
     * active is cleared first, so repeated calls do nothing. The spool file is deleted on the io
     * thread, after any write already queued for this job.
     */
    private void cancelActive() {
        Job job = active;
        active = null;
        if (job == null) return;
        job.cancelled = true;
        if (job.timeout != null) main.removeCallbacks(job.timeout);
        if (job.reply != null) respond(job.reply, job.blobId, "abort", false);
        io.execute(() -> {
            if (job.file != null) job.file.delete();
        });
    }

    /**
     * Stale jobs fail silently, so late callbacks never show a message for a job the user has
     * moved past.
     */
    private void fail(Job job, String message) {
        if (!checkCurrent(job)) return;
        show(message);
        cancelActive();
    }

    private void show(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Failures while replying are ignored; the page may be gone already.
     */
    private static void respond(JavaScriptReplyProxy reply, String id, String op, boolean ok) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                reply.postMessage(new JSONObject().put("id", id).put("op", op).put("ok", ok).toString());
            }
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    private static final class FileType {
        final String name;
        final String mime;

        FileType(String name, String mime) {
            this.name = name;
            this.mime = mime;
        }
    }

    /**
     * Its message is shown to the user as it is; plain IOExceptions get generic text instead.
     */
    private static final class DownloadError extends IOException {
        DownloadError(String message) { super(message); }
    }

    /**
     * Everything except cancelled is changed on the main thread, or on the io thread before a post
     * hands the job back. cancelled is volatile because io tasks poll it.
     */
    private static final class Job {
        final WebView view;
        /**
         * URL when the job was created; isCurrent compares it with the WebView's current URL.
         */
        final String page;
        final String blobId;
        final JavaScriptReplyProxy reply;
        /**
         * Declared blob size; -1 for HTTP jobs.
         */
        final long expected;
        File file;
        FileType type;
        long length;
        boolean ready;
        boolean chunkPending;
        boolean committing;
        volatile boolean cancelled;
        Runnable timeout;

        Job(WebView view, String blobId, JavaScriptReplyProxy reply, long expected) {
            this.view = view;
            this.page = view.getUrl();
            this.blobId = blobId;
            this.reply = reply;
            this.expected = expected;
        }
    }
}
