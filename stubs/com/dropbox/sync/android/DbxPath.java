// Stand-in for the Dropbox Sync SDK's DbxPath: a "/Notebook/Title.md" path, resolved under a
// folder on this machine.
package com.dropbox.sync.android;

import java.io.File;

public final class DbxPath {
    private final String mPath;

    public DbxPath(String path) {
        mPath = path;
    }

    /** This path under root; root itself for "/". */
    File in(File root) {
        File f = root;
        for (String part : mPath.split("/")) {
            if (!part.isEmpty()) f = new File(f, part);
        }
        return f;
    }

    boolean isRoot() {
        return mPath.replace("/", "").isEmpty();
    }

    @Override
    public String toString() {
        return mPath;
    }
}
