/*
 * Stand-in for the system's document storage, the provider behind the document picker and the
 * save dialog, which these machines lack. It keeps each document as a file in one folder, with the
 * file's name as the document id and display name, and has only what the app calls: open for read
 * and write, the display-name query, the type and delete. Tests register it as a documents
 * provider and hand its document Uris to the app as the picker and the save dialog would.
 */
package stubs;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "stubs.documents";

    /** The folder that holds the documents of this context's provider. */
    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "documents");
        folder.mkdirs();
        return folder;
    }

    public static Uri uri(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, name);
    }

    private File file(String documentId) throws FileNotFoundException {
        File file = new File(folder(getContext()), documentId);
        if (!file.isFile() || documentId.contains("/")) throw new FileNotFoundException(documentId);
        return file;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, CancellationSignal signal) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        try {
            cursor.addRow(new Object[] {file(DocumentsContract.getDocumentId(uri)).getName()});
        } catch (FileNotFoundException missing) {
            // A missing document has no row.
        }
        return cursor;
    }

    @Override public String getDocumentType(String documentId) throws FileNotFoundException {
        String type = URLConnection.guessContentTypeFromName(file(documentId).getName());
        return type == null ? "application/octet-stream" : type;
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("The app lists no roots");
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException("The app asks only for the display name");
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) {
        throw new UnsupportedOperationException("The app lists no folders");
    }
}
