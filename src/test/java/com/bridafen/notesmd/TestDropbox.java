package com.bridafen.notesmd;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import com.dropbox.sync.android.DbxAuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The Dropbox stand-in as a user and another device see it: its link screen and its folder. */
final class TestDropbox {
    private TestDropbox() {}

    /** Taps the link screen's button with this label and gives the result code it answers. */
    static int answer(Activity linkScreen, String label) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) linkScreen.findViewById(android.R.id.content))
                .getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button
                    && ((Button) layout.getChildAt(i)).getText().toString().equals(label)) {
                layout.getChildAt(i).performClick();
            }
        }
        return shadowOf(linkScreen).getResultCode();
    }

    /** Links an account as a user does, with Allow on the link screen. */
    static void link() {
        answer(Robolectric.buildActivity(DbxAuthActivity.class).setup().get(), "Allow");
    }

    /** A file on the Dropbox side, such as "/Work/Plan.md". */
    static File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox" + path);
    }
}
