// Stand-in for the Dropbox Sync SDK's DbxAccount: the linked account; it carries the application
// context, from which DbxFileSystem.forAccount finds its folders.
package com.dropbox.sync.android;

import android.content.Context;

public final class DbxAccount {
    private final Context mContext;

    DbxAccount(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }
}
