package com.bridafen.notesmd.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bridafen.notesmd.DropboxHelper;
import com.bridafen.notesmd.NotesMdApplication;
import com.bridafen.notesmd.R;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotesDataSource;

import java.util.ArrayList;

/**
 * Settings screen from R.xml.preferences. It reacts only to the Dropbox toggle. The link result
 * for REQUEST_LINK_TO_DBX reaches it through the public onDropboxLink* methods.
 */
public class SettingsFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** TAG that describes this fragment (used as the analytics screen name) */
	private static final String TAG = "SettingsFragment";

	/** Preference key used for the Dropbox sync setting */
	private static final String KEY_PREF_DROPBOX = "pref_dropbox";

	/** Request code for when activity returns from linking Dropbox */
	private static final int REQUEST_LINK_TO_DBX = 0;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SettingsFragment.
	 */
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(R.color.actionbar_bg));
		return view;
	}

	@Override
	public void onResume() {
		// The preference listener is registered here and removed in onPause, so toggles are
		// handled only while this screen is resumed. Keep the two calls paired.
		super.onResume();
		
		/* Google Analytics */
		Tracker t = ((NotesMdApplication) getActivity().getApplication()).getTracker(
			    NotesMdApplication.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister this fragment as the listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears every item without inflating any, so the settings screen shows no options menu.
		menu.clear();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Dropbox sync ON/OFF toggle
		if (key.equals(KEY_PREF_DROPBOX)) {
			String appKey = "YOUR_DROPBOX_APP_KEY";
			String appSecret = "YOUR_DROPBOX_APP_SECRET";
			DbxAccountManager dbxAcctMgr = DbxAccountManager.getInstance(
					getActivity().getApplicationContext(), appKey, appSecret);

			// The value defaults to false when absent. Turning sync on starts linking only if no
			// account is linked yet, and the result comes back under REQUEST_LINK_TO_DBX. Turning
			// it off unlinks.
			boolean syncOn = sharedPreferences.getBoolean(key, false);
			if (syncOn) {
				// Start linking a Dropbox account if none is linked yet
				if (!dbxAcctMgr.hasLinkedAccount()) {
					dbxAcctMgr.startLink(getActivity(), REQUEST_LINK_TO_DBX);
				}
			} else {
				// Unlink Dropbox account
				dbxAcctMgr.unlink();
			}
		}
	}

	/**
	 * Called when the Dropbox-linking activity fails with an error.
	 */
	public void onDropboxLinkFailed() {
		// Show error message
		Toast.makeText(getActivity(), R.string.dropbox_link_fail, Toast.LENGTH_LONG).show();

		// Revert CheckBoxPreference to OFF
		CheckBoxPreference pref = (CheckBoxPreference) findPreference(KEY_PREF_DROPBOX);
		// Both the checkbox and the stored value go back to false. commit writes synchronously, so
		// later reads see OFF.
		pref.setChecked(false);

		// Save preferences
		SharedPreferences.Editor editor = getPreferenceScreen()
				.getSharedPreferences()
				.edit();
		editor.putBoolean(KEY_PREF_DROPBOX, false);
		editor.commit();
	}

	/**
	 * Called when the Dropbox-linking activity succeeds.
	 *
	 * Perform the following steps (in this order):
	 * 1. Sync the Dropbox file system
	 * 2. For each note in our database:
	 *      if note exists in Dropbox, sync note, otherwise, upload note
	 */
	public void onDropboxLinkSuccess() {
		Toast.makeText(getActivity(), R.string.dropbox_link_success, Toast.LENGTH_LONG).show();
		DropboxHelper dbxHelper = new DropboxHelper(getActivity());

		// 1. Sync the Dropbox file system
		dbxHelper.syncFileSystem();

		// 2. Update any notes that need to be updated:
		NotesDataSource dataSource = new NotesDataSource(getActivity());
		ArrayList<NoteData> notes = dataSource.queryAll();
		for (NoteData note : notes) {
			// continue skips the upload, so each note is either synced or written, never both. New
			// files are keyed by title and notebook ID.
			if (dbxHelper.fileExists(note)) {
				// Sync local copy and Dropbox copy
				dbxHelper.syncFile(note, null);
				continue;
			}

			// File does NOT exist. Write new file to Dropbox
			dbxHelper.writeFile(note.getTitle(), note.getContent(), note.getNotebookId());
		}

	}

}
