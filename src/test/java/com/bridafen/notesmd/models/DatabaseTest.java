/*
 * Checks the note and notebook tables through NotesDataSource and NotebookDataSource on a real
 * SQLite file under Robolectric. One test writes a version 1 file by hand, whose notes table has
 * no notebook column, so opening it through a data source must upgrade it; the other starts from a
 * fresh database and walks inserts, updates, queries and deletes, comparing each method's returned
 * row count with the rows stored.
 */
package com.bridafen.notesmd.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bridafen.notesmd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void versionOneUpgradesKeepingNotes() {
        // The file is written before any data source opens it, so DbHelper finds version 1 and
        // upgrades instead of creating.
        File file = context.getDatabasePath(DbHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL,"
                + " content TEXT, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
        db.execSQL("INSERT INTO notes(title, content, created, updated)"
                + " VALUES('Apple', 'old', 1000, 1000)");
        db.setVersion(1);
        db.close();

        NotesDataSource notes = new NotesDataSource(context);
        List<NoteData> kept = notes.queryAll();
        assertEquals(1, kept.size());
        assertEquals("old", kept.get(0).getContent());
        // The kept note gets notebook id 0, meaning none.
        assertEquals(0, kept.get(0).getNotebookId());

        long book = new NotebookDataSource(context).insert("Work");
        // updateNotebook returns the rows changed, 1 here, so the upgraded table must have the
        // notebook column.
        assertEquals(1, notes.updateNotebook(kept.get(0).getId(), book));
        assertEquals("Apple", notes.queryByNotebookId(book,
                NotesDataSource.SORT_OPTION.DATE).get(0).getTitle());
    }

    @Test
    public void freshDatabaseHasTheWelcomeNoteAndDataSourcesChangeRows() {
        NotesDataSource notes = new NotesDataSource(context);
        NotebookDataSource notebooks = new NotebookDataSource(context);
        List<NoteData> all = notes.queryAll();
        // A fresh database holds exactly the welcome note.
        assertEquals(1, all.size());
        assertEquals("Welcome to Notes.md!", all.get(0).getTitle());
        long id = all.get(0).getId();

        assertEquals(1, notes.update(id, "Changed", "text"));
        assertEquals("Changed", notes.queryById(id).getTitle());
        assertEquals("text", notes.queryById(id).getContent());

        long work = notebooks.insert("Work");
        // Both databases are open now and stay open; no query's cursor may.
        int open = ShadowCloseGuard.getErrors().size();
        long home = notebooks.insert("Home");
        assertEquals(1, notebooks.update(work, "color3"));
        List<NotebookData> books = notebooks.queryAll();
        // Home is returned first although Work was inserted first.
        assertEquals("Home", books.get(0).getTitle());
        // update stores the colour name "color3", which reads back as R.color.colorpicker3.
        assertEquals(R.color.colorpicker3, books.get(1).getColorResId());

        notes.updateNotebook(id, work);
        assertEquals(1, notes.queryByNotebookId(work, NotesDataSource.SORT_OPTION.TITLE).size());
        // removeNotebook puts the note back in notebook 0 and returns 1 changed row.
        assertEquals(1, notes.removeNotebook(id));
        assertEquals(1, notes.queryByNotebookId(0, NotesDataSource.SORT_OPTION.TITLE).size());

        assertEquals(1, notebooks.delete(home));
        assertNull(notebooks.query(home));
        assertEquals(1, notes.delete(id));
        assertNull(notes.queryById(id));
        assertTrue(notes.queryAll().isEmpty());
        // No close-guard errors beyond the baseline means every cursor opened since then was
        // closed.
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
