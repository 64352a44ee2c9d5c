/*
 * Tests the note editor, the preview and the Markdown help screen, each started with an intent
 * carrying the first stored note as a bundle. setUp makes AsyncTask work run inline and picks that
 * note. Helpers build the screens, read the last HTML a WebView loaded, store the style preference
 * and link Dropbox with the note's root file. Tests assert on fields, colours, dialogs, the stored
 * row, the .md files and the results the screens return.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {

    private Context app;
    private NoteData note;

    @Before
    public void setUp() {
        // AsyncTask background work runs right away on the calling thread instead of on an
        // executor, so it has finished when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh database, so this is the one note the app stores on first open.
        note = new NotesDataSource(app).queryAll().get(0);
    }

    private Intent intent(Class<? extends Activity> screen) {
        // The note goes in under EXTRA_BUNDLE_KEY in the form createBundle produces, the form the
        // screens read back.
        return new Intent(app, screen).putExtra(NoteData.EXTRA_BUNDLE_KEY, note.createBundle());
    }

    private NoteEditActivity editor() {
        return Robolectric.buildActivity(NoteEditActivity.class, intent(NoteEditActivity.class)).setup().get();
    }

    private NotePreviewActivity preview() {
        NotePreviewActivity preview = Robolectric.buildActivity(NotePreviewActivity.class,
                intent(NotePreviewActivity.class)).setup().get();
        // Runs the work the preview posted during setup, so its sync and render are done before
        // the page is read.
        idle();
        return preview;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView.LoadDataWithBaseURL page(Activity activity, int webViewId) {
        // Only the most recent loadDataWithBaseURL call is returned, so after a re-render this is
        // the new page.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL();
    }

    private void storeStyle(int style) {
        // The style is an int in the app's own preference file. It is stored before a screen is
        // built so the screen starts in that style.
        app.getSharedPreferences(NMDPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putInt(NMDPreferences.STYLE, style).commit();
    }

    /** Links Dropbox on its link screen and writes the note's root file with content. */
    private void linkDropboxWithNoteFile(String content) {
        TestDropbox.link();
        new DropboxHelper(app).writeFile(note.getTitle(), content, 0);
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private String noteFile() {
        return "/" + note.getTitle() + ".md";
    }

    /** The editor shows the stored style's title colour and content background. */
    @Test
    public void editorShowsStoredStyle() {
        // The asserts below tie style 2 to the monodark colours.
        storeStyle(2);
        NoteEditActivity editor = editor();
        EditText title = field(editor, R.id.edit_title);
        EditText content = field(editor, R.id.edit_content);
        assertEquals(note.getTitle(), title.getText().toString());
        assertEquals(app.getColor(R.color.style_monodark_title_text), title.getCurrentTextColor());
        assertEquals(app.getColor(R.color.style_monodark_bg), ((ColorDrawable) content.getBackground()).getColor());
    }

    /** The helper bar opens from its toggle and inserts symbols at the cursor or over a selection. */
    @Test
    public void helperBarInsertsMarkdownAtCursor() {
        NoteEditActivity editor = editor();
        EditText content = field(editor, R.id.edit_content);
        content.requestFocus();
        // checkedPerformClick clicks only a view that is shown and enabled, so the toggle itself
        // must be visible.
        shadowOf(editor.findViewById(R.id.md_toggle_on)).checkedPerformClick();
        assertTrue(editor.findViewById(R.id.md_helper_bar).isShown());
        content.setText("hello");
        // With the cursor at 2 in hello, the brackets go between he and llo. The cursor then lands
        // at 3, inside the pair.
        content.setSelection(2);
        shadowOf(editor.findViewById(R.id.md_button_brackets)).checkedPerformClick();
        assertEquals("he[]llo", content.getText().toString());
        assertEquals(3, content.getSelectionStart());
        // Selection 1 to 3 covers e and [. The asterisk replaces both, which gives h*]llo.
        content.setSelection(1, 3);
        shadowOf(editor.findViewById(R.id.md_button_asterisk)).checkedPerformClick();
        assertEquals("h*]llo", content.getText().toString());
    }

    /** Save updates the row, moves and rewrites the Dropbox file and hands the note back. */
    @Test
    public void saveUpdatesNoteAndDropboxFile() throws IOException {
        // The file starts with the note's own text, so any change to it comes from the save.
        linkDropboxWithNoteFile(note.getContent());
        NoteEditActivity editor = editor();
        field(editor, R.id.edit_title).setText("Plans");
        field(editor, R.id.edit_content).setText("# Trip");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        NoteData saved = new NotesDataSource(app).queryById(note.getId());
        assertEquals("Plans", saved.getTitle());
        assertEquals("# Trip", saved.getContent());
        // A title change moves the file: the old name is gone, and Plans.md holds the new content.
        assertFalse(TestDropbox.file(noteFile()).exists());
        assertEquals("# Trip", Files.readString(TestDropbox.file("/Plans.md").toPath()));
        assertTrue(editor.isFinishing());
        // RESULT_OK comes with the saved note as a bundle, its new title under EXTRA_TITLE.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Plans", shadowOf(editor).getResultIntent()
                .getBundleExtra(NoteData.EXTRA_BUNDLE_KEY).getString(NoteData.EXTRA_TITLE));
    }

    /** Back leaves at once without changes, and asks first with them. */
    @Test
    public void backAsksBeforeDroppingChanges() {
        NoteEditActivity unchanged = editor();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        NoteEditActivity editor = editor();
        // Appending one space counts as a change, so Back now shows the dialog instead of
        // finishing.
        field(editor, R.id.edit_content).append(" ");
        editor.onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsaved changes", shadowOf(alert).getTitle().toString());
        assertFalse(editor.isFinishing());
        // The positive button drops the changes. idle runs posted work before finishing is
        // checked.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    /** Saving with title and content emptied asks to delete; OK deletes the note and its file. */
    @Test
    public void savingEmptiedNoteDeletesItAfterAsking() {
        linkDropboxWithNoteFile(note.getContent());
        NoteEditActivity editor = editor();
        field(editor, R.id.edit_title).setText("");
        field(editor, R.id.edit_content).setText("");
        // Save with both fields empty turns into a discard prompt. Nothing is deleted before it is
        // confirmed, so the file is still there.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard", shadowOf(alert).getTitle().toString());
        assertFalse(editor.isFinishing());
        assertTrue(TestDropbox.file(noteFile()).isFile());
        // Confirming removes the row and its root file and closes the editor.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(new NotesDataSource(app).queryById(note.getId()));
        assertFalse(TestDropbox.file(noteFile()).exists());
        assertTrue(editor.isFinishing());
    }

    /** The editor's help item slides in the rendered Markdown reference; Up closes it. */
    @Test
    public void helpShowsRenderedReference() {
        NoteEditActivity editor = editor();
        shadowOf(editor).clickMenuItem(R.id.action_help);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(NoteHelpActivity.class.getName(), started.intent.getComponent().getClassName());
        // The slide-in animation travels in the launch options bundle under the framework's
        // enter-animation key.
        assertEquals(R.anim.slide_in_bottom, started.options.getInt("android:activity.animEnterRes"));

        NoteHelpActivity help = Robolectric.buildActivity(NoteHelpActivity.class, started.intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = page(help, R.id.help_webview);
        // The asset folder is the base URL, so the relative style.css link loads from the app's
        // assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("href=\"style.css\""));
        assertTrue(page.data.contains("<h1>Markdown help</h1>"));
        assertTrue(page.data.contains("<code>#</code>"));
        // android.R.id.home is the Up button in the action bar.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    /** The preview renders the note with the stored style's stylesheet under its title. */
    @Test
    public void previewRendersNoteInStoredStyle() {
        // The asserts tie style 3 to cerulean.css, which is passed to MarkdownUtil to build the
        // expected page.
        storeStyle(3);
        NotePreviewActivity preview = preview();
        ShadowWebView.LoadDataWithBaseURL page = page(preview, R.id.preview_webview);
        assertEquals("file:///android_asset/", page.baseUrl);
        // The whole page must equal MarkdownUtil's output, so the preview adds nothing to it.
        assertEquals(MarkdownUtil.renderHtml(note.getContent(), "cerulean.css"), page.data);
        assertEquals(note.getTitle(), ((TextView) preview.findViewById(R.id.preview_title)).getText().toString());
    }

    /** Edit opens the editor on the note for a result; the saved note re-renders the preview. */
    @Test
    public void editFromPreviewRerendersSavedNote() {
        NotePreviewActivity preview = preview();
        shadowOf(preview).clickMenuItem(R.id.action_edit);
        Intent started = shadowOf(preview).getNextStartedActivityForResult().intent;
        // The editor is opened on the same stored note, identified by its id in the bundle.
        assertEquals(note.getId(), started.getBundleExtra(NoteData.EXTRA_BUNDLE_KEY).getLong(NoteData.EXTRA_ID));

        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, started).setup().get();
        field(editor, R.id.edit_content).setText("# Edited");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The editor's own result code and intent go back to the preview, as after a real return.
        shadowOf(preview).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // # Edited renders as an h1, so the preview re-rendered from the note it got back.
        assertTrue(page(preview, R.id.preview_webview).data.contains("<h1>Edited</h1>"));
    }

    /** A new notebook made in the chooser takes the note and shows as current; picking another moves it on. */
    @Test
    public void notebookChooserMovesNoteAndItsFile() {
        linkDropboxWithNoteFile(note.getContent());
        long work = new NotebookDataSource(app).insert("Work");
        NotePreviewActivity preview = preview();
        shadowOf(preview).clickMenuItem(R.id.action_notebook);
        // The dialog is shown through a fragment transaction; running it here makes this dialog
        // the latest one.
        preview.getFragmentManager().executePendingTransactions();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.findViewById(R.id.notebook_list);
        assertEquals(1, list.getAdapter().getCount());

        chooser.findViewById(R.id.button_new_notebook).performClick();
        preview.getFragmentManager().executePendingTransactions();
        AlertDialog newNotebook = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newNotebook.findViewById(R.id.new_notebook_text)).setText("Trips");
        // Confirming the new notebook moves the note into it at once, with its file under /Trips.
        // The still-open chooser shows Trips as current.
        newNotebook.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        long trips = new NotesDataSource(app).queryById(note.getId()).getNotebookId();
        assertEquals("Trips", new NotebookDataSource(app).query(trips).getTitle());
        assertTrue(TestDropbox.file("/Trips" + noteFile()).isFile());
        assertFalse(TestDropbox.file(noteFile()).exists());
        assertEquals("Trips", ((TextView) chooser.findViewById(R.id.current_notebook_value)).getText().toString());

        // The asserts show list position 1 is Work. Picking it moves the note and its file there
        // and closes the chooser.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(work, new NotesDataSource(app).queryById(note.getId()).getNotebookId());
        assertTrue(TestDropbox.file("/Work" + noteFile()).isFile());
        assertFalse(TestDropbox.file("/Trips" + noteFile()).exists());
        assertFalse(chooser.isShowing());
    }

    /** Opening syncs: a differing Dropbox file is read into the note, a newer one is downloaded. */
    @Test
    public void openingPreviewSyncsWithDropbox() throws IOException {
        linkDropboxWithNoteFile("# Other");
        assertTrue(page(preview(), R.id.preview_webview).data.contains("<h1>Other</h1>"));
        assertEquals("# Other", new NotesDataSource(app).queryById(note.getId()).getContent());

        // Writing the file directly, not through the helper, gives it a newer version. The second
        // preview downloads it, and the idle inside preview lets that finish before the page is
        // read.
        Files.writeString(TestDropbox.file(noteFile()).toPath(), "# Newer");
        assertTrue(page(preview(), R.id.preview_webview).data.contains("<h1>Newer</h1>"));
        assertEquals("# Newer", new NotesDataSource(app).queryById(note.getId()).getContent());
    }
}
