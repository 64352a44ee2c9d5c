/*
 * Checks Dropbox sync through the Settings switch, the link screen and DropboxHelper by comparing
 * note rows in the database with the .md files under the folder that TestDropbox.file returns. The
 * read and write helpers touch those files directly, which acts as an edit made on the Dropbox
 * side. tapSwitchAndAnswer drives the whole link flow: drawer to Settings, a tap on the switch,
 * the started auth activity, and its answer returned to MainActivity as a result. After each
 * action the tests idle the main looper so posted work finishes before they assert on toasts,
 * stored preferences, rows and files.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.bridafen.notesmd.fragments.SettingsFragment;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Root of the Dropbox files. Paths given to read and write are relative to it, so
     * "Work/Plan.md" is note Plan inside notebook Work.
     */
    private final File dropbox = TestDropbox.file("");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(dropbox, path).toPath());
    }

    private void write(String path, String text) throws Exception {
        File file = new File(dropbox, path);
        // Creates missing notebook folders so a nested path can be written even when it is the
        // first file there.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private boolean linked() {
        return DbxAccountManager.getInstance(context, "", "").hasLinkedAccount();
    }

    /** Opens Settings from the drawer, taps the Dropbox switch and answers the link screen. */
    private SettingsFragment tapSwitchAndAnswer(MainActivity main, String answer) {
        // Drawer position 2 is the Settings entry, as MainActivityTest's drawer test asserts, and
        // it puts SettingsFragment in the content frame.
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
        idle();
        SettingsFragment settings =
                (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
        // Position 0 of the preference list is the Dropbox switch. Tapping it makes MainActivity
        // start the link screen for a result.
        shadowOf((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(0);
        idle();
        // Takes the launch that the tap queued; the assertion after it pins that launch to
        // DbxAuthActivity.
        Intent link = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DbxAuthActivity.class.getName(), link.getComponent().getClassName());
        DbxAuthActivity auth = Robolectric.buildActivity(DbxAuthActivity.class, link).setup().get();
        // The auth screen is built from the very intent that was started, and its answer's result
        // code goes back through receiveResult as on a real return. The data intent is null, so
        // the app has only the code to judge the outcome by.
        shadowOf(main).receiveResult(link, TestDropbox.answer(auth, answer), null);
        idle();
        return settings;
    }

    /** Allow uploads every note, or syncs one already in Dropbox; turning the switch off unlinks. */
    @Test
    public void settingsSwitchLinksDropboxAndSyncsEveryNote() throws Exception {
        NotesDataSource notes = new NotesDataSource(context);
        notes.insert("Plan", "local plan", 0);
        // Shared exists locally and as Shared.md with different text before linking, so the sync
        // on link has a differing file to read back into the note.
        long shared = notes.insert("Shared", "old text", 0);
        write("Shared.md", "dropbox text");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();

        SettingsFragment settings = tapSwitchAndAnswer(main, "Allow");

        assertEquals(context.getString(R.string.dropbox_link_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(linked());
        // The Dropbox copy wins: the note now holds the file's text, not the text it was inserted
        // with.
        assertEquals("dropbox text", notes.queryById(shared).getContent());
        List<NoteData> all = notes.queryAll();
        // Three rows: Plan, Shared and the welcome note the database already holds when first
        // opened.
        assertEquals(3, all.size());
        // Every note, the welcome note included, must now have a root file named after its title
        // plus .md and holding its content.
        for (NoteData note : all) {
            assertEquals(note.getContent(), read(note.getTitle() + ".md"));
        }

        // A second tap on the same switch turns it off. Both the account link and the stored value
        // must then be cleared.
        shadowOf((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(0);
        assertFalse(linked());
        // The default of true makes the check strict: it passes only if the key exists and holds
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_dropbox", true));
    }

    /** Cancel shows the failure toast and turns the switch and its stored value back off. */
    @Test
    public void cancelledLinkTurnsTheSwitchBackOff() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        idle();

        SettingsFragment settings = tapSwitchAndAnswer(main, "Cancel");

        assertEquals(context.getString(R.string.dropbox_link_fail),
                ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_dropbox")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_dropbox", true));
        assertFalse(linked());
        // The Dropbox folder was never created, so a cancelled link uploads nothing.
        assertFalse(dropbox.exists());
    }

    /** A link result that returns after Android recreated the screen still reaches Settings. */
    @Test
    public void linkResultAfterRecreationReachesSettings() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Opens Settings first so that the screen waiting for the link answer is in place before
        // recreation.
        shadowOf((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(2);
        idle();
        // Stores the switch as on, the state it holds while the link screen is open.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_dropbox", true).commit();

        // recreate destroys the activity and its fragments and builds new ones. Any reference
        // taken before this point belongs to the old instance.
        controller.recreate();
        // Sends a cancelled result straight to the new instance. The failure toast and the reset
        // preference show that it reached the rebuilt Settings.
        controller.get().onActivityResult(0, Activity.RESULT_CANCELED, null);

        assertEquals(context.getString(R.string.dropbox_link_fail),
                ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_dropbox", true));
    }

    /** Save, rename, delete and notebook discard, as the screens call the helper. */
    @Test
    public void fileOperationsFollowTheNoteAndItsNotebook() throws Exception {
        // Links an account first. Without one the helper writes nothing, as noAccountWritesNothing
        // shows.
        TestDropbox.link();
        DropboxHelper helper = new DropboxHelper(context);
        // The title keeps a trailing space, yet the asserts below expect the folder to be named
        // plain Work.
        long work = new NotebookDataSource(context).insert("Work ");

        helper.writeFile("Draft", "first text", 0);
        assertEquals("first text", read("Draft.md"));
        // Renaming within the root, notebook 0, moves Draft.md to Plan.md. The write that follows
        // goes to the new name, and the old name is gone.
        helper.moveFile("Draft", 0, "Plan", 0);
        helper.writeFile("Plan", "second", 0);
        assertEquals("second", read("Plan.md"));
        assertFalse(helper.exists("Draft", 0));

        // Same title, new notebook id: the file moves into that notebook's folder and is no longer
        // in the root.
        helper.moveFile("Plan", 0, "Plan", work);
        assertEquals("second", read("Work/Plan.md"));
        assertTrue(helper.fileExists(new NoteData(9, "Plan", "second", 0, 0, work)));
        assertFalse(helper.exists("Plan", 0));
        helper.writeFile("Idea", "idea", work);

        // Plan goes back to the root before the notebook is discarded. deleteFolder therefore
        // removes Work together with Idea.md, while Plan.md survives.
        helper.moveFile("Plan", work, "Plan", 0);
        helper.deleteFolder(work);
        assertEquals("second", read("Plan.md"));
        assertFalse(new File(dropbox, "Work").exists());
        assertFalse(helper.exists("Idea", work));

        helper.deleteFile("Plan", 0);
        assertFalse(new File(dropbox, "Plan.md").exists());
        assertFalse(helper.exists("Plan", 0));
    }

    /** syncFile creates a missing file, keeps an equal one, and lets a differing file win. */
    @Test
    public void syncFileComparesTheNoteWithItsFile() throws Exception {
        TestDropbox.link();
        DropboxHelper helper = new DropboxHelper(context);
        NotesDataSource notes = new NotesDataSource(context);
        long id = notes.insert("Plan", "local", 0);

        // The first sync of a note that has no file creates Plan.md from the note and reports OK.
        assertEquals(DropboxHelper.SyncStatus.OK, helper.syncFile(notes.queryById(id), null));
        assertEquals("local", read("Plan.md"));
        // The second sync finds equal text on both sides and still reports OK.
        assertEquals(DropboxHelper.SyncStatus.OK, helper.syncFile(notes.queryById(id), null));

        // A write through the helper makes the file differ from the row. The next sync reports
        // UPDATED and copies the file text into the note, and the title stays as it was.
        helper.writeFile("Plan", "from the file", 0);
        assertEquals(DropboxHelper.SyncStatus.UPDATED, helper.syncFile(notes.queryById(id), null));
        assertEquals("from the file", notes.queryById(id).getContent());
        assertEquals("Plan", notes.queryById(id).getTitle());
    }

    /** A file changed on the Dropbox side downloads, then the listener and the row get its text. */
    @Test
    public void syncFileDownloadsANewerDropboxVersion() throws Exception {
        TestDropbox.link();
        DropboxHelper helper = new DropboxHelper(context);
        NotesDataSource notes = new NotesDataSource(context);
        long id = notes.insert("Plan", "local", 0);
        // The helper's write records a synced version. The direct write after it changes the file
        // without the helper, and syncFile then answers DOWNLOADING.
        helper.writeFile("Plan", "local", 0);
        write("Plan.md", "changed elsewhere");
        // Records each note passed to the listener, so the test can check how often it is called
        // and with what text.
        List<NoteData> heard = new ArrayList<>();

        // DOWNLOADING means the result comes later. The listener and the row see the new text only
        // once idle has run the posted work.
        assertEquals(DropboxHelper.SyncStatus.DOWNLOADING,
                helper.syncFile(notes.queryById(id), heard::add));
        idle();

        assertEquals(1, heard.size());
        assertEquals("changed elsewhere", heard.get(0).getContent());
        assertEquals("changed elsewhere", notes.queryById(id).getContent());
    }

    /** With no linked account nothing is written and syncFile answers OK. */
    @Test
    public void noAccountWritesNothing() {
        DropboxHelper helper = new DropboxHelper(context);
        NotesDataSource notes = new NotesDataSource(context);
        long id = notes.insert("Plan", "local", 0);

        // No account is linked in this test, so the write is skipped and syncFile has no file to
        // compare with.
        helper.writeFile("Plan", "local", 0);
        assertEquals(DropboxHelper.SyncStatus.OK, helper.syncFile(notes.queryById(id), null));
        assertFalse(helper.exists("Plan", 0));
        assertFalse(dropbox.exists());
    }
}
