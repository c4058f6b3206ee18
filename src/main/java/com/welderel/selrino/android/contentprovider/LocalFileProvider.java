/*
 * Answers openFile for any URI whose path names an existing file on the device. The file is read
 * through EncryptionInputStream and written to a copy under the app's cache directory, and that
 * copy is opened read-only. The query, insert, delete and update methods do nothing, so only
 * openFile and getType have behaviour.
 */
package com.welderel.selrino.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves an edition's encoded files to the article view: the URI's path is the file's path, and
 * the file is handed out decoded (through a copy in the cache).
 */
public class LocalFileProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = new File(uri.getPath());
        if (!source.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The source's absolute path is mirrored under the cache directory: /data/x/a.jpg becomes
        // the cache directory plus localfile/data/x/a.jpg. Each open rewrites that copy.
        File decoded = new File(getContext().getCacheDir(), "localfile" + source.getAbsolutePath());
        try {
            // Creates the mirrored folders. Any I/O failure is rethrown as FileNotFoundException,
            // the only checked exception openFile declares.
            decoded.getParentFile().mkdirs();
            FileHelper.copyAndClose(new EncryptionInputStream(new FileInputStream(source)), new FileOutputStream(decoded), false);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(decoded, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        // The type is chosen by suffix only, and case matters: a.png gives image/png, while a.PNG
        // or any other name falls back to image/jpeg.
        return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
