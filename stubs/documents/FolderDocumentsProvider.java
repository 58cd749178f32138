/*
 * Keeps each document as a file named by its id under the provider's files folder, so tests can
 * pre-fill or read what an export writes.
 */
package documents;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document storage, which Robolectric does not provide: each document
 * is a file in this provider's files folder, named by its document id.
 */
public final class FolderDocumentsProvider extends DocumentsProvider {
    /** Registers a provider under the given authority with the permissions DocumentsProvider wants. */
    public static FolderDocumentsProvider register(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
    }

    public File file(String documentId) {
        return new File(getContext().getFilesDir(), documentId);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
                                                       CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    /**
     * All three queries throw here, unlike a working DocumentsProvider, which answers them with a
     * Cursor.
     */
    @Override public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                                String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
