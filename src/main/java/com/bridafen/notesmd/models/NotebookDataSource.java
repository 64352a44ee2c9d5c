package com.bridafen.notesmd.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Data source handler for notebooks.
 */
public class NotebookDataSource {
    /**
     * Each call fetches the database from this helper instead of holding an open handle between
     * calls.
     */
    private DbHelper mHelper;

    /**
     * Constructor.
     * @param context   Context required for database helpers.
     */
    public NotebookDataSource(Context context) {
        mHelper = new DbHelper(context);
    }

    /**
     * Insert a notebook into the notebooks table.
     * @param title The title of the notebook.
     * @return  The row ID of the record if success, -1 otherwise.
     */
    public long insert(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so callers
        // must check the result.
        long insertId = db.insert("notebooks", null, values);
        return insertId;
    }

    /**
     * Delete a notebook from the notebooks table.
     * @param id    ID of the notebook to delete.
     * @return  Number of rows deleted, 0 otherwise.
     */
    public int delete(long id) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The id is a long, so the concatenated where clause contains only digits and an optional
        // minus sign.
        int numDeleted = db.delete("notebooks",
                "_id=" + String.valueOf(id),
                null);
        return numDeleted;
    }

    /**
     * Edit a notebook's color.
     * @param id    ID of the notebook to edit.
     * @param color Name of the color, such as "color3".
     * @return  Number of rows updated, 0 otherwise.
     */
    public int update(long id, String color) {
        ContentValues values = new ContentValues();
        values.put("color", color);

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Returns 0 when no row has this id. The title is not changed.
        int numUpdated = db.update("notebooks",
                values,
                "_id=" + String.valueOf(id),
                null);
        return numUpdated;
    }

    /**
     * Get all notebooks from the notebooks table.
     * Default sorting by title.
     * @return  An array list of the notebooks.
     */
    public ArrayList<NotebookData> queryAll() {
        // This column order fixes the cursor indexes 0 to 2 read below. Change both together.
        String[] projection = new String[] {
                "_id", "title", "color"
        };
        String sortBy = "title ASC";

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(
                "notebooks",
                projection,
                null,
                null,
                null,
                null,
                sortBy
        );

        // Build an array list from the cursor result.
        ArrayList<NotebookData> notebooks = new ArrayList<>();
        // An empty table yields an empty list, never null.
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                NotebookData notebook = new NotebookData(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2)
                );
                notebooks.add(notebook);
                c.moveToNext();
            }
        }
        c.close();
        return notebooks;
    }

    /**
     * Get a notebook from the notebooks table.
     * @param id    ID of the notebook to get.
     * @return  If notebook is found, the notebook data.  If not found, null.
     */
    public NotebookData query(long id) {
        String[] projection = new String[] {
                "_id", "title", "color"
        };

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query(
                "notebooks",
                projection,
                "_id=" + String.valueOf(id),
                null,
                null,
                null,
                null
        );

        NotebookData notebook = null;
        // Only the first matching row is read. Null is returned when none matches.
        if (c.getCount() > 0) {
            c.moveToFirst();
            notebook = new NotebookData(c.getLong(0),
                    c.getString(1),
                    c.getString(2));
        }
        c.close();
        return notebook;
    }

}
