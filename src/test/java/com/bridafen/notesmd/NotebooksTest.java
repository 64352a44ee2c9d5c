/*
 * Drives the notebook screens of MainActivity and NotePreviewActivity under Robolectric against
 * real NotebookDataSource and NotesDataSource rows, then checks both the views and the stored
 * data. Each test seeds rows through the two data sources, opens a screen, acts on views or
 * dialogs, and calls idle() after each action so work queued on the main looper, such as fragment
 * transactions, runs before anything is asserted. The helpers find the fragment in content_frame
 * and its list, and build row views through the adapter, so assertions read freshly bound rows.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridafen.notesmd.fragments.NotebookDialogFragment;
import com.bridafen.notesmd.fragments.NotebookListFragment;
import com.bridafen.notesmd.fragments.NotesFragment;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog;
import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch;
import it.gmariotti.android.example.colorpicker.calendarstock.SettingsPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotebooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both data sources are built per test instance on the test application, so rows inserted here
     * are the ones the screens opened later read.
     */
    private final NotebookDataSource notebooks = new NotebookDataSource(app);
    private final NotesDataSource notes = new NotesDataSource(app);

    /**
     * Runs every task queued on the main looper; tasks posted by clicks and fragment commits stay
     * queued until this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity and taps drawer position 1, which leads to the notebook list here.
     * Idling first lets the first fragment commit finish before the click, and idling again lets
     * the click's transaction finish before returning.
     */
    private MainActivity openNotebooks() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        idle();
        return activity;
    }

    private static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks up R.id.list in whichever fragment currently fills content_frame, so the same helper
     * serves the notebook list and a notebook's note list.
     */
    private static ListView list(Activity activity) {
        return (ListView) content(activity).getView().findViewById(R.id.list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a new row view with no recycled view instead of reading the ListView's
     * children, so the check doesn't depend on which children the list has attached.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Depth-first walk that gathers every ColorPickerSwatch under a view; a swatch that is itself
     * a ViewGroup is both added and searched.
     */
    private static void collectSwatches(View view, List<ColorPickerSwatch> swatches) {
        if (view instanceof ColorPickerSwatch) swatches.add((ColorPickerSwatch) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSwatches(((ViewGroup) view).getChildAt(i), swatches);
            }
        }
    }

    /**
     * Clicks the given button of the most recently shown AlertDialog, then idles so the click's
     * effects land before the caller asserts.
     */
    private static void clickOnLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Job 9: counts; a tap shows the notebook's notes, Back returns; an empty one toasts. */
    @Test
    public void notebookListShowsCountsAndOpensNotebooks() {
        // Three notebooks with 2, 0 and 1 notes; Trip stays empty for the toast case at the end.
        long home = notebooks.insert("Home");
        notebooks.insert("Trip");
        long work = notebooks.insert("Work");
        notes.insert("A", "a", home);
        notes.insert("B", "b", home);
        notes.insert("C", "c", work);
        MainActivity activity = openNotebooks();
        ListView list = list(activity);
        assertEquals(3, list.getAdapter().getCount());
        // Rows must come out as Home, Trip, Work, each as title, a space, then the count text;
        // insertion and alphabetical order agree here.
        String[] expected = {"Home 2 notes", "Trip 0 notes", "Work 1 notes"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], text(row(list, i), R.id.title) + " " + text(row(list, i), R.id.note_count));
        }

        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(content(activity) instanceof NotesFragment);
        ListView noteList = list(activity);
        assertEquals(2, noteList.getAdapter().getCount());
        // Either order of the two titles passes, since the order of notes inside a notebook isn't
        // pinned here.
        String titles = text(row(noteList, 0), R.id.note_title) + text(row(noteList, 1), R.id.note_title);
        assertTrue(titles.equals("AB") || titles.equals("BA"));

        // Back must leave the notes fragment and bring the notebook list back into content_frame.
        activity.onBackPressed();
        idle();
        assertTrue(content(activity) instanceof NotebookListFragment);

        // Position 1 is Trip, which has no notes: the tap only shows a toast and the list stays.
        shadowOf(list(activity)).performItemClick(1);
        idle();
        assertEquals(app.getString(R.string.fragment_notebook_no_notes), ShadowToast.getTextOfLatestToast());
        assertTrue(content(activity) instanceof NotebookListFragment);
    }

    /** Job 9: the swatch opens the picker; the picked colour is stored. */
    @Test
    public void colorPickerStoresPickedColor() {
        long id = notebooks.insert("Home");
        MainActivity activity = openNotebooks();
        View swatch = row(list(activity), 0).findViewById(R.id.color_picker);
        swatch.performClick();
        idle();
        // The picker is found by the tag "cal" it is shown under.
        ColorPickerDialog picker = (ColorPickerDialog) activity.getFragmentManager().findFragmentByTag("cal");
        List<ColorPickerSwatch> swatches = new ArrayList<>();
        collectSwatches(picker.getDialog().getWindow().getDecorView(), swatches);
        // Twelve swatches are expected; index 11 is the last, and the colour and drawable
        // resources checked below both end in 11.
        assertEquals(12, swatches.size());

        swatches.get(11).performClick();
        idle();
        assertEquals(R.color.colorpicker11, notebooks.query(id).getColorResId());
        // The swatch view is the one clicked before picking, so the pick must set the new drawable
        // on that view itself.
        assertEquals(R.drawable.ic_color_picker_11,
                shadowOf(swatch.getBackground()).getCreatedFromResId());
        // Picking dismisses the picker, so its fragment is gone.
        assertNull(activity.getFragmentManager().findFragmentByTag("cal"));
    }

    /** Job 9: discard: No keeps all; Yes deletes row and folder, moves notes out. */
    @Test
    public void discardMovesNotesOutAndDeletesNotebook() throws Exception {
        // Links the Dropbox account first so discarding also acts on the synced folder.
        TestDropbox.link();
        notebooks.insert("Home");
        long work = notebooks.insert("Work");
        long note = notes.insert("Plan", "x", work);
        // The folder root; notebook Work is mirrored as subfolder Work holding Plan.md.
        File dropbox = TestDropbox.file("");
        File file = new File(dropbox, "Work/Plan.md");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        MainActivity activity = openNotebooks();

        // Row 1 is Work. The first discard is answered No, and both rows, the note's notebook id
        // and the file must stay as they were.
        row(list(activity), 1).findViewById(R.id.discard).performClick();
        clickOnLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, notebooks.queryAll().size());
        assertEquals(work, notes.queryById(note).getNotebookId());
        assertTrue(file.exists());

        // The second discard is answered Yes: one row remains, the note gets notebook id 0,
        // Plan.md moves to the root and the Work folder is gone.
        row(list(activity), 1).findViewById(R.id.discard).performClick();
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Home", text(row(list(activity), 0), R.id.title));
        assertEquals(0, notes.queryById(note).getNotebookId());
        assertTrue(new File(dropbox, "Plan.md").exists());
        assertFalse(new File(dropbox, "Work").exists());
    }

    private NotePreviewActivity openPreview(long noteId) {
        // Runs AsyncTasks inline on the calling thread, so any task the preview starts finishes
        // inside setup().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The note reaches the activity as the bundle from createBundle() under EXTRA_BUNDLE_KEY,
        // read from the stored row.
        Intent intent = new Intent(app, NotePreviewActivity.class)
                .putExtra(NoteData.EXTRA_BUNDLE_KEY, notes.queryById(noteId).createBundle());
        return Robolectric.buildActivity(NotePreviewActivity.class, intent).setup().get();
    }

    private static AlertDialog openChooser(Activity activity) {
        // Taps the options menu item action_notebook, then takes the dialog from the fragment
        // tagged NotebookDialogFragment.
        shadowOf(activity).clickMenuItem(R.id.action_notebook);
        idle();
        return (AlertDialog) ((NotebookDialogFragment) activity.getFragmentManager()
                .findFragmentByTag("NotebookDialogFragment")).getDialog();
    }

    private static String current(AlertDialog chooser) {
        return ((TextView) chooser.findViewById(R.id.current_notebook_value)).getText().toString();
    }

    /**
     * Opens the new-notebook dialog from the chooser, types the name into the latest dialog, which
     * is the new one rather than the chooser, and confirms it.
     */
    private static void newNotebook(AlertDialog chooser, String name) {
        chooser.findViewById(R.id.button_new_notebook).performClick();
        idle();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.new_notebook_text)).setText(name);
        clickOnLatestDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** Job 10: the chooser shows the current notebook; pick and Remove. */
    @Test
    public void chooserPicksAndRemovesNotebook() {
        // The note starts in Home, so the chooser's current label should read Home.
        long home = notebooks.insert("Home");
        long work = notebooks.insert("Work");
        long note = notes.insert("Plan", "x", home);
        NotePreviewActivity activity = openPreview(note);

        AlertDialog chooser = openChooser(activity);
        ListView list = (ListView) chooser.findViewById(R.id.notebook_list);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's items are titles, Work at position 1.
        assertEquals("Work", list.getAdapter().getItem(1));
        assertEquals("Home", current(chooser));
        // Tapping an entry moves the note to that notebook and closes the chooser.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(work, notes.queryById(note).getNotebookId());
        assertFalse(chooser.isShowing());

        AlertDialog again = openChooser(activity);
        assertEquals("Work", current(again));
        // The positive button removes the note from its notebook, setting its notebook id back to
        // 0.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, notes.queryById(note).getNotebookId());
    }

    /** Job 10: a named new notebook takes the note; an empty name creates none. */
    @Test
    public void newNotebookDialogCreatesNotebookOnlyWithName() {
        // Notebook id 0 means the note is in no notebook.
        long note = notes.insert("Plan", "x", 0);
        AlertDialog chooser = openChooser(openPreview(note));

        // An empty name must create no notebook, so the count stays 0.
        newNotebook(chooser, "");
        assertEquals(0, notebooks.queryAll().size());

        newNotebook(chooser, "Trip");
        List<NotebookData> all = notebooks.queryAll();
        assertEquals(1, all.size());
        assertEquals("Trip", all.get(0).getTitle());
        // The new notebook's id goes to the note, and the chooser still open behind shows its
        // title.
        assertEquals(all.get(0).getId(), notes.queryById(note).getNotebookId());
        assertEquals("Trip", current(chooser));
    }

    /** Job 17: SettingsPickerFragment shows the calendar colour preference. */
    @Test
    public void settingsPickerShowsCalendarColorPreference() {
        // A plain Activity hosts the fragment; commitNow adds it synchronously, so its preference
        // screen exists without idling.
        Activity activity = Robolectric.setupActivity(Activity.class);
        SettingsPickerFragment fragment = new SettingsPickerFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals(1, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals("pref_calendar_color", fragment.getPreferenceScreen().getPreference(0).getKey());
    }
}
