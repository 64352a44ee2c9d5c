/*
 * Hosts a navigation drawer whose rows either swap the fragment in the content frame (all notes,
 * notebook list, settings) or start a separate activity (purchase unlock, styles). It implements
 * the notes and notebook-list fragment callbacks, so those fragments open the edit, preview and
 * share screens through it. The only back stack entry is added when a notebook's notes are opened.
 * The Dropbox link result arrives in onActivityResult and is passed to the settings fragment that
 * this activity keeps in a field.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridafen.notesmd.fragments.NotebookListFragment;
import com.bridafen.notesmd.fragments.NotesFragment;
import com.bridafen.notesmd.fragments.SettingsFragment;
import com.bridafen.notesmd.models.NoteData;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends ActionBarActivity implements
        NotesFragment.OnNotesFragmentInteractionListener,
        NotebookListFragment.OnNotebookListFragmentInteractionListener {
    private static final String TAG = "Main";

    // Request codes
    private static final int REQUEST_LINK_TO_DBX = 0;

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;

    /**
     * Titles indexed by drawer position; selectNavItem reads mDrawerItems[position] for the page
     * title, so the array needs an entry for every position the drawer can report.
     */
    private String[] mDrawerItems;
    /**
     * Set only in transitionToSettingsFragment and read by onActivityResult; it stays null until
     * Settings has been shown in this activity instance.
     */
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        mDrawerItems = getResources().getStringArray(R.array.main_drawer_nav_options);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar ties the toggle's indicator to it, and registering the toggle as
        // drawer listener keeps that indicator in step as the drawer slides.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mToolbar.setNavigationIcon(R.drawable.ic_drawer);
        // Set after the toggle is built, so this listener is the one in effect; a tap only opens
        // the drawer and never closes it.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        // Row labels come from string resources in NavDrawerAdapter; this list only fixes the row
        // count.
        drawerList.setAdapter(new NavDrawerAdapter(this,
                new ArrayList<>(Arrays.asList(mDrawerItems))));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                selectNavItem(pos);
            }
        });

        // Show the All Notes fragment
        selectNavItem(0);
    }

    /**
     * syncState runs after state restore, so the indicator matches a drawer that was reopened by
     * the restore.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Back first closes an open drawer, then pops a notebook drill-down entry, and only with
     * neither does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Positions 0 to 2 replace the content fragment and 3 to 4 start activities, but the title is
     * set and the drawer closed for every position. For example, position 3 retitles this screen
     * with mDrawerItems[3] while the purchase screen opens on top.
     */
    private void selectNavItem(int position) {
        // Set fragment
        if (position == 0) {
            transitionToNotesFragment();
        } else if (position == 1) {
            transitionToNotebookListFragment();
        } else if (position == 2) {
            transitionToSettingsFragment();
        } else if (position == 3) {
            startPurchaseUnlockActivity();
        } else if (position == 4) {
            startStyleActivity();
        }

        // Set page title
        setTitle(mDrawerItems[position]);

        // Close drawer
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * All Notes passes notebook id 0, clears the back stack and adds no entry, so it is a root
     * screen.
     */
    private void transitionToNotesFragment() {
        transitionToNotesFragment(0, false, true);
    }

    /**
     * With clearBackstack the whole stack is dropped before the replace; with addToBackstack the
     * replace is recorded so Back returns. Example: showNotesFromNotebook(7) calls (7, true,
     * false), keeping the notebook list underneath with one stack entry.
     */
    private void transitionToNotesFragment(long notebookId, boolean addToBackstack,
            boolean clearBackstack) {
        NotesFragment notesFragment = NotesFragment.newInstance();

        // Clear the backstack, which closes the fragment
        if (clearBackstack) {
            // The pop is queued before the commit below, so it runs first and cannot remove the
            // new transaction.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Pass notebook ID if applicable
        Bundle args = new Bundle();
        args.putLong(NotesFragment.EXTRA_NOTEBOOK_ID, notebookId);
        notesFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, notesFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Only showNotesFromNotebook passes true, so this is the one place the count tested in
        // onBackPressed grows.
        if (addToBackstack) fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // Rebuilds the options menu for the fragment now in the content frame.
        invalidateOptionsMenu();
    }

    private void transitionToNotebookListFragment() {
        NotebookListFragment notebookListFragment = NotebookListFragment.newInstance();

        // Clear the backstack, which closes the fragment
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, notebookListFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        invalidateOptionsMenu();
    }

    /**
     * A new settings fragment is made on each visit and kept so link results reach the current
     * one.
     */
    private void transitionToSettingsFragment() {
        mSettingsFragment = SettingsFragment.newInstance();

        // Clear the backstack, which closes the fragment
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mSettingsFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        invalidateOptionsMenu();
    }

    private void startPurchaseUnlockActivity() {
        Intent intent = new Intent(this, PurchaseUnlockActivity.class);
        startActivity(intent);
    }

    private void startStyleActivity() {
        Intent intent = new Intent(this, StylesActivity.class);
        startActivity(intent);
    }

    @Override
    public void startEditActivity() {
        Intent intent = new Intent(this, NoteEditActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 0x0064 is not REQUEST_LINK_TO_DBX, so the edit screen's result goes to
     * super.onActivityResult.
     */
    @Override
    public void startEditActivity(NoteData noteData) {
        Intent editIntent = new Intent(this, NoteEditActivity.class);
        editIntent.putExtra(NoteData.EXTRA_BUNDLE_KEY, noteData.createBundle());
        startActivityForResult(editIntent, 0x0064);
    }

    @Override
    public void startViewActivity(NoteData noteData) {
        Intent intent = new Intent(this, NotePreviewActivity.class);
        intent.putExtra(NoteData.EXTRA_BUNDLE_KEY, noteData.createBundle());
        startActivity(intent);
    }

    /**
     * Sends the title as subject and the raw Markdown content as plain text.
     */
    @Override
    public void startShareIntent(NoteData noteData) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, noteData.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, noteData.getContent());

        // Show the list of apps that can handle Intent.ACTION_SEND and Intent.EXTRA_TEXT
        String shareTitle = getResources().getString(R.string.intent_share_title);
        startActivity(Intent.createChooser(shareIntent, shareTitle));
    }

    @Override
    public void showNotesFromNotebook(long notebookId) {
        transitionToNotesFragment(notebookId, true, false);
    }

    /**
     * Results with REQUEST_LINK_TO_DBX go to the settings fragment, split by RESULT_OK into
     * success or failure; all other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINK_TO_DBX) {
            // Recreated while the link screen was open: show Settings again to take the result.
            if (mSettingsFragment == null) {
                selectNavItem(2);
                // Runs the commit from selectNavItem now, so the new settings fragment is added
                // before its link callback is called.
                getFragmentManager().executePendingTransactions();
            }
            if (resultCode == Activity.RESULT_OK) {
                mSettingsFragment.onDropboxLinkSuccess();
            } else {
                mSettingsFragment.onDropboxLinkFailed();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class NavDrawerAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;
        private Typeface mTypeface;
        private ArrayList<String> mItems;

        public NavDrawerAdapter(Context context, ArrayList<String> items) {
            super(context, android.R.layout.simple_list_item_activated_1, items);
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The font is loaded once per adapter and reused by every row.
            mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Arvo-Regular.ttf");
            mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Has top border to separate other nav options from settings
            if (position == 3) {
                v = mInflater.inflate(R.layout.list_nav_drawer_item_top_border, parent, false);
            } else {
                v = mInflater.inflate(R.layout.list_nav_drawer_item, parent, false);
            }
            TextView textView = (TextView) v.findViewById(R.id.text);
            textView.setTypeface(mTypeface);

            // Pull in text based on item index
            int stringRes = 0;
            // The label depends only on position, not on mItems.
            switch (position) {
                case 0:
                    stringRes = R.string.navigation_all_notes;
                    break;
                case 1:
                    stringRes = R.string.navigation_notebooks;
                    break;
                case 2:
                    stringRes = R.string.navigation_settings;
                    break;
                case 3:
                    stringRes = R.string.navigation_purchase_unlock;
                    break;
                case 4:
                    stringRes = R.string.navigation_styles;
                    break;
            }
            textView.setText(stringRes);
            return v;
        }
    }
}
