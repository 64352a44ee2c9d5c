// Stand-in for the Dropbox Sync SDK's DbxFile: a file's UTF-8 text; listeners hear, on the main
// thread, of a newer version on the Dropbox side than this device's copy.
package com.dropbox.sync.android;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/** Once closed, all but close and removeListener throw IllegalStateException. */
public final class DbxFile {
    /** Told every 500 ms while a newer version is there. */
    public interface Listener {
        void onFileChange(DbxFile file);
    }

    private final File mRemote;
    private final File mCopy;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mClosed;
    private volatile Handler mHandler;
    private final Runnable mPoll = this::poll;

    DbxFile(File remote, File copy) {
        mRemote = remote;
        mCopy = copy;
    }

    /** This device's copy; with none yet, the Dropbox side is downloaded into it first. */
    public String readString() throws IOException {
        checkOpen();
        if (!mCopy.isFile()) write(mCopy, read(mRemote));
        return new String(read(mCopy), StandardCharsets.UTF_8);
    }

    /** Writes both sides. */
    public void writeString(String text) throws IOException {
        checkOpen();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(mRemote, bytes);
        write(mCopy, bytes);
    }

    public void close() {
        mClosed = true;
        if (mHandler != null) mHandler.removeCallbacks(mPoll);
    }

    /** A status when the Dropbox side differs from this device's copy (or there is none). */
    public DbxFileStatus getNewerStatus() throws IOException {
        checkOpen();
        if (!mRemote.isFile()) return null;
        if (mCopy.isFile() && Arrays.equals(read(mRemote), read(mCopy))) return null;
        return new DbxFileStatus();
    }

    /** Takes the newer version into this device's copy; false when there was none. */
    public boolean update() throws IOException {
        if (getNewerStatus() == null) return false;
        write(mCopy, read(mRemote));
        return true;
    }

    public synchronized void addListener(Listener listener) {
        checkOpen();
        if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
        if (mListeners.isEmpty()) {
            mHandler.removeCallbacks(mPoll);
            mHandler.post(mPoll);
        }
        mListeners.addIfAbsent(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty() && mHandler != null) mHandler.removeCallbacks(mPoll);
    }

    private void poll() {
        try {
            if (!mClosed && getNewerStatus() != null) {
                // Iterates over a snapshot: listeners remove themselves.
                for (Listener l : mListeners) {
                    if (!mClosed && mListeners.contains(l)) l.onFileChange(this);
                }
            }
        } catch (IOException e) {
            // Looks again later.
        }
        mHandler.removeCallbacks(mPoll);
        if (!mClosed && !mListeners.isEmpty()) mHandler.postDelayed(mPoll, 500);
    }

    private void checkOpen() {
        if (mClosed) throw new IllegalStateException("File is closed");
    }

    static byte[] read(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] bytes = new byte[(int) f.length()];
            in.readFully(bytes);
            return bytes;
        }
    }

    static void write(File f, byte[] bytes) throws IOException {
        File parent = f.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No folder " + parent);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
