// Stand-in for the Dropbox Sync SDK's DbxAccountManager: keeps whether an account is linked in its
// own SharedPreferences ("dropbox-stub", key "linked"), and links through DbxAuthActivity.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The app key and secret are ignored. */
public final class DbxAccountManager {
    private final Context mContext;

    private DbxAccountManager(Context context) {
        mContext = context;
    }

    /** A new manager each time, so none holds on to an older application. */
    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context.getApplicationContext());
    }

    public boolean hasLinkedAccount() {
        return mContext.getSharedPreferences("dropbox-stub", Context.MODE_PRIVATE)
                .getBoolean("linked", false);
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(mContext) : null;
    }

    /** Starts DbxAuthActivity; RESULT_OK or RESULT_CANCELED comes back for requestCode. */
    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
    }

    public void unlink() {
        setLinked(mContext, false);
    }

    static void setLinked(Context context, boolean linked) {
        context.getSharedPreferences("dropbox-stub", Context.MODE_PRIVATE).edit()
                .putBoolean("linked", linked).commit();
    }
}
