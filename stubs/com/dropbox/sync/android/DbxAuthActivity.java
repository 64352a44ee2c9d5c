// Stand-in for the Dropbox Sync SDK's DbxAuthActivity: a plain link screen in place of Dropbox's
// sign-in. Allow links and answers RESULT_OK; Cancel or Back answers RESULT_CANCELED.
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The view is built in code: the stand-in has no resources. */
public class DbxAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Link Notes.md to this machine's Dropbox folder?");
        layout.addView(text);
        layout.addView(button("Allow", RESULT_OK));
        layout.addView(button("Cancel", RESULT_CANCELED));
        setContentView(layout);
    }

    private Button button(String label, int result) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            if (result == RESULT_OK) DbxAccountManager.setLinked(this, true);
            setResult(result);
            finish();
        });
        return button;
    }
}
