package com.bridafen.notesmd;

import android.content.Context;
import android.util.Log;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

/**
 * Dropbox helper class that handles manipulating markdown notes on
 * Dropbox.
 */
public class DropboxHelper {
    /**
     * Tag for every log call in this class, including those made from FileListener.
     */
    private static final String TAG = "DropboxHelper";

    // Define sync states
    public enum SyncStatus { DOWNLOADING, OK, UPDATED }

    private DbxAccountManager mDbxAcctMgr;
    private NotebookDataSource mDsNotebook;
    private NotesDataSource mDsNotes;

    /**
     * The account manager is built from the application context rather than c itself. The two data
     * sources are given c as passed.
     */
    public DropboxHelper(Context c) {
        // Dropbox keys
        String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
        String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

        // Initialize data
        mDbxAcctMgr = DbxAccountManager.getInstance(c.getApplicationContext(),
                DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
        mDsNotebook = new NotebookDataSource(c);
        mDsNotes = new NotesDataSource(c);
    }

    /**
     * Trigger an instance of a DbxFileSystem and wait for it to be synced.
     */
    public void syncFileSystem() {
        // Every public method here does nothing when no account is linked. Callers then get false,
        // SyncStatus.OK, or no effect, with no sign that Dropbox was skipped.
        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                // Waits only until the first sync has finished. Once the file system reports it
                // has synced, later calls return at once. The calling thread is held while it
                // waits.
                if (dbxFs != null && !dbxFs.hasSynced()) dbxFs.awaitFirstSync();
            } catch (Exception e) {
                // Failures are logged and swallowed, so the caller cannot tell a failed sync from
                // a finished one.
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Checks whether the file of a note exists in the Dropbox folder.
     * @param n Note to check the file for.
     * @return A boolean indicating whether the Dropbox file exists.
     */
    public boolean fileExists(NoteData n) {
        // Stays false when no account is linked or any step throws, so false does not prove the
        // file is absent.
        boolean fileExists = false;
        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                String path = compilePath(n.getTitle(), n.getNotebookId());
                DbxPath p = new DbxPath(path);
                fileExists = dbxFs.exists(p);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        return fileExists;
    }

    /**
     * Writes content to a file in the Dropbox folder, creating it if needed.
     * @param title Title of the file to write.
     * @param content Content to write to the file.
     * @param notebookId id of the notebook the file is in.
     */
    public void writeFile(String title, String content, long notebookId) {
        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                String pathStr = compilePath(title, notebookId);
                DbxPath path = new DbxPath(pathStr);

                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                DbxFile file;
                // Opens the file if it exists and creates it otherwise. writeString replaces the
                // whole contents, so the file ends up holding exactly content.
                if (dbxFs.exists(path)) {
                    file = dbxFs.open(path);
                } else {
                    file = dbxFs.create(path);
                }

                // close runs even when the write throws, so the file is released before the outer
                // catch logs.
                try {
                    file.writeString(content);
                } finally {
                    file.close();
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Syncs a note with its Dropbox file. Creates the file if it doesn't exist,
     * updates the note if the file content differs, or adds a listener if a
     * newer version of the file is being downloaded.
     * @param noteData the model of the note to sync.
     * @param fileListener notified when a downloaded file changes the note.
     * @return the resulting sync status.
     */
    public SyncStatus syncFile(NoteData noteData, FileListenerInterface fileListener) {
        // Stays OK when no account is linked or an exception is caught, so OK does not mean a sync
        // took place.
        SyncStatus syncStatus = SyncStatus.OK;

        if (mDbxAcctMgr.hasLinkedAccount()) {
            // Compile path and get references
            String title = noteData.getTitle();
            String content = noteData.getContent();
            long notebookId = noteData.getNotebookId();

            try {
                String pathStr = compilePath(title, notebookId);
                DbxPath path = new DbxPath(pathStr);

                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());

                if (dbxFs.exists(path)) {
                    // Get references
                    DbxFile file = dbxFs.open(path);
                    // A non-null newer status means a newer remote version exists. In that case
                    // the local copy is not read.
                    DbxFileStatus dbxFileStatus = file.getNewerStatus();

                    if (dbxFileStatus == null) {
                        try {
                            // No updates to download, sync to database
                            String dbxContent = file.readString();
                            // The Dropbox copy wins. When its text differs, the database row takes
                            // the file's content and keeps the note's title. noteData itself is
                            // left unchanged here.
                            if (!dbxContent.equals(content)) {
                                mDsNotes.update(noteData.getId(), title, dbxContent);
                                syncStatus = SyncStatus.UPDATED;
                            } else {
                                syncStatus = SyncStatus.OK;
                            }
                        } finally {
                            file.close();
                        }
                    } else {
                        // Add listener and download latest version
                        file.addListener(new FileListener(noteData, fileListener));
                        syncStatus = SyncStatus.DOWNLOADING;
                    }
                } else {
                    // Create file on Dropbox folder
                    DbxFile file = dbxFs.create(path);
                    try {
                        file.writeString(content);
                    } finally {
                        file.close();
                    }
                    syncStatus = SyncStatus.OK;
                }
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }

        return syncStatus;
    }

    /**
     * Builds "/<notebook title>/<note title>.md", trimming both titles. Ids of 0 or less, a
     * missing notebook or a blank notebook title put the note at the root. A blank note title
     * becomes "(no title)". Example: notebook "Work " and title " Plan" give "/Work/Plan.md".
     */
    private String compilePath(String title, long notebookId) {
        // Compile path
        String pathStr = "/";
        if (notebookId > 0) {
            NotebookData nbData = mDsNotebook.query(notebookId);
            if (nbData != null && nbData.getTitle() != null && nbData.getTitle().trim().length() > 0) {
                pathStr += nbData.getTitle().trim() + "/";
            }
        }

        if (title.trim().length() == 0) title = "(no title)";
        pathStr += title.trim() + ".md";
        return pathStr;
    }

    /**
     * Moves a file within the Dropbox folder.
     * @param oldTitle original title of the file.
     * @param oldNotebookId original notebook id of the file.
     * @param newTitle new title of the file.
     * @param newNotebookId new notebook id of the file.
     */
    public void moveFile(String oldTitle, long oldNotebookId, String newTitle, long newNotebookId) {
        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                // Both paths are resolved from the notebook table at call time, not from any
                // stored path.
                String oldPathStr = compilePath(oldTitle, oldNotebookId);
                DbxPath oldPath = new DbxPath(oldPathStr);

                String newPathStr = compilePath(newTitle, newNotebookId);
                DbxPath newPath = new DbxPath(newPathStr);

                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                dbxFs.move(oldPath, newPath);
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Removes a file off the Dropbox folder.
     * @param title Title of the file to delete.
     * @param notebookId id of the notebook the file is in.
     */
    public void deleteFile(String title, long notebookId) {
        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                String pathStr = compilePath(title, notebookId);
                DbxPath path = new DbxPath(pathStr);
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                dbxFs.delete(path);
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Removes a notebook folder off the Dropbox folder.
     * @param notebookId id of the notebook to delete.
     */
    public void deleteFolder(long notebookId) {
        // The folder name comes from the notebook's database row, so this must run while that row
        // still exists.
        if (mDbxAcctMgr.hasLinkedAccount() && notebookId > 0) {
            try {
                String pathStr = "/";
                NotebookData nbData = mDsNotebook.query(notebookId);
                if (nbData != null && nbData.getTitle() != null && nbData.getTitle().trim().length() > 0) {
                    pathStr += nbData.getTitle().trim() + "/";
                } else {
                    // Without a folder name the path is the root, which holds every note.
                    return;
                }

                DbxPath path = new DbxPath(pathStr);
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                dbxFs.delete(path);
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Checks whether a file exists.
     * @param title title of the file to check.
     * @param notebookId id of the notebook the file is in.
     * @return indicates whether the file exists.
     */
    public boolean exists(String title, long notebookId) {
        // Same check as fileExists, but it takes a title and notebook id. Failures are logged at
        // debug level and read as false.
        boolean exists = false;

        if (mDbxAcctMgr.hasLinkedAccount()) {
            try {
                String pathStr = compilePath(title, notebookId);
                DbxPath path = new DbxPath(pathStr);
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
                exists = dbxFs.exists(path);
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }

        return exists;
    }

    /**
     * Called after a newer Dropbox version has been read into the note, and before the database
     * row is updated.
     */
    public interface FileListenerInterface {
        void onFileStatusChanged(NoteData note);
    }

    /**
     * Inner, not static, so it can write through mDsNotes of the enclosing helper.
     */
    private class FileListener implements DbxFile.Listener {
        private NoteData fileNoteData;
        private FileListenerInterface fileListener;

        public FileListener(NoteData noteData, FileListenerInterface fl) {
            fileNoteData = noteData;
            fileListener = fl;
        }

        @Override
        public void onFileChange(DbxFile dbxFile) {
            try {
                // When update() reports no change, nothing is read and the listener stays attached
                // for a later call.
                boolean updated = dbxFile.update();

                Log.v(TAG, "UPDATED: " + updated);
                if (updated) {
                    String content = dbxFile.readString();
                    // Changes the NoteData passed to syncFile in place, so the caller's reference
                    // sees the new content.
                    fileNoteData.setContent(content);

                    if (fileListener != null) {
                        Log.v(TAG, "FILE STATUS CHANGED: " + fileNoteData.getContent());
                        fileListener.onFileStatusChanged(fileNoteData);
                    }

                    // Update note
                    mDsNotes.update(fileNoteData.getId(), fileNoteData.getTitle(),
                            fileNoteData.getContent());
                    // The listener is removed and the file closed only after a successful update.
                    // An exception before this point leaves both as they were.
                    dbxFile.removeListener(this);
                    dbxFile.close();
                }
            } catch (Exception e) {
                String msg = "There was an error in updating the Dropbox cache.";
                // Falls back to a fixed message when the exception carries none.
                if (e != null && e.getMessage() != null && e.getMessage().length() > 0) msg = e.getMessage();
                Log.e(TAG, msg);
            }
        }
    }
}
