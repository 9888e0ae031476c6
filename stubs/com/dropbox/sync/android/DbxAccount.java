/*
 * Stand-in for the Dropbox Sync SDK's DbxAccount: a linked account, whose Dropbox is a folder
 * of the app's own files on this machine.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {

    final File root;

    DbxAccount(File root) {
        this.root = root;
    }
}
