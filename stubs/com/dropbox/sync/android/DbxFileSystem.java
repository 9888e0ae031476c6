/*
 * Stand-in for the Dropbox Sync SDK's DbxFileSystem: the account's Dropbox as a folder on this
 * machine. Failures are IOExceptions, as the SDK's are.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DbxFileSystem {

    private final File root;

    private DbxFileSystem(File root) {
        this.root = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws IOException {
        if (!account.root.isDirectory() && !account.root.mkdirs()) {
            throw new IOException("Can't reach the Dropbox of this account");
        }
        return new DbxFileSystem(account.root);
    }

    public boolean exists(DbxPath path) {
        return file(path).exists();
    }

    public boolean isFile(DbxPath path) {
        return file(path).isFile();
    }

    public boolean isFolder(DbxPath path) {
        return file(path).isDirectory();
    }

    /** Create a new file; it must not exist yet. */
    public DbxFile create(DbxPath path) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        if (!file.createNewFile()) {
            throw new IOException("'" + path + "' already exists");
        }
        return new DbxFile(file);
    }

    /** Open an existing file. */
    public DbxFile open(DbxPath path) throws IOException {
        File file = file(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("'" + path + "' is not a file");
        }
        return new DbxFile(file);
    }

    private File file(DbxPath path) {
        return new File(root, path.toString());
    }
}
