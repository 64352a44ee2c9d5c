/*
 * Lets the user move a note into one of the saved notebooks, take it out of its notebook, or open
 * a second dialog that creates a new one. refreshList loads the notebooks from queryAll into
 * mNotebooks and into the list adapter in the same order, so a clicked position indexes straight
 * into mNotebooks. Choosing a notebook or pressing the remove button updates the note's row
 * through NotesDataSource, reports the resulting notebook id to the host activity, and dismisses
 * the dialog. setNoteData must be called before the dialog is shown, since refreshList and both
 * click paths read mNoteData.
 */
package com.bridafen.notesmd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridafen.notesmd.DropboxHelper;
import com.bridafen.notesmd.R;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

import java.util.ArrayList;

/**
 * Creates a dialog that allows the user to choose a notebook
 */
public class NotebookDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	private NotebookDialogListener mListener;
	private ViewGroup mViewGroup;
	private ListView mList;
	private NoteData mNoteData;
	private ArrayList<NotebookData> mNotebooks;
	private View mEmptyView;
	private View mButtonNew;
	private TextView mTitle;
	private TextView mCurrentLabel;
	private TextView mCurrentValue;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (NotebookDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NotebookDialogListener");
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
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View v = inflater.inflate(R.layout.fragment_notebook_dialog, mViewGroup);
		mEmptyView = v.findViewById(R.id.empty_view);
		// The empty view starts visible and the list hidden; refreshList below switches them once
		// it knows whether any notebook exists.
		mEmptyView.setVisibility(View.VISIBLE);
		mList = (ListView) v.findViewById(R.id.notebook_list);
		mList.setOnItemClickListener(this);
		mList.setVisibility(View.GONE);

		// Initialize the Typeface
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arvo-Regular.ttf");

		// Initialize mTitle, the dialog title
		mTitle = (TextView) v.findViewById(R.id.title);
		mTitle.setTypeface(typeface);

		// Initialize mCurrentValue, the current notebook selected
		mCurrentLabel = (TextView) v.findViewById(R.id.current_notebook_label);
		mCurrentLabel.setTypeface(typeface, Typeface.BOLD);
		mCurrentValue = (TextView) v.findViewById(R.id.current_notebook_value);
		mCurrentValue.setTypeface(typeface, Typeface.BOLD);
		mButtonNew = v.findViewById(R.id.button_new_notebook);
		mButtonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new dialog gets the same note so it can assign the created notebook to it.
				// This dialog is not dismissed and stays open underneath.
				NewNotebookDialogFragment dialog = new NewNotebookDialogFragment();
				dialog.setNoteData(mNoteData);
				dialog.show(getFragmentManager(), "NotebookDialogFragment");
			}
		});
		refreshList();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setPositiveButton(R.string.dialog_choose_notebook_remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The note's file is moved, under the same title, from its current
						// notebook id to 0. That is the same id reported to the listener once
						// removeNotebook has cleared the note's notebook link.
						long oldNotebook = mNoteData.getNotebookId();
						DropboxHelper dbxHelper = new DropboxHelper(getActivity());
						dbxHelper.moveFile(mNoteData.getTitle(), oldNotebook, mNoteData.getTitle(), 0);
						NotesDataSource dataSource = new NotesDataSource(getActivity());
						dataSource.removeNotebook(mNoteData.getId());
						mListener.onNotebookSelected(0);
						dismiss();
					}
				})
				.setNegativeButton(R.string.alert_cancel, null);
		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position outside mNotebooks only shows an error toast, and the dialog stays open.
		if (position < 0 || position >= mNotebooks.size()) {
			Toast.makeText(getActivity(), R.string.dialog_choose_notebook_error, Toast.LENGTH_LONG).show();
		} else {
			NotebookData notebook = mNotebooks.get(position);
			NotesDataSource dataSource = new NotesDataSource(getActivity());
			dataSource.updateNotebook(mNoteData.getId(), notebook.getId());
			mListener.onNotebookSelected(notebook.getId());
			dismiss();
		}
	}

	public void refreshList() {
		// Populate the data
		NotebookDataSource dataSource = new NotebookDataSource(getActivity());
		mNotebooks = dataSource.queryAll();
		// With no notebooks the list stays hidden, no adapter is set, and mCurrentValue keeps its
		// layout text.
		if (mNotebooks.size() == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_notebook_select);
			// Titles are added in mNotebooks order, which keeps adapter positions equal to
			// mNotebooks indexes for onItemClick.
			for (int i = 0; i < mNotebooks.size(); i++) {
				NotebookData notebook = mNotebooks.get(i);
				adapter.add(notebook.getTitle());
				// The note's current notebook is shown by copying its title into mCurrentValue. If
				// no id matches, the label is left unchanged.
				if (notebook.getId() == mNoteData.getNotebookId()) {
					mCurrentValue.setText(notebook.getTitle());
				}
			}
			mList.setAdapter(adapter);
		}
	}

	/**
	 * The interface definition (type) of the NotebookDialogListener
	 */
	public interface NotebookDialogListener {
		public void onNotebookSelected(long selectedNotebookId);
	}
}
