package com.bridafen.notesmd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bridafen.notesmd.DropboxHelper;
import com.bridafen.notesmd.NotesMdApplication;
import com.bridafen.notesmd.R;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;
import com.software.shell.fab.ActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists notes from one notebook, or from every notebook when the notebook ID is 0. The hosting
 * activity must implement OnNotesFragmentInteractionListener, or onAttach throws.
 */
public class NotesFragment extends Fragment {
	/** The name of this class, used as the analytics screen name */
	private static final String TAG = "NotesFragment";

	/** Argument key for the notebook ID; an ID of 0 shows ALL notes */
	public static String EXTRA_NOTEBOOK_ID = "notebook_id";
	
	private final String mDateFormat = "MMMM dd, yyyy - h:mma";

	/** The data source used to query the database */
	private NotesDataSource mDataSource;

	/** The notebook ID that all notes should have */
	private long mNotebookId;

	/** List Adapter for displaying all notes */
	private NotesListAdapter mListAdapter;

	private ActionButton mActionButton;
	private ListView mList;

	/** Shown when mList is empty */
	private TextView mEmptyView;

	private OnNotesFragmentInteractionListener mListener;
	private Typeface mTypeface;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment
	 *
	 * @return A new instance of fragment NotesFragment.
	 */
	public static NotesFragment newInstance() {
		NotesFragment fragment = new NotesFragment();
		return fragment;
	}
	
	/**
	 * Android re-creates fragments through this public no-argument constructor, so it must stay,
	 * and state must come from arguments.
	 */
	public NotesFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing argument or key leaves mNotebookId at 0, which refreshList treats as "all
		// notes". Bundle.getLong returns 0 for an absent key.
		if (getArguments() != null) {
			mNotebookId = getArguments().getLong(EXTRA_NOTEBOOK_ID);
		} else {
			mNotebookId = 0;
		}
		
		setHasOptionsMenu(true);
		// Loaded once per fragment and shared by the empty view and every list row, rather than
		// read from assets for each row.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arvo-Regular.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notes, container, false);

		mActionButton = (ActionButton) view.findViewById(R.id.action_button);
		mActionButton.setOnClickListener(new ActionButtonListener());

		// Get views
		mEmptyView = (TextView) view.findViewById(R.id.empty_view);
		mEmptyView.setTypeface(mTypeface);

		// Handle list components
		mList = (ListView) view.findViewById(R.id.list);
		
		NotesListClickListener listener = new NotesListClickListener();
		mList.setOnItemClickListener(listener);
		mList.setOnItemLongClickListener(listener);

		// Create data source
		mDataSource = new NotesDataSource(getActivity());
		// Each new view starts sorted by date. This must be set before onResume passes
		// mLastSortOpt to refreshList.
		mLastSortOpt = NotesDataSource.SORT_OPTION.DATE;

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Brings back the button that ActionButtonListener hid before it opened the editor.
		mActionButton.show();
		mActionButton.playShowAnimation();
		
		/* Google Analytics */
		Tracker t = ((NotesMdApplication) getActivity().getApplication()).getTracker(
			    NotesMdApplication.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());

		// Re-create list adapter and set it
		refreshList(mLastSortOpt);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Rethrown with the activity's name so the message shows which host lacks the
			// interface.
			mListener = (OnNotesFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			                             + " must implement OnNotesFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference so the detached activity is not kept alive by this fragment.
		mListener = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Ensure we only have one overflow menu
		menu.clear();
		// Clearing before inflating keeps R.menu.main from being added again each time the menu is
		// prepared.
		getActivity().getMenuInflater().inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		// Returning true marks the sort items as handled. Any other item goes to super.
		if (id == R.id.action_sort_date) {
			// Show notes sorted by date
			refreshList(NotesDataSource.SORT_OPTION.DATE);
		} else if (id == R.id.action_sort_title) {
			// Show notes sorted by title
			refreshList(NotesDataSource.SORT_OPTION.TITLE);
		} else {
			result = super.onOptionsItemSelected(item);
		}
				
		return result;
	}
	
	private NotesDataSource.SORT_OPTION mLastSortOpt;
	
