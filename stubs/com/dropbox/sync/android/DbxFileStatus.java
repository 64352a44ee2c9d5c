// Stand-in for the Dropbox Sync SDK's DbxFileStatus: an empty class. The project only tests
// DbxFile.getNewerStatus() for null, so a status carries no fields here.
package com.dropbox.sync.android;

/** Says the Dropbox side holds a newer version of a file than this device's copy. */
public final class DbxFileStatus {
    DbxFileStatus() {
    }
}
