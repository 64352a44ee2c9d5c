// Stand-in for the Dropbox Sync SDK's DbxFileSystem: real files in the folder named by the system
// property "notesmd.dropbox.dir" (unset: "dropbox" in the files dir), the Dropbox side, and this
// device's copy of each one kept apart, as the SDK's cache, under "dropbox-cache" in the files dir.
package com.dropbox.sync.android;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DbxFileSystem {
    private static final Set<String> sSynced = Collections.synchronizedSet(new HashSet<>());

    private final File mRoot;
    private final File mCache;

    DbxFileSystem(File root, File cache) {
        mRoot = root;
        mCache = cache;
    }

    public static DbxFileSystem forAccount(DbxAccount account) {
        File files = account.getContext().getFilesDir();
        String dir = System.getProperty("notesmd.dropbox.dir");
        File root = dir != null && !dir.isEmpty() ? new File(dir) : new File(files, "dropbox");
        return new DbxFileSystem(root, new File(files, "dropbox-cache"));
    }

    public boolean exists(DbxPath path) {
        return path.in(mRoot).exists();
    }

    public DbxFile open(DbxPath path) throws IOException {
        if (!path.in(mRoot).isFile()) throw new FileNotFoundException("No file at " + path);
        return new DbxFile(path.in(mRoot), path.in(mCache));
    }

    /** An empty file on both sides; fails, as the SDK does, if path exists. */
    public DbxFile create(DbxPath path) throws IOException {
        File file = path.in(mRoot);
        if (file.exists()) throw new IOException("Already exists: " + path);
        DbxFile.write(file, new byte[0]);
        DbxFile.write(path.in(mCache), new byte[0]);
        return new DbxFile(file, path.in(mCache));
    }

    /** Moves a file or folder on both sides; fails if from is missing or to exists. */
    public void move(DbxPath from, DbxPath to) throws IOException {
        File src = from.in(mRoot);
        File dst = to.in(mRoot);
        if (!src.exists()) throw new FileNotFoundException("No file at " + from);
        if (src.equals(dst)) return;
        if (dst.exists()) throw new IOException("Already exists: " + to);
        rename(src, dst);
        deleteTree(to.in(mCache));
        if (from.in(mCache).exists()) rename(from.in(mCache), to.in(mCache));
    }

    /** Deletes a file or whole folder on both sides, but not the Dropbox folder itself. */
    public void delete(DbxPath path) throws IOException {
        if (path.isRoot()) throw new IOException("Can't delete the Dropbox folder itself");
        deleteTree(path.in(mCache));
        File file = path.in(mRoot);
        if (!file.exists()) throw new FileNotFoundException("No file at " + path);
        if (!deleteTree(file)) throw new IOException("Can't delete " + path);
    }

    /** False until awaitFirstSync has run for these folders in this process. */
    public boolean hasSynced() {
        return sSynced.contains(mRoot + File.pathSeparator + mCache);
    }

    /** Brings this device's copy of every file up to the Dropbox side. */
    public void awaitFirstSync() throws IOException {
        copyTree(mRoot, mCache);
        sSynced.add(mRoot + File.pathSeparator + mCache);
    }

    private static void copyTree(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children != null) {
            for (File child : children) copyTree(child, new File(to, child.getName()));
        } else if (from.isFile()) {
            DbxFile.write(to, DbxFile.read(from));
        }
    }

    private static void rename(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        if (!src.renameTo(dst)) throw new IOException("Can't move " + src + " to " + dst);
    }

    private static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return f.delete() || !f.exists();
    }
}