	/**
	 * Always re-queries and builds a new adapter, so it also runs after deletes and on resume to
	 * show changes made elsewhere. It stores the option so later refreshes keep the chosen order.
	 * On an empty result the list is hidden and its previous adapter stays set.
	 */
	private void refreshList(NotesDataSource.SORT_OPTION option) {
		mLastSortOpt = option;
		ArrayList<NoteData> notes;
		if (mNotebookId == 0) {
			notes = mDataSource.queryAll(option);
		} else {
			notes = mDataSource.queryByNotebookId(mNotebookId, option);
		}
	
		// Check if we have any notes
		if (notes.size() == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mListAdapter = new NotesListAdapter(getActivity(), notes);
			mList.setAdapter(mListAdapter);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnNotesFragmentInteractionListener {
		/**
		 * The no-argument variant creates a new note. The other variants act on an existing note.
		 */
		public void startEditActivity();
		public void startEditActivity(NoteData data);
		public void startShareIntent(NoteData data);
		public void startViewActivity(NoteData data);
	}
	
	/**
	 * Custom listener to handle clicks on the ActionButton
	 * (create a new note)
	 */
	private class ActionButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The editor opens from onAnimationEnd, so the hide animation finishes before
			// navigating. setAnimationListener replaces any earlier listener, so repeated clicks
			// do not stack callbacks.
			Animation anim = mActionButton.getHideAnimation();
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mListener.startEditActivity();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			mActionButton.setHideAnimation(anim);
			mActionButton.hide();
			
			/* Google Analytics Event */
			Tracker t = ((NotesMdApplication) getActivity().getApplication()).getTracker(
				    NotesMdApplication.TrackerName.APP_TRACKER);
			// One analytics event per create click, with value 1.
			t.send(new HitBuilders.EventBuilder()
				.setCategory("Notes.md")
				.setAction("user action")
				.setLabel("create")
				.setValue(1)
				.build());
		}
	}

