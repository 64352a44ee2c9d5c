/*
 * Holds the table and column names for the SQLite schema, so code that builds tables and queries
 * shares one set of strings. Each table class inherits the _ID column name from BaseColumns.
 */
package com.bridafen.notesmd.models;

import android.provider.BaseColumns;

/**
 * Database contract class.
 */
public class DbContract {

    /**
     * The private constructor keeps the class from being instantiated, since only its nested
     * constants are used.
     */
    private DbContract() {}

    /** Inner class that defines the table contents. */
    public static abstract class Notebooks implements BaseColumns {
        public static final String TABLE_NAME = "notebooks";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_COLOR = "color";
    }

    public static abstract class Notes implements BaseColumns {
        public static final String TABLE_NAME = "notes";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_UPDATED = "updated";
        /**
         * Column that holds the id of the notebook a note belongs to.
         */
        public static final String COLUMN_NAME_NOTEBOOK_ID = "notebook";
    }
}
