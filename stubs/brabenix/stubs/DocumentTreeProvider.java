/*
 * Serves real folders as documents for each volume; register wraps the provider in a plain
 * ContentProvider host, which it registers with Robolectric's resolver.
 */
package brabenix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's document providers (external storage and MTP), serving real files under
 * Robolectric. Document ids are "volume:path", as the external storage provider gives them:
 * "primary:DCIM/Camera" is DCIM/Camera under the external storage folder; any other volume is the
 * folder that {@link #volumes} maps it to.
 */
public class DocumentTreeProvider extends DocumentsProvider {
    public static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    public static final String MTP = "com.android.mtp.documents";
    public static final Map<String, File> volumes = new HashMap<>();

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Registers the provider for an authority, as the system does for an installed provider. */
    public static void register(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        DocumentTreeProvider documents = Robolectric.buildContentProvider(DocumentTreeProvider.class).create(info).get();
        Host host = new Host(documents);
        host.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, host);
    }

    /**
     * Robolectric's resolver hands a query to the old query form, which a DocumentsProvider refuses:
     * this passes each call on to the provider's own dispatch, as the system's binder does.
     */
    static class Host extends ContentProvider {
        private final DocumentTreeProvider documents;

        Host(DocumentTreeProvider documents) {
            this.documents = documents;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static File file(String documentId) {
        int colon = documentId.indexOf(':');
        String volume = documentId.substring(0, colon);
        File root = volumes.containsKey(volume) ? volumes.get(volume)
                : volume.equals("primary") ? Environment.getExternalStorageDirectory() : new File("/storage/" + volume);
        String path = documentId.substring(colon + 1);
        return path.isEmpty() ? root : new File(root, path);
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType == null ? "application/octet-stream" : mimeType)
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_FLAGS, flags);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Lists no roots: the cursor has no rows, whereas the system's storage provider returns
        // one row for each storage root.
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        String[] names = file(parentDocumentId).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names)
                addRow(cursor, childId(parentDocumentId, name));
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        File file = file(documentId);
        if (mode.contains("w") && !mode.contains("a"))
            file.delete();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String documentId = childId(parentDocumentId, displayName);
        File file = file(documentId);
        try {
            // A name that already exists makes this throw, while the system's storage provider
            // picks a unique name for the new file instead.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException("cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete())
            throw new FileNotFoundException("cannot delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.equals(parentDocumentId) || documentId.startsWith(childId(parentDocumentId, ""));
    }
}
