/*
 * Starts the app's launcher activity under Robolectric and prints its first screen as text. main
 * runs the one test through JUnitCore and turns the outcome into an exit code. The test finds the
 * launch intent through the package manager, sets up the activity and drains the main looper, then
 * prints the application and activity names, the title and one line per list row.
 */
package com.bridafen.notesmd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the Android host: the manifest's Application, then its launcher
 * activity, and prints what the first screen shows. Not a test: surefire doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // The runner only collects failures, so each trace is printed to stderr here before the
        // process exits.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Status 0 only for a run with no failures and 1 otherwise, so a script calling this can
        // tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        // The class name comes from the resolved launch intent, so whichever activity the manifest
        // marks as launcher is the one built. asSubclass throws at once if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks that setup posted to the main looper, so the list is read only after they
        // have run.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(activity.getApplication().getClass().getSimpleName() + ": "
                + activity.getClass().getSimpleName());
        System.out.println("== " + activity.getTitle() + " ==");
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built straight from the adapter with no recycled view, so every position
            // prints whether or not the list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + ((TextView) row.findViewById(R.id.note_title)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.note_time)).getText() + ")");
        }
    }
}
