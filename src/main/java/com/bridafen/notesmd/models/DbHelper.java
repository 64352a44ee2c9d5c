/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. On a fresh install
 * onCreate builds the notes and notebooks tables at version 2 and seeds one welcome note written
 * in Markdown. A database still at version 1 goes through onUpgrade instead, which adds the
 * notebook column to notes and creates the notebooks table. All SQL strings are built from
 * DbContract names, so renaming a column there changes the SQL here as well.
 */
package com.bridafen.notesmd.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Notes table as it stood at schema version 1, before notes carried a notebook id.
     */
    private static final String SQL_CREATE_NOTES_V1 =
            "CREATE TABLE " + DbContract.Notes.TABLE_NAME + "(" +
                    DbContract.Notes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DbContract.Notes.COLUMN_NAME_TITLE + " TEXT NOT NULL, " +
                    DbContract.Notes.COLUMN_NAME_CONTENT + " TEXT, " +
                    DbContract.Notes.COLUMN_NAME_CREATED + " INTEGER NOT NULL, " +
                    DbContract.Notes.COLUMN_NAME_UPDATED + " INTEGER NOT NULL)";

    /**
     * Schema for new installs, where a note inserted without a notebook value gets notebook id 0
     * from the column default.
     */
    private static final String SQL_CREATE_NOTES_V2 =
            "CREATE TABLE " + DbContract.Notes.TABLE_NAME + "(" +
                    DbContract.Notes._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DbContract.Notes.COLUMN_NAME_TITLE + " TEXT NOT NULL, " +
                    DbContract.Notes.COLUMN_NAME_CONTENT + " TEXT, " +
                    DbContract.Notes.COLUMN_NAME_CREATED + " INTEGER NOT NULL, " +
                    DbContract.Notes.COLUMN_NAME_UPDATED + " INTEGER NOT NULL, " +
                    DbContract.Notes.COLUMN_NAME_NOTEBOOK_ID + " INTEGER DEFAULT 0)";

    /**
     * Adds the notebook column with no default, so rows that existed before the upgrade hold NULL
     * there, while rows in a freshly created table get 0.
     */
    private static final String SQL_UPGRADE_NOTES_TO_V2 =
            "ALTER TABLE " + DbContract.Notes.TABLE_NAME +
                    " ADD COLUMN " + DbContract.Notes.COLUMN_NAME_NOTEBOOK_ID +
                    " INTEGER";

    private static final String SQL_CREATE_NOTEBOOKS_V2 =
            "CREATE TABLE " + DbContract.Notebooks.TABLE_NAME + "(" +
                    DbContract.Notebooks._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DbContract.Notebooks.COLUMN_NAME_TITLE + " TEXT NOT NULL, " +
                    DbContract.Notebooks.COLUMN_NAME_COLOR + " TEXT)";

    public static final String DATABASE_NAME = "notesmd.db";
    /**
     * On open, SQLiteOpenHelper compares this number with the stored version and calls onCreate or
     * onUpgrade as needed.
     */
    public static final int DATABASE_VERSION = 2;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created at version 2 directly, so a new database never runs the upgrade
        // path.
        db.execSQL(SQL_CREATE_NOTES_V2);
        db.execSQL(SQL_CREATE_NOTEBOOKS_V2);
        ContentValues values = new ContentValues();
        values.put(DbContract.Notes.COLUMN_NAME_TITLE, "Welcome to Notes.md!");
        values.put(DbContract.Notes.COLUMN_NAME_CONTENT,
                "Notes.md is a simple text editor for Android devices that supports the [CommonMark](http://commonmark.org/) spec. " +
                        "\n\n---\n\n### What is Markdown?\nMarkdown is a plain text formatting syntax that can be converted into an HTML structured document." +
                        "\n\nIn fact, this text right *here* is written in Markdown! For some quick tips, **Edit** this note to see some of what you can do." +
                        "\n\n### Headers\nStarting a line with a sequence of 1-6 `#` characters will create a header level that matches that number of `#` character." +
                        "\n\n### Emphasis\nThe `*` and `_` characters indicate emphasis. Wrap them around text to make it **bold**, *italics*, or ***both***." +
                        "\n\n### Horizontal Rules\nHorizontal lines can be created with any one of these:\n```\n***\n---\n___\n```" +
                        "\n\n### Lists\nUse `-`, `+` or `*` characters to create unordered lists." +
                        "\n\n**ex:**\n- Groceries to buy:\n  - Cereal\n  - Milk" +
                        "\n\nUse numbers followed by a `.` or `)` to create ordered lists." +
                        "\n\n**ex:**\n1. Pour cereal\n2. Pour milk\n3. Eat" +
                        "\n\n### Links\nLinks can be created with a label and URL." +
                        "\n\n[Cereals, Ranked](http://deadspin.com/cereals-ranked-1532733312)" +
                        "\n\n### Images\nWith its URL, you can also insert images from the web." +
                        "\n\n![Cereal](http://goo.gl/9dH0EZ)" +
                        "\n\n### Questions or suggestions?\nEmail me at [feedback@notes.example](mailto:feedback@notes.example).\n");
        Date d = new Date();
        // Timestamps are stored as whole seconds since the epoch, so milliseconds are divided by
        // 1000 and truncated; for example 1700000000123 ms becomes 1700000000.
        int timestamp = (int) (d.getTime() / 1000L);
        values.put(DbContract.Notes.COLUMN_NAME_CREATED, timestamp);
        // The seeded note uses one timestamp, so its created and updated times are equal.
        values.put(DbContract.Notes.COLUMN_NAME_UPDATED, timestamp);
        db.insert(DbContract.Notes.TABLE_NAME, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled, and any other pair of versions leaves the database
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(SQL_UPGRADE_NOTES_TO_V2);
            db.execSQL(SQL_CREATE_NOTEBOOKS_V2);
        }
    }
}
