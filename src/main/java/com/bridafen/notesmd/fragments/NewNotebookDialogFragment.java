/*
 * Shows a dialog with a text field where the user names a new notebook. Pressing OK inserts that
 * notebook, moves the note given through setNoteData into it, and reports the new id to the host
 * activity. The host must implement NewNotebookDialogListener, which onAttach checks, and
 * setNoteData must be called before OK is pressed because the click handler reads mNoteData's id.
 */
package com.bridafen.notesmd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridafen.notesmd.R;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

public class NewNotebookDialogFragment extends DialogFragment {
	private NewNotebookDialogListener mListener;
	private ViewGroup mViewGroup;
	private EditText mEditText;
	private NoteData mNoteData;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked at attach time, so an activity that cannot receive the result
			// fails right away rather than when OK is pressed.
			mListener = (NewNotebookDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NewNotebookDialogListener");
		}
	}

	public void setNoteData(NoteData data) {
		mNoteData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mViewGroup = container;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.fragment_new_notebook_dialog, mViewGroup);
		mEditText = (EditText) v.findViewById(R.id.new_notebook_text);
		builder.setView(v)
				.setTitle(R.string.dialog_new_notebook_title)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = mEditText.getText().toString();
						// An empty name skips the database work and the listener. The AlertDialog
						// button still closes the dialog, so nothing is created.
						if (name.length() == 0) return;
						NotebookDataSource dsNotebook = new NotebookDataSource(getActivity());
						// The id returned by insert is used both to move the note and as the value
						// reported to the listener, so the notebook must be inserted before either
						// step.
						long notebookId = dsNotebook.insert(name);
						NotesDataSource dsNotes = new NotesDataSource(getActivity());
						dsNotes.updateNotebook(mNoteData.getId(), notebookId);
						mListener.onNewNotebookCreated(notebookId);
					}
				})
				.setNegativeButton(R.string.alert_cancel, null);
		return builder.create();
	}

	public interface NewNotebookDialogListener {
		public void onNewNotebookCreated(long notebookId);
	}
}
