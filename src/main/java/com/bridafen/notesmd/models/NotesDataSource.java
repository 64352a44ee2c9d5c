package com.bridafen.notesmd.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

/**
 * Data source for notes.
 */
public class NotesDataSource {
    private DbHelper mHelper;

    /**
     * Sort options.
     */
    public static enum SORT_OPTION {
        /**
         * DATE orders by last update, newest first. TITLE orders by title ascending.
         */
        DATE, TITLE
    }

    /**
     * Constructor.
     * @param context   Context required for database helpers.
     */
    public NotesDataSource(Context context) {
        mHelper = new DbHelper(context);
    }

    /**
     * Insert a note in the notes table.
     * @param title The title of the note.
     * @param content   The content of the note.
     * @param notebook  The ID of the notebook the note belongs to.
     * @return  The row ID of the record if success, -1 otherwise.
     */
    public long insert(String title, String content, long notebook) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);

        // Timestamps are stored in Unix Timestamp format and thus
        // in seconds, not milliseconds.
        int currTimestamp = getCurrentTimestamp();
        // Created and updated start equal, so under DATE sort a new note ranks as the most
        // recently updated.
        values.put("created", currTimestamp);
        values.put("updated", currTimestamp);
        // A notebook value of 0 marks a note with no notebook, as removeNotebook uses it.
        values.put("notebook", notebook);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        long insertId = db.insert("notes", null, values);
        return insertId;
    }

    /**
     * Delete a note from the notes table.
     * @param id    ID of the note to delete.
     * @return  Number of rows deleted, 0 otherwise.
     */
    public int delete(long id) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int numDeleted = db.delete("notes",
                "_id=" + String.valueOf(id),
                null);

        return numDeleted;
    }

    /**
     * Edit a note.
     * @param id    ID of the note to edit.
     * @param title The title of the note.
     * @param content   The content of the note.
     * @return  Number of rows updated, 0 otherwise.
     */
    public int update(long id, String title, String content) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        // Every edit refreshes updated, which moves the note to the top under DATE sort. Created
        // is left unchanged.
        values.put("updated", getCurrentTimestamp());

        SQLiteDatabase db = mHelper.getWritableDatabase();
        int numUpdated = db.update("notes",
                values,
                "_id=" + String.valueOf(id),
                null);

        return numUpdated;
    }

    /**
     * Change the desired notebook of the note.
     * @param id    ID of the note to change notebook.
     * @param notebookId    The ID of the notebook to use.
     * @return  Number of rows updated, 0 otherwise.
     */
    public int updateNotebook(long id, long notebookId) {
        ContentValues values = new ContentValues();
        // Updated is not touched, so moving a note between notebooks keeps its DATE order.
        values.put("notebook", notebookId);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        int numUpdated = db.update("notes",
                values,
                "_id=" + String.valueOf(id),
                null);

        return numUpdated;
    }

    /**
     * Remove the note from a notebook to make it unaffiliated.
     * @param id    ID of the note to remove notebook association.
     * @return  Number of rows updated, 0 otherwise.
     */
    public int removeNotebook(long id) {
        // 0 is the "no notebook" marker, so queryByNotebookId(0, ...) returns the unaffiliated
        // notes.
        return updateNotebook(id, 0);
    }

    /**
     * Get all notes from the notes table.
     * This queries based on the default sort by title.
     * @return  An array list of the notes.
     */
    public ArrayList<NoteData> queryAll() {
        return queryAll(SORT_OPTION.TITLE);
    }

    /**
     * Get all notes from the notes table.
     * @param sortOption    Desired sort ordering.
     * @return  An array list of the notes.
     */
    public ArrayList<NoteData> queryAll(SORT_OPTION sortOption) {
        // This column order fixes the cursor indexes 0 to 5 read below. The other queries use the
        // same order.
        String[] projection = new String[] {
                "_id", "title", "content",
                "created", "updated", "notebook"
        };

        // A null sortOption leaves this empty, and the query then has no ORDER BY, so row order is
        // unspecified.
        String sortBy = "";
        if (sortOption == SORT_OPTION.DATE) {
            sortBy = "updated DESC";
        } else if (sortOption == SORT_OPTION.TITLE) {
            sortBy = "title ASC";
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(
                "notes",
                projection,
                null,
                null,
                null,
                null,
                sortBy
        );

        // Build an array list from the cursor result.
        ArrayList<NoteData> notes = new ArrayList<NoteData>();
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Stored seconds are turned into milliseconds. The 1000L makes the multiply long,
                // so 1500000000 becomes 1500000000000 instead of overflowing int.
                NoteData note = new NoteData(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3) * 1000L,
                        c.getInt(4) * 1000L,
                        c.getLong(5)
                );

                notes.add(note);
                c.moveToNext();
            }
        }
        c.close();
        return notes;
    }

    /**
     * Get all notes from the notes table that belong to a specific notebook.
     * @param notebookId    The desired notebook ID to query on.
     * @param sortOption    Desired sort ordering.
     * @return  An array list of the notes.
     */
    public ArrayList<NoteData> queryByNotebookId(long notebookId, SORT_OPTION sortOption) {
        String[] projection = new String[] {
                "_id", "title", "content",
                "created", "updated", "notebook"
        };

        String sortBy = "";
        if (sortOption == SORT_OPTION.DATE) {
            sortBy = "updated DESC";
        } else if (sortOption == SORT_OPTION.TITLE) {
            sortBy = "title ASC";
        }

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(
                "notes",
                projection,
                "notebook=" + String.valueOf(notebookId),
                null,
                null,
                null,
                sortBy

        );

        // Build an array list from the cursor result.
        ArrayList<NoteData> notes = new ArrayList<NoteData>();
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                NoteData note = new NoteData(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getInt(3) * 1000L,
                        c.getInt(4) * 1000L,
                        c.getLong(5)
                );

                notes.add(note);
                c.moveToNext();
            }
        }
        c.close();
        return notes;
    }

    /**
     * Get a note from the notes table.
     * @param id    ID of the note to get.
     * @return  If note is found, the note data.  If not found, null.
     */
    public NoteData queryById(long id) {
        String[] projection = new String[] {
                "_id", "title", "content",
                "created", "updated", "notebook"
        };

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(
                "notes",
                projection,
                "_id=" + String.valueOf(id),
                null,
                null,
                null,
                null
        );

        NoteData note = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            // Only the first matching row is read. Null is returned when no note has this id.
            note = new NoteData(
                    c.getLong(0),
                    c.getString(1),
                    c.getString(2),
                    c.getInt(3) * 1000L,
                    c.getInt(4) * 1000L,
                    c.getLong(5)
            );
        }

        c.close();
        return note;
    }


    /**
     * Get the current timestamp (in UTC).
     * Note: timestamps are stored in Unix Timestamp format and thus
     * in seconds, not milliseconds.
     * @return  The current timestamp in seconds.
     */
    private int getCurrentTimestamp() {
        Date d = new Date();
        // getTime gives milliseconds since the epoch in UTC. For example, 1500000000123 becomes
        // 1500000000 seconds. The int holds values up to 2147483647.
        return (int) (d.getTime() / 1000);
    }
}
