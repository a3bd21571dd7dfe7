/*
 * Drives the page's file chooser end to end: a test opens a choice on the page, answers the
 * activity the app started with a picker or camera result, then waits for the array the page's
 * callback received. Picked documents are FolderDocumentsProvider Uris; accepted ones come back as
 * copies under the app's own authority, while refusals answer null and show a toast. The chooser's
 * saved pending-selection marker is also exercised across pause and resume.
 */
package com.torvonix.portal;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.FolderDocumentsProvider;

public class UploadTest extends PortalHarness {
    /**
     * Authority of the app's own provider; both the validated copies and the camera's output Uri
     * carry it.
     */
    static final String AUTHORITY = "com.torvonix.portal.camera";

    /** Android refuses read access to documents named "locked". */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class LockedDocuments extends ShadowContextImpl {
        /**
         * Denies by substring of the whole Uri, so any Uri containing it is refused, whatever its
         * authority.
         */
        @Implementation protected int checkUriPermission(Uri uri, int pid, int uid, int flags) {
            return uri.toString().contains("locked")
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
    }

    @Before public void openPage() {
        // FileProvider keeps its path mappings in this static cache keyed by authority; clearing
        // it makes each test build them afresh for this test's app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        installDocuments();
        page(NURSERY);
    }

    /** The picker returns the documents; the test waits until the page's callback is answered. */
    Uri[] pick(int mode, String[] accept, Uri... picked) {
        choose(mode, false, accept);
        // The label is empty and picked[0] seeds the clip, so at least one Uri must be passed; the
        // rest follow in order.
        ClipData clip = ClipData.newRawUri("", picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent picker = started(), result = new Intent();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        result.setClipData(clip);
        // Delivers the clip as the picker's RESULT_OK data, the way a real picker's result reaches
        // the activity.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        return awaitAnswer();
    }

    Uri[] awaitAnswer() {
        // Answers queue in chosen in arrival order, so removing the head pairs each answer with
        // the oldest outstanding choice; a null entry means the page got null.
        await(() -> !chosen.isEmpty());
        return chosen.remove(0);
    }

    String read(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), UTF_8);
        }
    }

    String name(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
    }

    /**
     * The returned Uris are under the app's authority, not the picker's, yet keep each document's
     * bytes and display name.
     */
    @Test public void pickedDocumentsReachThePageAsValidatedCopies() throws Exception {
        Uri[] uris = pick(MODE_OPEN_MULTIPLE, new String[] {".pdf,text/csv"},
                document("report.pdf", "%PDF-1.4 report".getBytes(UTF_8)),
                document("data.csv", "a,b\n1,2\n".getBytes(UTF_8)));
        assertEquals(2, uris.length);
        assertEquals(AUTHORITY, uris[0].getAuthority());
        assertEquals("%PDF-1.4 report", read(uris[0]));
        assertEquals("report.pdf", name(uris[0]));
        assertEquals("a,b\n1,2\n", read(uris[1]));
        assertEquals("data.csv", name(uris[1]));
    }

    void refused(Uri[] answer, String message) {
        assertNull(answer);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test @Config(shadows = LockedDocuments.class)
    public void invalidSelectionsAnswerNullWithTheirMessage() throws Exception {
        Uri pdf = document("report.pdf", "%PDF-1.4".getBytes(UTF_8));
        refused(pick(MODE_OPEN, new String[] {"image/*"}, pdf), "所选文件的格式与当前上传要求不符。");
        refused(pick(MODE_OPEN, null, document("empty.pdf", new byte[0])), "文件内容无效或为空，请重新选择。");
        refused(pick(MODE_OPEN, null, document("fake.pdf", "<html>".getBytes(UTF_8))), "文件内容无效或为空，请重新选择。");
        // Two documents for a single-choice request are refused as a whole with the no-usable-file
        // message.
        refused(pick(MODE_OPEN, null, pdf, document("b.pdf", "%PDF-".getBytes(UTF_8))), "未选到可用文件。");
        refused(pick(MODE_OPEN, null, document("locked.pdf", "%PDF-".getBytes(UTF_8))), "无法读取选中的文件，请从系统文件选择器重新选择。");
        // None of these 31 files exists in the folder, so getting the limit message shows the
        // count is checked before any document is opened.
        Uri[] many = new Uri[31];
        for (int i = 0; i < many.length; i++) many[i] = FolderDocumentsProvider.uri(i + ".pdf");
        refused(pick(MODE_OPEN_MULTIPLE, null, many), "一次最多选择 30 个文件。");
    }

    /** The camera app writes the capture into the output the app gave it. */
    Uri[] capture(byte[] photo) throws Exception {
        // With true and an image type the app opens the camera, not the picker, as the next
        // assertion checks.
        choose(MODE_OPEN, true, "image/*");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(AUTHORITY, output.getAuthority());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The camera returns no data Intent; the app must find the photo in the output Uri it
        // handed out.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Uri[] answer = awaitAnswer();
        if (answer != null) assertArrayEquals(new Uri[] {output}, answer);
        return answer;
    }

    @Test public void cameraCaptureReachesThePageOrFallsBackToThePicker() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4 by 3 JPEG encoded here gives real image bytes, unlike the empty and PDF payloads
        // below.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertNotNull(capture(jpeg.toByteArray()));
        refused(capture(new byte[0]), "没有收到有效照片，请重新拍摄。");
        refused(capture("%PDF-".getBytes(UTF_8)), "没有收到有效照片，请重新拍摄。");

        // With checkActivities on, starting an Intent that nothing resolves fails; only the image
        // picker is registered, so the camera start fails and the app falls back to the picker
        // with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(picker, new ResolveInfo());
        choose(MODE_OPEN, true, "image/*");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().getAction());
        assertEquals("无法打开相机，可以选择已有照片。", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anInterruptedChoiceIsReportedOnceAndAPageChangeAnswersNull() {
        // A marker left as if an earlier process died mid-choice; the first resume reports it and
        // the second shows no new toast, so it is cleared once reported.
        activity.getSharedPreferences("portal_file_chooser", Context.MODE_PRIVATE).edit()
                .putString("pending_selection", "an earlier process").commit();
        controller.pause().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上次拍照或文件选择已中断"));
        controller.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());

        // A choice open in this process survives pause and resume without a toast, and loading
        // another page answers it with null.
        choose(MODE_OPEN, false);
        controller.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());
        page(NURSERY_B);
        assertNull(awaitAnswer());
    }
}