	/**
	 * Custom listener to handle clicks on the list of notes
	 */
	private class NotesListClickListener implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
			// Position indexes mListAdapter. refreshList keeps that field equal to the adapter set
			// on mList whenever the list is visible.
			NoteData noteData = mListAdapter.getItem(position);
			mListener.startViewActivity(noteData);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long rowId) {

			NoteData noteData = mListAdapter.getItem(position);
			String noteTitle = noteData.getTitle();

			// A null or empty title falls back to note_no_title here, as it does in the list rows.
			if (noteTitle == null || noteTitle.isEmpty()) {
				noteTitle = getResources().getString(R.string.note_no_title);
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			// The dialog items come from R.array.note_item_options. Their order drives the switch
			// in NoteDialogClickListener.
			dialogBuilder.setTitle(noteTitle)
			.setItems(R.array.note_item_options,
					new NoteDialogClickListener(noteData))
			.create()
			.show();

			// Consume the event
			return true;
		}

		/**
		 * Custom listener for the dialog pop-up when a user long-clicks
		 * an item in the Notes list
		 */
		private class NoteDialogClickListener implements DialogInterface.OnClickListener {
			/**
			 * The note is captured when the long click happens, and the delete confirmation later
			 * uses the same instance.
			 */
			private NoteData mDialogInterfaceNoteData;

			/**
			 * Constructor for the DialogInterface
			 * @param data corresponds to the data of the note that an
			 *             action (from the dialog) should take place on.
			 */
			public NoteDialogClickListener(NoteData data) {
				mDialogInterfaceNoteData = data;
			}

			@Override
			public void onClick(final DialogInterface dialogInterface, int which) {
				// which is the index into R.array.note_item_options. The cases assume the order
				// Edit, View, Share, Delete, so reordering that array changes which action runs.
				// Other indexes do nothing.
				switch (which) {
				case 0: // Edit
					mListener.startEditActivity(mDialogInterfaceNoteData);
					break;
				case 1: // View
					mListener.startViewActivity(mDialogInterfaceNoteData);
					break;
				case 2: // Share
					mListener.startShareIntent(mDialogInterfaceNoteData);
					break;
				case 3: // Delete
					Resources res = getResources();
					// Deleting needs a second confirmation. A null negative listener just
					// dismisses the dialog.
					AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle(res.getString(R.string.alert_discard_title))
					.setMessage(res.getString(R.string.alert_discard_message))
					.setNegativeButton(res.getString(R.string.alert_no), null /* Dismiss */)
					.setPositiveButton(res.getString(R.string.alert_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Remove from Dropbox
									DropboxHelper dbxHelper = new DropboxHelper(getActivity());
									// The Dropbox file is located by title and notebook ID, and
									// the database row by ID. The list refresh comes last, so the
									// deleted note is gone from the new adapter.
									dbxHelper.deleteFile(mDialogInterfaceNoteData.getTitle(),
											mDialogInterfaceNoteData.getNotebookId());
									// Remove from database
									mDataSource.delete(mDialogInterfaceNoteData.getId());
									// Re-create list adapter and set it (refresh)
									refreshList(mLastSortOpt);
								}
							})
							.create();
					alert.show();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Custom list adapter to populate ListView with notes
	 */
	private class NotesListAdapter extends ArrayAdapter<NoteData> {
		private LayoutInflater mInflater;
		private ArrayList<NoteData> mNotes;
		private NotebookDataSource mNotebookDataSource;

		public NotesListAdapter(Context context, ArrayList<NoteData> items) {
			// This layout is never used for rows, because getView always inflates list_notes_item.
			super(context, android.R.layout.simple_expandable_list_item_1, items);

			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNotes = items;
			// Used only for rows whose notebook ID is positive, with one query per bound row.
			mNotebookDataSource = new NotebookDataSource(getActivity());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already carry a ViewHolder in their tag. Only new rows run
			// findViewById and get the typeface.
			View v = convertView;

			// Check if convertView already exists
			if (v == null) {
				v = mInflater.inflate(R.layout.list_notes_item, parent, false);

				ViewHolder newHolder = new ViewHolder();
				newHolder.mTitleView = (TextView) v.findViewById(R.id.note_title);
				newHolder.mTimeView = (TextView) v.findViewById(R.id.note_time);
				newHolder.mColorView = (ImageView) v.findViewById(R.id.note_color);
				
				// Set the custom fonts
				newHolder.mTitleView.setTypeface(mTypeface);
				newHolder.mTimeView.setTypeface(mTypeface);
				
				v.setTag(newHolder);
			}

			// Get note corresponding to the position
			NoteData note = mNotes.get(position);
			ViewHolder holder = (ViewHolder) v.getTag();

			// Set title
			String title = note.getTitle();
			if (title == null || title.isEmpty()) {
				title = getResources().getString(R.string.note_no_title);
			}
			holder.mTitleView.setText(title);

			// Set time
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			Date timeCreated = note.getTimeCreated();
			Date timeUpdated = note.getTimeUpdated();
			// A result of 0 or more (created not earlier than updated) shows the created time. For
			// example, a never-edited note with equal timestamps shows "created". Only a strictly
			// later update shows "updated".
			int cmpResult = timeCreated.compareTo(timeUpdated);
			String displayTime;
			String strTimeInfo;
			if (cmpResult >= 0) {
				// Display time created
				displayTime = dateFormat.format(timeCreated);
				strTimeInfo = String.format(getResources().getString(
						R.string.note_item_time_created), displayTime);
			} else {
				// Display time updated
				displayTime = dateFormat.format(timeUpdated);
				strTimeInfo = String.format(getResources().getString(
						R.string.note_item_time_updated), displayTime);
			}
			holder.mTimeView.setText(strTimeInfo);

			// Get and set the notebook color
			long notebookId = note.getNotebookId();
			// Recycled rows may come from a note in a notebook, so visibility is set in both
			// branches. An ID of 0 or less shows no color.
			if (notebookId > 0) {
				NotebookData notebook = mNotebookDataSource.query(notebookId);
				int color = getResources().getColor(notebook.getColorResId());
				holder.mColorView.setVisibility(View.VISIBLE);
				holder.mColorView.setBackgroundColor(color);
			} else {
				// Hide color view
				holder.mColorView.setVisibility(View.GONE);
			}

			return v;
		}
	}

	/**
	 * View type object that holds each item of the ListView
	 */
	private class ViewHolder {
		public TextView mTitleView;
		public TextView mTimeView;
		public ImageView mColorView;
	}

}
