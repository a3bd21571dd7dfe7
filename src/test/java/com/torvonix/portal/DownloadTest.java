/*
 * Checks how the app saves downloaded files. One path is a plain HTTP download handed to the
 * WebView's download listener; the other is a page-made blob that arrives over a message bridge as
 * begin, chunk and end messages. Before each test a local PortalServer serves the served folder,
 * and the documents provider is registered, so a save dialog's answer becomes a real file the test
 * can read back. The flows run in a fixed order: trigger the download, wait for the
 * create-document intent, answer it with a new document, then wait for the toast and compare
 * bytes.
 */
package com.torvonix.portal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.torvonix.portal.EngineShadows.Compat;
import com.torvonix.portal.EngineShadows.Feature;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.FolderDocumentsProvider;
import stubs.PortalServer;

public class DownloadTest extends PortalHarness {
    /**
     * A 32-character hex transfer id for the bridge messages; the refusal test makes a second id
     * of the same length from it.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * Begins with the %PDF- header, unlike fake.pdf in the rules test, which holds HTML under a
     * .pdf name and is refused.
     */
    static final byte[] PDF = "%PDF-1.7 quarterly report".getBytes(UTF_8);
    Path served;
    PortalServer server;

    /** The page's side of the bridge: it keeps the app's replies. */
    static final class Page extends JavaScriptReplyProxy {
        /**
         * Replies in arrival order; replied() looks for one exact JSON string among them.
         */
        final List<String> replies = new ArrayList<>();
        @Override public void postMessage(String message) { replies.add(message); }
        /**
         * A byte-array reply fails the test at once, so every reply the tests accept is a string.
         */
        @Override public void postMessage(byte[] message) { throw new AssertionError(); }
    }

    /**
     * The provider is registered before any dialog is answered. Files that tests later write into
     * served become downloadable under HOME, and page(NURSERY) puts the WebView on a portal page
     * first.
     */
    @Before public void startServer() throws Exception {
        installDocuments();
        served = Files.createDirectories(activity.getFilesDir().toPath().resolve("served"));
        server = new PortalServer(served);
        page(NURSERY);
    }

    @After public void stopServer() {
        server.close();
    }

    void download(String url) {
        // Plays the engine with a generic mime type and unknown length -1, so the application/pdf
        // type the dialog later shows does not come from these arguments.
        engine().getDownloadListener().onDownloadStart(url, "test", null, "application/octet-stream", -1);
    }

    void awaitToast(String text) {
        await(() -> ShadowToast.showedToast(text));
    }

    Intent awaitSaveDialog() {
        // Idles the main looper until a for-result intent is queued; peek leaves it in place, and
        // the get below removes it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // The save result comes back through this request, so both its fixed request code and the
        // create-document action are checked.
        assertEquals(4501, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        return save.intent;
    }

    /** The user picks a new document in the save dialog; the test returns its file. */
    File save(Intent dialog) throws Exception {
        // An empty document is created and its Uri returned as the user's choice. The File
        // returned below is that same document in the provider's folder, which the app then fills.
        Uri target = document("saved", new byte[0]);
        // Delivers RESULT_OK with the target Uri as data, as if the dialog had returned.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(target));
        return new File(FolderDocumentsProvider.folder(activity), "saved");
    }

    @Test public void httpDownloadCarriesThePageCookieAndIsSaved() throws Exception {
        Files.write(served.resolve("report.pdf"), PDF);
        // The cookie is set for HOME before the download, so server.lastCookie shows whether the
        // app's own request carried it.
        CookieManager.getInstance().setCookie(HOME, "session=abc");
        download(HOME + "report.pdf");
        Intent dialog = awaitSaveDialog();
        assertEquals("session=abc", server.lastCookie());
        assertEquals("application/pdf", dialog.getType());
        // The title equals the URL's last path segment.
        assertEquals("report.pdf", dialog.getStringExtra(Intent.EXTRA_TITLE));
        File saved = save(dialog);
        // The success toast is awaited before reading the file, since the bytes are compared only
        // after it shows.
        awaitToast("文件已保存");
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
    }

    @Test public void httpDownloadRules() throws Exception {
        // A same-origin path that redirects to another host; its toast is awaited before the next
        // case so the toasts cannot be confused.
        server.redirect("/away.pdf", "https://other.example/away.pdf");
        download(HOME + "away.pdf");
        awaitToast("文件跳转到了站外，应用已取消保存");
        // The server refuses access to this path, which gives a different refusal toast.
        server.forbid("/secret.pdf");
        download(HOME + "secret.pdf");
        awaitToast("无法访问此文件，请核对登录状态和权限");
        Files.write(served.resolve("fake.pdf"), "<html>".getBytes(UTF_8));
        download(HOME + "fake.pdf");
        awaitToast("下载的内容不是有效的 PDF 文件");
        // No await is needed here: the blob toast is already the latest right after download()
        // returns, and only its opening words are fixed.
        download("blob:https://www.workbench.example/1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法取得网页生成的文件"));

        Files.write(served.resolve("report.pdf"), PDF);
        download(HOME + "report.pdf");
        Intent dialog = awaitSaveDialog();
        // A second download while the save dialog is still open is refused at once with a busy
        // toast.
        download(HOME + "report.pdf");
        assertEquals("已有文件正在保存", ShadowToast.getTextOfLatestToast());
        // The page changes before the dialog is answered; the chosen document is then removed
        // instead of kept, which the test waits for.
        page(NURSERY_B);
        File handed = save(dialog);
        await(() -> !handed.exists());
    }

