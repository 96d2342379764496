/*
 * Serves local files to tests as another app shares them, as content URIs under the authority
 * "autre.appli". partager registers the provider with Robolectric and turns each absolute path
 * into a URI. openFile then opens the URI's path read-only, and getType picks the MIME type from
 * the extension. The query, insert, delete and update operations return null or zero.
 */
package tech.evnotor.zandomboka;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/** Another app's files, given as content URIs the way a gallery shares them (tests and start). */
public class AutreAppli extends ContentProvider {

    /** Installs this provider, then gives each file as a content URI of it. */
    static ArrayList<Uri> partager(File... fichiers) {
        Robolectric.setupContentProvider(AutreAppli.class, "autre.appli");
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : fichiers) uris.add(Uri.parse("content://autre.appli" + f.getAbsolutePath()));
        return uris;
    }

    @Override
    public String getType(Uri uri) {
        String p = uri.getPath();
        // Any other extension, or none at all, reads as text/plain.
        return p.endsWith(".jpg") ? "image/jpeg" : p.endsWith(".mp4") ? "video/mp4" : "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored. A missing file makes ParcelFileDescriptor.open throw
        // FileNotFoundException, which is how the share tests feed an unreadable file.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }
}
