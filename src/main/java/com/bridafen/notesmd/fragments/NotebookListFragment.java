/*
 * Shows the saved notebooks as a list, each row with its title, how many notes it holds, a color
 * swatch and a discard icon. populateList reloads the notebooks and all notes on every resume and
 * after a deletion, and the adapter counts notes per notebook by scanning that note list. Row
 * views are recycled, so getView rebinds the notebook id each row acts on: the discard icon
 * carries it as a view tag, and ColorPickerHolder keeps it in a field. Tapping a notebook that has
 * notes asks the host activity to show them, while picking a color or confirming a discard writes
 * straight to the data sources.
 */
package com.bridafen.notesmd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bridafen.notesmd.DropboxHelper;
import com.bridafen.notesmd.NotesMdApplication;
import com.bridafen.notesmd.R;
import com.bridafen.notesmd.models.NoteData;
import com.bridafen.notesmd.models.NotebookData;
import com.bridafen.notesmd.models.NotebookDataSource;
import com.bridafen.notesmd.models.NotesDataSource;

import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog;
import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch;

import java.util.ArrayList;

public class NotebookListFragment extends Fragment {
	private static final String TAG = "NotebookListFragment";
	private OnNotebookListFragmentInteractionListener mListener;
	private Typeface mTypeface;
	private ListView mList;
	private TextView mEmptyView;
	private NotebookListAdapter mListAdapter;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment NotebookListFragment.
	 */
	public static NotebookListFragment newInstance() {
		NotebookListFragment fragment = new NotebookListFragment();
		return fragment;
	}

	public NotebookListFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The typeface is loaded once here and shared by the empty view and every row the adapter
		// builds.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Arvo-Regular.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notebook_list, container, false);

		mList = (ListView) view.findViewById(R.id.list);
		mEmptyView = (TextView) view.findViewById(R.id.empty_view);
		mEmptyView.setTypeface(mTypeface);
		NotebookListClickListener clickListener = new NotebookListClickListener();
		mList.setOnItemClickListener(clickListener);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Report to Google Analytics
		Tracker t = ((NotesMdApplication) getActivity().getApplication()).getTracker(
				NotesMdApplication.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());

