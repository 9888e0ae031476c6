/*
 * Stand-in for the Dropbox Sync SDK's DbxAccountManager (no registry serves the SDK, and Dropbox
 * can't be reached here): a small working replacement, with only the members the app calls.
 * The sign-in is a plain stand-in: startLink links an account whose Dropbox is a folder of the
 * app's own files, and asks the activity for the sign-in's answer with startActivityForResult.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class DbxAccountManager {

    /** What the stand-in's sign-in asks for; the answer comes back to onActivityResult. */
    private static final String ACTION_LINK = "com.dropbox.sync.android.LINK";

    private static DbxAccountManager instance;

    private final Context context;
    private DbxAccount linkedAccount;

    private DbxAccountManager(Context context) {
        this.context = context;
    }

    /** One account manager per application. */
    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DbxAccountManager(app);
        }
        return instance;
    }

    public boolean hasLinkedAccount() {
        return linkedAccount != null;
    }

    public DbxAccount getLinkedAccount() {
        return linkedAccount;
    }

    public void startLink(Activity activity, int requestCode) {
        linkedAccount = new DbxAccount(new File(context.getFilesDir(), "Dropbox"));
        activity.startActivityForResult(new Intent(ACTION_LINK), requestCode);
    }
}
