/*
 * Holds one note's id, title, Markdown content, created and updated times and notebook id, and
 * moves them between components through a Bundle. createBundle writes each field under the EXTRA_
 * keys, and the Bundle constructor reads them back under the same keys, so the two must stay in
 * step. Times travel through the Bundle as milliseconds and are rebuilt into Date objects on
 * arrival.
 */
package com.bridafen.notesmd.models;

import android.os.Bundle;

import java.util.Date;

/**
 * POJO for notes.
 */
public class NoteData {

    // Static fields for passing data through an Intent and Bundle.
    public static String EXTRA_ID = "_id";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_CONTENT = "content";
    public static String EXTRA_TIME_CREATED = "time-created";
    public static String EXTRA_TIME_UPDATED = "time-updated";
    public static String EXTRA_NOTEBOOK_ID = "notebook";
    public static String EXTRA_BUNDLE_KEY = "NoteData-bundle";

    private long mId;
    private String mTitle;
    private String mContent;
    private Date mTimestampCreated;
    private Date mTimestampUpdated;
    private long mNotebookId;

    /**
     * Both times are milliseconds since the epoch and are wrapped in Date objects.
     */
    public NoteData(long id, String title, String content,
                    long createdTimeInMillis, long updatedTimeInMillis, long notebookId) {
        this.mId = id;
        this.mTitle = title;
        this.mContent = content;
        this.mTimestampCreated = new Date(createdTimeInMillis);
        this.mTimestampUpdated = new Date(updatedTimeInMillis);
        this.mNotebookId = notebookId;
    }

    /** Creates NoteData from a bundle. */
    public NoteData(Bundle bundle) {
        // Bundle.getLong returns 0 for a missing key and getString returns null, so a bundle
        // without these keys gives id 0 and null text.
        mId = bundle.getLong(EXTRA_ID);
        mTitle = bundle.getString(EXTRA_TITLE);
        mContent = bundle.getString(EXTRA_CONTENT);
        mTimestampCreated = new Date(bundle.getLong(EXTRA_TIME_CREATED));
        mTimestampUpdated = new Date(bundle.getLong(EXTRA_TIME_UPDATED));
        mNotebookId = bundle.getLong(EXTRA_NOTEBOOK_ID);
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public Date getTimeCreated() {
        return mTimestampCreated;
    }

    public Date getTimeUpdated() {
        return mTimestampUpdated;
    }

    public long getNotebookId() {
        return mNotebookId;
    }

    public void setNotebookId(long notebookId) {
        mNotebookId = notebookId;
    }

    /** Creates a Bundle with this NoteData object's fields. */
    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_ID, mId);
        bundle.putString(EXTRA_TITLE, mTitle);
        bundle.putString(EXTRA_CONTENT, mContent);
        // Dates are written as milliseconds so that the Bundle constructor can rebuild them with
        // new Date.
        bundle.putLong(EXTRA_TIME_CREATED, mTimestampCreated.getTime());
        bundle.putLong(EXTRA_TIME_UPDATED, mTimestampUpdated.getTime());
        bundle.putLong(EXTRA_NOTEBOOK_ID, mNotebookId);
        return bundle;
    }
}