    /**
     * Builds {id, op, ...fields}, where fields alternate key and value. For example, send(p, ID,
     * "chunk", "offset", 0, "data", d) gives {"id":ID,"op":"chunk","offset":0,"data":d}. An
     * odd-length fields array throws ArrayIndexOutOfBoundsException.
     */
    void send(Page page, String id, String op, Object... fields) throws Exception {
        JSONObject message = new JSONObject().put("id", id).put("op", op);
        for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
        // Delivers the message to the listener the app registered under this name, as a main-frame
        // message from ORIGIN; without the Compat shadow the map holds no listener and this
        // throws.
        Compat.listeners.get("TorvonixFileSave").onPostMessage(web(),
                new WebMessageCompat(message.toString()), Uri.parse(ORIGIN), true, page);
    }

    /** Waits for the app's reply to op and checks whether it accepted it. */
    void replied(Page page, String id, String op, boolean ok) throws Exception {
        // The expected reply is built in the same key order as the app's, because whole strings
        // are compared, not parsed JSON.
        String reply = new JSONObject().put("id", id).put("op", op).put("ok", ok).toString();
        await(() -> page.replies.contains(reply));
    }

    String chunk(int from, int to) {
        // Base64 without line breaks of PDF from index from up to, but not including, to; chunk(0,
        // 9) holds the first nine bytes, and chunk(9, PDF.length) the rest.
        return Base64.encodeToString(PDF, from, to - from, Base64.NO_WRAP);
    }

    @Test @Config(shadows = {Feature.class, Compat.class})
    public void blobStreamsOverTheBridgeIntoTheSaveDialog() throws Exception {
        // The script registered to run at document start must equal the downloads.js asset text
        // exactly.
        assertTrue(Compat.scripts.contains(asset("downloads.js")));
        Page page = new Page();
        // The name has a slash and no extension; the dialog title later shows q3_report.pdf, with
        // the slash replaced and .pdf added.
        send(page, ID, "begin", "name", "q3/report", "mime", "application/pdf", "size", PDF.length);
        replied(page, ID, "begin", true);
        send(page, ID, "chunk", "offset", 0, "data", chunk(0, 9));
        replied(page, ID, "chunk", true);
        send(page, ID, "chunk", "offset", 9, "data", chunk(9, PDF.length));
        // Only the reply count is awaited here: the third reply answers the second chunk, and its
        // content is not checked.
        await(() -> page.replies.size() == 3);
        send(page, ID, "end");
        replied(page, ID, "end", true);
        Intent dialog = awaitSaveDialog();
        assertEquals("q3_report.pdf", dialog.getStringExtra(Intent.EXTRA_TITLE));
        File saved = save(dialog);
        awaitToast("文件已保存");
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
    }

    @Test @Config(shadows = {Feature.class, Compat.class})
    public void blobMessagesOutOfTurnAreRefused() throws Exception {
        Page page = new Page(), stranger = new Page();
        // Every '0' of ID becomes 'f', giving a different id of the same length.
        String other = ID.replace('0', 'f');
        // An empty mime is accepted for a name ending in .pdf.
        send(page, ID, "begin", "name", "report.pdf", "mime", "", "size", PDF.length);
        replied(page, ID, "begin", true);
        // A chunk for an id that was never begun is refused.
        send(page, other, "chunk", "offset", 0, "data", chunk(0, 9));
        replied(page, other, "chunk", false);
        // The right id coming through a different reply proxy is refused too, so a transfer stays
        // tied to the proxy that began it.
        send(stranger, ID, "chunk", "offset", 0, "data", chunk(0, 9));
        replied(stranger, ID, "chunk", false);
        // Offset 5 does not match the 0 bytes received so far. The app refuses the chunk and also
        // sends an abort reply with ok false.
        send(page, ID, "chunk", "offset", 5, "data", chunk(0, 9));
        replied(page, ID, "chunk", false);
        replied(page, ID, "abort", false);

        // 67,108,865 is one byte over 64 × 1024 × 1024, so this begin is refused for its size.
        send(page, other, "begin", "name", "big.pdf", "mime", "application/pdf", "size", 67_108_865);
        replied(page, other, "begin", false);
        // An image mime with a .pdf name is refused for its type.
        send(page, other, "begin", "name", "photo.pdf", "mime", "image/png", "size", 9);
        replied(page, other, "begin", false);
        // The size toast is found anywhere in the toast history, and the type toast is the latest,
        // matching the order the two messages were sent.
        assertTrue(ShadowToast.showedToast("无法保存空文件或超过 64 MB 的文件"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法识别文件类型"));
    }
}
