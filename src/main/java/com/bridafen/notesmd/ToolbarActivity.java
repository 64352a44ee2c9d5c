package com.bridafen.notesmd;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * A screen whose layout holds a Toolbar (toolbar_actionbar) as its action bar, with Up closing
 * the screen.
 */
public abstract class ToolbarActivity extends ActionBarActivity {

    protected void setContentViewWithToolbar(int layoutResId) {
        setContentView(layoutResId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
