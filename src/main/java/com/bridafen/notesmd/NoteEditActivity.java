/*
 * Edits a note's title and Markdown content. A helper bar inserts Markdown characters at the
 * cursor. onCreate builds the views, applies the saved style, loads the note passed in the
 * starting intent and records the starting text. changesMade compares the current text with that
 * record to decide whether Back or Up must confirm discarding edits. The save action calls save(),
 * which inserts a new note, updates an existing one, or offers to delete an existing note that was
 * emptied, and then mirrors the text to a file through DropboxHelper. The SaveResult it returns
 * decides whether the preview opens or the edited note is handed back to the caller.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotesDataSource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteEditActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Sent as the analytics screen name in onResume.
     */
    private static final String TAG = "Edit";

    /**
     * Stays null when the activity starts without a note bundle. save() assigns it after
     * inserting, and treats only a non-null note with an id above zero as existing.
     */
    private NoteData mNoteData;
    /**
     * Starting title and content, or empty strings for a new note. They are the baseline for
     * changesMade, decide whether save() generates a title, and name the old file when renaming or
     * deleting.
     */
    private String mOriginalTitle, mOriginalContent;
    private EditText mEditTitle, mEditContent;

    /**
     * The helper bar and mMdToggleOn are kept in opposite visibility, so exactly one of them shows
     * at a time.
     */
    private View mHelperBar;
    private ImageView mMdToggleOn, mMdToggleOff;
    private ImageView mMdBtnAsterisk, mMdBtnBacktick, mMdBtnBrackets, mMdBtnDash;
    private ImageView mMdBtnGt, mMdBtnHash, mMdBtnParens, mMdBtnUnderscore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set view IDs
        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mEditContent = (EditText) findViewById(R.id.edit_content);

        mHelperBar = findViewById(R.id.md_helper_bar);
        mMdToggleOn = (ImageView) findViewById(R.id.md_toggle_on);
        mMdToggleOff = (ImageView) findViewById(R.id.md_toggle_off);
        mMdBtnAsterisk = (ImageView) findViewById(R.id.md_button_asterisk);
        mMdBtnBacktick = (ImageView) findViewById(R.id.md_button_backtick);
        mMdBtnBrackets = (ImageView) findViewById(R.id.md_button_brackets);
        mMdBtnDash = (ImageView) findViewById(R.id.md_button_dash);
        mMdBtnGt = (ImageView) findViewById(R.id.md_button_gt);
        mMdBtnHash = (ImageView) findViewById(R.id.md_button_hash);
        mMdBtnParens = (ImageView) findViewById(R.id.md_button_parens);
        mMdBtnUnderscore = (ImageView) findViewById(R.id.md_button_underscore);

        final int dpPaddingMedium = getResources().getDimensionPixelSize(R.dimen.padding_medium);
        final int dpPaddingSmall = getResources().getDimensionPixelSize(R.dimen.padding_small);
        // Only the title gets explicit padding: small at the sides and medium at the top and
        // bottom, read in pixels from dimension resources.
        mEditTitle.setPadding(dpPaddingSmall, dpPaddingMedium,
                dpPaddingSmall, dpPaddingMedium);

        // Set click listeners
        mMdToggleOn.setOnClickListener(this);
        mMdToggleOff.setOnClickListener(this);
        mMdBtnAsterisk.setOnClickListener(this);
        mMdBtnBacktick.setOnClickListener(this);
        mMdBtnBrackets.setOnClickListener(this);
        mMdBtnDash.setOnClickListener(this);
        mMdBtnGt.setOnClickListener(this);
        mMdBtnHash.setOnClickListener(this);
        mMdBtnParens.setOnClickListener(this);
        mMdBtnUnderscore.setOnClickListener(this);

        // Change editor settings when editor has focus.
        mEditContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mMdToggleOn.setEnabled(true);
                } else {
                    mMdToggleOn.setEnabled(false);
                }

                // Make sure to show initially
                mMdToggleOn.setVisibility(View.VISIBLE);
                mHelperBar.setVisibility(View.GONE);
            }
        });
        // Disabled until the content field first gains focus, because the listener does not run
        // before that.
        mMdToggleOn.setEnabled(false);

        // Apply settings to the UI.
        View editTitleArea = findViewById(R.id.edit_title_area);
        SharedPreferences sharedPreferences = getSharedPreferences(
                NMDPreferences.NAME, Context.MODE_PRIVATE);
        // Style index 0 is used when no style has been saved. All colors, the background and the
        // optional title font come from that one index.
        int style = sharedPreferences.getInt(NMDPreferences.STYLE, 0);
        String fontPath = NMDPreferences.getStylesheetFontPath(style);
        // A null font path keeps the title's default typeface.
        if (fontPath != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
            mEditTitle.setTypeface(typeface);
        }
        editTitleArea.setBackgroundResource(NMDPreferences.getStylesheetBackground(style));
        mEditTitle.setTextColor(getResources().getColor(
                NMDPreferences.getStylesheetTitleTextColor(style)));
        mEditContent.setBackgroundColor(getResources().getColor(
                NMDPreferences.getStylesheetBackgroundColor(style)));
        mEditContent.setTextColor(getResources().getColor(
                NMDPreferences.getStylesheetTextColor(style)));

        Intent startingIntent = getIntent();
        Bundle b = startingIntent.getBundleExtra(NoteData.EXTRA_BUNDLE_KEY);
        // With no bundle this is a new note: both fields stay empty and mNoteData stays null.
        if (b != null) {
            // Read in the note being edited, set the title and content views.
            mNoteData = new NoteData(b);
            mEditTitle.setText(mNoteData.getTitle());
            mEditContent.setText(mNoteData.getContent());
        }

        // Store the original values so we can detect and alert for changes
        mOriginalTitle = "";
        mOriginalContent = "";
        if (mEditTitle != null && mEditTitle.getText() != null) {
            mOriginalTitle = mEditTitle.getText().toString();
        }
        if (mEditContent != null && mEditContent.getText() != null) {
            mOriginalContent = mEditContent.getText().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get tracker.
        Tracker t = ((NotesMdApplication) getApplication()).getTracker(
                NotesMdApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName(TAG);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_edit, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only asks for confirmation when the text differs from the starting text; otherwise
        // it closes at once.
        if (changesMade()) {
            alertUnsavedChanges();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resolved;
        // Handle item selection
        int id = item.getItemId();

        // The Up arrow follows the same confirm-or-finish rule as Back.
        if (id == android.R.id.home) {
            if (changesMade()) {
                alertUnsavedChanges();
            } else {
                finish();
            }
            resolved = true;
        } else if (id == R.id.action_save) {
            SaveResult saveResult = save();
            // Only a brand-new note opens the preview; an updated note returns to the preview that
            // started this editor.
            if (saveResult == SaveResult.CREATED) {
                // Load the preview page from here, not in the notes list.
                Intent i = new Intent(this, NotePreviewActivity.class);
                i.putExtra(NoteData.EXTRA_BUNDLE_KEY, mNoteData.createBundle());
                startActivity(i);

                finish();

            } else if (saveResult == SaveResult.UPDATED) {
                // Return edited note to the NotePreviewActivity.
                Intent result = new Intent();
                result.putExtra(NoteData.EXTRA_BUNDLE_KEY, mNoteData.createBundle());
                // The caller receives the updated note through the result bundle under the same
                // extra key used to start this activity.
                setResult(Activity.RESULT_OK, result);

                finish();

            } else if (saveResult == SaveResult.DELETED) {

            }

            // The return value still comes from the superclass, even after finish() has been
            // called.
            resolved = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_help) {
            Intent i = new Intent(this, NoteHelpActivity.class);
            // Opens help with a slide-in-from-bottom animation while this screen stays in place.
            Bundle translateBundle = ActivityOptions.makeCustomAnimation(this,
                    R.anim.slide_in_bottom, R.anim.nothing).toBundle();
            startActivity(i, translateBundle);
            resolved = super.onOptionsItemSelected(item);
        } else {
            resolved = super.onOptionsItemSelected(item);
        }
        return resolved;
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.md_toggle_on:
                mHelperBar.setVisibility(View.VISIBLE);
                mMdToggleOn.setVisibility(View.GONE);
                break;
            case R.id.md_toggle_off:
                mHelperBar.setVisibility(View.GONE);
                mMdToggleOn.setVisibility(View.VISIBLE);
                break;
            case R.id.md_button_hash:
                insertMarkdown("#");
                break;
            case R.id.md_button_asterisk:
                insertMarkdown("*");
                break;
            case R.id.md_button_dash:
                insertMarkdown("-");
                break;
            case R.id.md_button_underscore:
                insertMarkdown("_");
                break;
            case R.id.md_button_gt:
                insertMarkdown(">");
                break;
            case R.id.md_button_backtick:
                insertMarkdown("`");
                break;
            case R.id.md_button_brackets:
                insertMarkdown("[]");
                break;
            case R.id.md_button_parens:
                insertMarkdown("()");
                break;
        }
    }

    /**
     * Replaces the current selection with the given Markdown and puts the cursor one character
     * past the selection start. For example, with text "abcdefgh", a selection from 4 to 6 and
     * "[]", it builds "abcd" + "[]" + "gh" = "abcd[]gh" and places the cursor at 5, between the
     * brackets. For a single-character marker, the cursor lands just after it.
     */
    private void insertMarkdown(String md) {
        // e.g. if index = 4, insert from (0,4)
        int selStart = mEditContent.getSelectionStart();
        // e.g. if index = 6, insert to (6,end)
        int selEnd = mEditContent.getSelectionEnd();

        String original = mEditContent.getText().toString();
        String before = original.substring(0, selStart);
        String after = original.substring(selEnd);
        String modified = before + md + after;
        // The whole text is replaced, so the selection must be set again afterwards.
        mEditContent.setText(modified);

        // Bring cursor inside newly inserted markdown
        mEditContent.setSelection(selStart + 1);
    }

    /**
     * Returns true when the title or content differs from the starting text, treating null text as
     * empty. compareTo returning nonzero means the strings differ. Editing a field and then typing
     * it back to its starting value therefore counts as no change.
     */
    private boolean changesMade() {
        String title = "";
        String content = "";

        if (mEditTitle.getText() != null) {
            title = mEditTitle.getText().toString();
        }
        if (mEditContent.getText() != null) {
            content = mEditContent.getText().toString();
        }

        if ((mOriginalTitle.compareTo(title) != 0)
                || (mOriginalContent.compareTo(content) != 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * OK closes the editor without saving. Cancel only dismisses the dialog and keeps the edits.
     */
    private void alertUnsavedChanges() {
        Resources res = getResources();
        // Confirm with user
        AlertDialog alertDialog = new AlertDialog.Builder(NoteEditActivity.this)
                .setTitle(res.getString(R.string.alert_unsaved_edits_title))
                .setMessage(res.getString(R.string.alert_unsaved_edits_message))
                .setNegativeButton(
                        res.getString(R.string.alert_cancel),
                        null /* do nothing */
                )
                .setPositiveButton(
                        res.getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    /**
     * Alert the user they are deleting an empty note.
     * This will discard the note.
     */
    private void alertDelete() {

        Resources res = getResources();
        // Confirm with user
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.alert_discard_title))
                .setMessage(res.getString(R.string.alert_discard_empty_message))
                .setNegativeButton(
                        res.getString(R.string.alert_cancel),
                        null /* do nothing */
                )
                .setPositiveButton(
                        res.getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the note's database row by id and its file, which is
                                // found by the starting title and notebook id because that is the
                                // name it was stored under.
                                NotesDataSource notesDataSource = new NotesDataSource(NoteEditActivity.this);
                                notesDataSource.delete(mNoteData.getId());
                                new DropboxHelper(NoteEditActivity.this).deleteFile(
                                        mOriginalTitle, mNoteData.getNotebookId());

                                Intent i = new Intent(NoteEditActivity.this, MainActivity.class);
                                // CLEAR_TOP brings back an existing MainActivity and closes the
                                // activities stacked above it, including the preview.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    /**
     * Saves the Note.
     *
     * The user has selected to save this document.
     * This will overwrite existing or create it.
     */
    private SaveResult save() {
        String title = mEditTitle.getText().toString();
        // A title is generated only when the note never had one. "Note_" is followed by
        // month-day-year, an underscore, the hour (1 to 24, unpadded) and two-digit minutes. If a
        // titled note's title is cleared, the title stays empty here, which is the only way the
        // delete branch below can be reached.
        if (mOriginalTitle.length() == 0 && title.length() == 0) {
            // Generate a name for the Note if title is missing
            Date now = new Date();
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("MM-dd-yyyy_kmm", Locale.US);
            title = "Note_" + dateFormat.format(now);
        }
        String content = mEditContent.getText().toString();

        SaveResult saveResult;
        NotesDataSource notesDataSource = new NotesDataSource(this);
        // An existing note emptied of both title and content is offered for deletion instead of
        // being saved.
        if (mNoteData != null && mNoteData.getId() > 0) {
            // Update
            if (title.isEmpty() && content.isEmpty()) {
                alertDelete();
                saveResult = SaveResult.DELETED;
            } else {
                mNoteData.setTitle(title);
                mNoteData.setContent(content);
                notesDataSource.update(mNoteData.getId(), title, content);
                saveResult = SaveResult.UPDATED;
            }
        } else {
            // Create new note with notebook id 0
            long id = notesDataSource.insert(title, content, 0);
            long now = new Date().getTime();
            mNoteData = new NoteData(id, title, content, now, now, 0);
            saveResult = SaveResult.CREATED;
        }

        // DELETED skips the file steps, because the delete dialog removes the file itself if
        // confirmed.
        DropboxHelper dbxHelper = new DropboxHelper(this);
        if (saveResult == SaveResult.UPDATED || saveResult == SaveResult.CREATED) {
            // Can rename/move note if under same Notebook (or root folder)
            if (saveResult == SaveResult.UPDATED && !title.equals(mOriginalTitle)) {
                dbxHelper.moveFile(
                        mOriginalTitle,
                        mNoteData.getNotebookId(),
                        title,
                        mNoteData.getNotebookId());
            }
            // Write file
            dbxHelper.writeFile(title, content, mNoteData.getNotebookId());
        }

        return saveResult;
    }

    /**
     * The outcome of save(), which decides in onOptionsItemSelected whether to open the preview,
     * return a result, or wait for the delete dialog.
     */
    private enum SaveResult {
        CREATED,
        DELETED,
        UPDATED
    }
}
