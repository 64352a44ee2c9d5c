/*
 * Drives MainActivity under Robolectric: the first screen, the navigation drawer, list sorting,
 * opening, sharing and deleting notes, the empty view, and adding a note through the editor.
 * Helpers start the activity and advance the main looper, build list rows from the adapter to read
 * their text, and report the class of the activity last started. Several tests link Dropbox
 * through TestDropbox, so list and editor actions are also checked against the .md files and not
 * only the database.
 */
package com.bridafen.notesmd;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridafen.notesmd.fragments.NotebookListFragment;
import com.bridafen.notesmd.fragments.NotesFragment;
import com.bridafen.notesmd.fragments.SettingsFragment;
import com.bridafen.notesmd.models.DbHelper;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotesDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle() {
        // Moves the looper clock forward by one second, so delayed posts run as well as those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the drawer's slide to its end: Robolectric draws no frames that would. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms add up to one second of clock time. Each computeScroll moves the slide
        // on by the time just passed.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static String rowText(ListView list, int position, int viewId) {
        // Builds a new row view for the position, with no recycled view, and reads one of its text
        // views.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId))
                .getText().toString();
    }

    private static String startedClass(MainActivity activity) {
        // Takes the next queued launch off the activity, so each call sees a different launch.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsAllNotesWithTheWelcomeNote() {
        MainActivity activity = start();
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .isDrawerOpen(Gravity.START));
        assertEquals("All notes", activity.getTitle().toString());
        // One row: the welcome note that exists before any note is added.
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Welcome to Notes.md!", rowText(list(activity), 0, R.id.note_title));
        assertTrue(rowText(list(activity), 0, R.id.note_time).startsWith("Created "));
    }

    @Test
    public void drawerItemsSwitchScreenAndTitleAndBackClosesTheDrawerFirst() {
        MainActivity activity = start();
        ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(5, drawerList.getAdapter().getCount());

        // All notes comes last, so the loop ends back on the start screen after visiting every
        // other entry.
        int[] items = {1, 2, 3, 4, 0};
        String[] titles = {"Notebooks", "Settings", "Purchase unlock", "Styles", "All notes"};
        Class<?>[] screens = {NotebookListFragment.class, SettingsFragment.class,
                PurchaseUnlockActivity.class, StylesActivity.class, NotesFragment.class};
        for (int i = 0; i < items.length; i++) {
            // Opened without animation so the click starts from a fully open drawer. Closing still
            // animates, and settle finishes it.
            drawer.openDrawer(Gravity.START, false);
            shadowOf(drawerList).performItemClick(items[i]);
            settle(drawer);
            assertEquals(titles[i], activity.getTitle().toString());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            // Loop steps 2 and 3 are drawer items 3 and 4, Purchase unlock and Styles. They start
            // activities instead of swapping the content fragment, so the check uses the started
            // intent.
            Object screen = i == 2 || i == 3 ? startedClass(activity)
                    : activity.getFragmentManager().findFragmentById(R.id.content_frame)
                    .getClass().getName();
            assertEquals(screens[i].getName(), screen);
        }

        // The first Back only closes an open drawer and leaves the activity running.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // With the drawer shut, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notesSortOpenShareAndDelete() {
        NotesDataSource notes = new NotesDataSource(RuntimeEnvironment.getApplication());
        // Zebra is inserted before Apple and then updated. By creation it is older, but its update
        // is the newest.
        long zebra = notes.insert("Zebra", "z", 0);
        notes.insert("Apple", "a", 0);
        notes.update(zebra, "Zebra", "zz");
        // Timestamps are in seconds: make Zebra's update the latest.
        new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "UPDATE notes SET updated = updated + 60 WHERE _id = ?", new Object[] {zebra});
        // Writes Zebra.md with the row's own text, so the delete further down has a file to
        // remove.
        TestDropbox.link();
        new DropboxHelper(RuntimeEnvironment.getApplication()).writeFile("Zebra", "zz", 0);
        MainActivity activity = start();
        ListView list = list(activity);

        // Sorted by title, the rows are Apple, Welcome and Zebra, so Zebra sits at index 2.
        shadowOf(activity).clickMenuItem(R.id.action_sort_title);
        assertEquals("Apple", rowText(list, 0, R.id.note_title));
        assertEquals("Zebra", rowText(list, 2, R.id.note_title));
        // Sorted by date, the pushed-forward update time puts Zebra first.
        shadowOf(activity).clickMenuItem(R.id.action_sort_date);
        assertEquals("Zebra", rowText(list, 0, R.id.note_title));

        // A tap opens the preview with the note packed in a bundle, which NoteData's bundle
        // constructor rebuilds here.
        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotePreviewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("zz", new NoteData(view.getBundleExtra(NoteData.EXTRA_BUNDLE_KEY)).getContent());

        View row = list.getAdapter().getView(0, null, list);
        // Calls the long-click listener directly with Zebra's row id. Menu item 2 shares the
        // content through a chooser that wraps an ACTION_SEND intent.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, zebra);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("zz", share.getStringExtra(Intent.EXTRA_TEXT));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, zebra);
        // Menu item 3 is delete. It asks first, and the positive button confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Two rows remain. The row is gone from the database, and Zebra.md is gone from Dropbox.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(null, notes.queryById(zebra));
        assertFalse(TestDropbox.file("/Zebra.md").exists());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        MainActivity activity = start();
        NotesDataSource notes = new NotesDataSource(activity);
        // Deletes the only row through the data source, not through the screen.
        notes.delete(notes.queryAll().get(0).getId());
        // A sort click makes the list show the deletion. The empty view appears and the list is
        // hidden.
        shadowOf(activity).clickMenuItem(R.id.action_sort_title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
    }

    @Test
    public void actionButtonOpensTheEditorAndSaveAddsTheNote() throws IOException {
        TestDropbox.link();
        // Writes a root file for an empty title before the editor opens; the check after saving
        // expects a file named (no title).md.
        new DropboxHelper(RuntimeEnvironment.getApplication()).writeFile("", "untitled", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.action_button).performClick();
        idle();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());

        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_content)).setText("# Groceries");
        // A save with only content typed finishes the editor and opens the preview on the saved
        // note.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(NotePreviewActivity.class.getName(), preview.getComponent().getClassName());
        NoteData saved = new NoteData(preview.getBundleExtra(NoteData.EXTRA_BUNDLE_KEY));
        // The title field was left as the editor filled it, and the saved title starts with Note_.
        // The file under that name holds the typed content.
        assertTrue(saved.getTitle().startsWith("Note_"));
        assertEquals("# Groceries",
                Files.readString(TestDropbox.file("/" + saved.getTitle() + ".md").toPath()));
        assertTrue(TestDropbox.file("/(no title).md").isFile());

        // Pausing and resuming the main screen brings the new note into the list, next to the
        // welcome note.
        controller.pause().resume();
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("# Groceries", new NotesDataSource(activity).queryById(saved.getId()).getContent());
    }
}
