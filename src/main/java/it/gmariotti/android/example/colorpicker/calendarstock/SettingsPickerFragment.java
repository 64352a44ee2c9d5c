/*
 * Shows a settings screen whose preferences are inflated from the calendar color XML resource when
 * the fragment is created.
 */
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bridafen.notesmd.R;

public class SettingsPickerFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must run before adding preferences, since it sets up the fragment's
        // preference manager.
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_calendarcolor);
    }

}