		// Reloading on each resume makes notebook and note changes made while this fragment was
		// hidden show up in the rows and counts.
		populateList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnNotebookListFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNotebookListFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the activity after it leaves.
		mListener = null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first means the menu is replaced rather than added to, so only the items from
		// menu_notebook_list show.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_notebook_list, menu);
	}

	private void populateList() {
		NotebookDataSource dsNotebooks = new NotebookDataSource(getActivity());
		ArrayList<NotebookData> notebooks = dsNotebooks.queryAll();

		if (notebooks.size() == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			NotesDataSource dsNotes = new NotesDataSource(getActivity());
			// All notes are loaded once per refresh and handed to the adapter, which counts them
			// per notebook instead of querying for each row.
			ArrayList<NoteData> notes = dsNotes.queryAll();
			mListAdapter = new NotebookListAdapter(getActivity(), notebooks, notes);
			mList.setAdapter(mListAdapter);
		}
	}

	public interface OnNotebookListFragmentInteractionListener {
		public void showNotesFromNotebook(long notebookId);
	}

	private class NotebookListAdapter extends ArrayAdapter<NotebookData> {
		private LayoutInflater mInflater;
		private ArrayList<NotebookData> mNotebooks;
		private ArrayList<NoteData> mNotes;

		public NotebookListAdapter(Context context, ArrayList<NotebookData> notebooks,
								   ArrayList<NoteData> notes) {
			super(context, android.R.layout.simple_expandable_list_item_1, notebooks);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNotebooks = notebooks;
			mNotes = notes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A new row is inflated only when no recycled view is given. Its ViewHolder and
			// listeners are created once and reused for every notebook the row shows later.
			if (v == null) {
				v = mInflater.inflate(R.layout.list_notebook_item, parent, false);
				ViewHolder newHolder = new ViewHolder();
				newHolder.mTitleView = (TextView) v.findViewById(R.id.title);
				newHolder.mCountView = (TextView) v.findViewById(R.id.note_count);
				newHolder.mTitleView.setTypeface(mTypeface);
				newHolder.mCountView.setTypeface(mTypeface);
				newHolder.mDiscardView = (ImageView) v.findViewById(R.id.discard);
				newHolder.mDiscardView.setOnClickListener(new DiscardNotebookClickListener());

				ImageView colorpickerView = (ImageView) v.findViewById(R.id.color_picker);
				newHolder.mColorPickerHolder = new ColorPickerHolder(colorpickerView);
				v.setTag(newHolder);
			}

			NotebookData notebook = mNotebooks.get(position);
			String title = notebook.getTitle();
			int numNotes = getNumNotesInNotebook(notebook.getId());

			// Populate the ViewHolder
			ViewHolder holder = (ViewHolder) v.getTag();
			// Rebinding the id on every call matters because the discard listener reads the tag at
			// click time. A recycled row would otherwise act on the notebook it showed before.
			holder.mDiscardView.setTag(notebook.getId());
			holder.mTitleView.setText(title);
			holder.mCountView.setText(numNotes + " notes");
			// The color holder is rebound the same way, and the swatch background is set from the
			// notebook's stored color resource, mapped to a drawable id.
			holder.mColorPickerHolder.setNotebookId(notebook.getId());
			int drawableId = NotebookData.getDrawableIdForColorResId(notebook.getColorResId());
			Drawable drawable = getResources().getDrawable(drawableId);
			holder.mColorPickerHolder.setViewBackground(drawable);

			return v;
		}

		/**
		 * Does a linear scan over the note list given at construction. For notes in notebooks 1, 1
		 * and 2, asking for 1 returns 2 and asking for 3 returns 0. getView calls it per row, and
		 * the item click listener uses it to detect empty notebooks.
		 */
		public int getNumNotesInNotebook(long notebookId) {
			int num = 0;
			for (int i = 0; i < mNotes.size(); i++) {
				if (mNotes.get(i).getNotebookId() == notebookId) {
					num++;
				}
			}
			return num;
		}
	}

	/**
	 * Owns one row's swatch ImageView and registers itself as its click listener. setNotebookId
	 * must have been called before a click so the picker reads and updates the right notebook.
	 */
	private class ColorPickerHolder implements View.OnClickListener {
		private ImageView mView;
		private long mNotebookId;
		public ColorPickerHolder(ImageView view) {
			mView = view;
			mView.setOnClickListener(this);
		}
		public void setNotebookId(long id) {
			mNotebookId = id;
		}
		public void setViewBackground(Drawable drawable) {
			mView.setBackground(drawable);
		}
		@Override
		public void onClick(View v) {
			int[] colorChoices = null;
			TypedArray colorIds = getResources().obtainTypedArray(R.array.default_color_choice_values);
			// If no colors are configured, colorChoices stays null and is passed that way to the
			// picker.
			if (colorIds == null || colorIds.length() <= 0) {
				colorChoices = null;
			} else {
				colorChoices = new int[colorIds.length()];
				for (int i = 0; i < colorIds.length(); i++) {
					int resid = colorIds.getResourceId(i, 0);
					// An entry without a resource id leaves its slot as 0 instead of a resolved
					// color.
					if (resid > 0) {
						colorChoices[i] = getResources().getColor(resid);
					}
				}
				colorIds.recycle();
			}
			NotebookDataSource dsNotebooks = new NotebookDataSource(getActivity());
			// The current color is read from the database at click time, not from the row, so the
			// picker starts on the stored value.
			NotebookData notebook = dsNotebooks.query(mNotebookId);
			int currColor = getResources().getColor(notebook.getColorResId());

			ColorPickerDialog colorpicker = ColorPickerDialog.newInstance(R.string.dialog_color_picker_title,
					colorChoices, currColor, 4, ColorPickerDialog.SIZE_SMALL);
			colorpicker.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					TypedArray colorIds = getResources().obtainTypedArray(R.array.default_color_choice_values);
					if (colorIds != null || colorIds.length() != 0) {
						for (int i = 0; i < colorIds.length(); i++) {
							int resid = colorIds.getResourceId(i, 0);
							int c = getResources().getColor(resid);
							// The picker returns a color value, so it is matched back to its
							// resource id by resolving each configured id. The first match sets
							// the swatch and stores the color string for that resource id. A color
							// with no match changes nothing.
							if (color == c) {
								int drawableId = NotebookData.getDrawableIdForColorResId(resid);
								Drawable drawable = getResources().getDrawable(drawableId);
								mView.setBackground(drawable);
								NotebookDataSource dsNotebooks = new NotebookDataSource(getActivity());
								dsNotebooks.update(mNotebookId, NotebookData.getStringForColorResId(resid));
								break;
							}
						}
						colorIds.recycle();
					}
				}
			});
			colorpicker.show(getFragmentManager(), "cal");
		}
	}

	/**
	 * Allows deletion of the selected Notebook
	 * Before the Notebook is deleted, all the notes in it are removed from it and their files
	 * are moved out of its folder
	 */
	private class DiscardNotebookClickListener implements View.OnClickListener {
		private long mDiscardNotebookId;
		@Override
		public void onClick(View v) {
			// The boxed notebook id set in getView is read when the icon is tapped, so it names
			// the notebook the row shows at that moment.
			mDiscardNotebookId = (long) v.getTag();
			final Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(res.getString(R.string.alert_discard_title))
					.setMessage(res.getString(R.string.alert_discard_notebook))
					.setNegativeButton(res.getString(R.string.alert_no), null)
					.setPositiveButton(res.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DropboxHelper dbxHelper = new DropboxHelper(getActivity());
							NotesDataSource dsNotes = new NotesDataSource(getActivity());
							ArrayList<NoteData> notes = dsNotes.queryAll();
							// Each note in the notebook is detached in the database and its file
							// moved, under the same title, to notebook id 0. This happens before
							// deleteFolder runs, so the files leave the folder first.
							for (int i = 0; i < notes.size(); i++) {
								if (notes.get(i).getNotebookId() == mDiscardNotebookId) {
									dsNotes.removeNotebook(notes.get(i).getId());
									String noteTitle = notes.get(i).getTitle();
									dbxHelper.moveFile(noteTitle, mDiscardNotebookId, noteTitle, 0);
								}
							}
							dbxHelper.deleteFolder(mDiscardNotebookId);
							NotebookDataSource dsNotebook = new NotebookDataSource(getActivity());
							// The notebook row is deleted last, and then populateList rebuilds the
							// adapter so the row and its counts disappear.
							dsNotebook.delete(mDiscardNotebookId);
							populateList();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Cached on each row view through setTag, so getView finds the child views without calling
	 * findViewById again.
	 */
	private class ViewHolder {
		public ImageView mDiscardView;
		public TextView mTitleView;
		public TextView mCountView;
		public ColorPickerHolder mColorPickerHolder;
	}

	private class NotebookListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
			// The adapter was built on the same notebooks list, so getItem(position) is the
			// notebook in the clicked row. A notebook with no notes, counted from the list loaded
			// by the last populateList, shows a toast instead of opening an empty note list.
			NotebookData notebook = mListAdapter.getItem(position);
			if (mListAdapter.getNumNotesInNotebook(notebook.getId()) == 0) {
				Toast toast = Toast.makeText(getActivity(),
						getResources().getString(R.string.fragment_notebook_no_notes), Toast.LENGTH_LONG);
				toast.show();
			} else {
				mListener.showNotesFromNotebook(notebook.getId());
			}
		}
	}
}
