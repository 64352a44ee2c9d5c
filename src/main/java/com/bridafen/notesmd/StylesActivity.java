package com.bridafen.notesmd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.bridafen.notesmd.fragments.StylesFragment;

/**
 * Pages through the nine style previews and stores the one shown as NMDPreferences.STYLE. Every
 * style but the default needs the purchase unlock.
 */
public class StylesActivity extends ToolbarActivity {
    // Positions 0 to 8 are NMDPreferences' style numbers.
    private static final int NUM_STYLES = 9;

    private SharedPreferences mPreferences;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_styles);
        mPreferences = getSharedPreferences(NMDPreferences.NAME, Context.MODE_PRIVATE);

        mPager = (ViewPager) findViewById(R.id.styles_pager);
        mPager.setAdapter(new StylesPagerAdapter(getSupportFragmentManager()));
        mPager.setCurrentItem(mPreferences.getInt(NMDPreferences.STYLE, 0));

        findViewById(R.id.styles_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseStyle(mPager.getCurrentItem());
            }
        });
    }

    /**
     * The default style can always be chosen; the others only once the unlock is bought. Before
     * that, the purchase screen opens and nothing is stored.
     */
    private void chooseStyle(int style) {
        if (style != 0 && !mPreferences.getBoolean(NMDPreferences.PURCHASE_UNLOCK, false)) {
            Toast.makeText(this, R.string.styles_locked, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, PurchaseUnlockActivity.class));
            return;
        }
        mPreferences.edit().putInt(NMDPreferences.STYLE, style).commit();
        Toast.makeText(this, R.string.styles_chosen, Toast.LENGTH_SHORT).show();
    }

    private class StylesPagerAdapter extends FragmentStatePagerAdapter {
        public StylesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return StylesFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_STYLES;
        }
    }
}
