/*
 * Stand-in for the Dropbox Sync SDK's DbxFile: an open file of the account's Dropbox, read and
 * written through streams on the folder that stands for it.
 */
package com.dropbox.sync.android;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DbxFile {

    private final File file;
    private final List<Closeable> streams = new ArrayList<Closeable>();

    DbxFile(File file) {
        this.file = file;
    }

    public FileInputStream getReadStream() throws IOException {
        FileInputStream stream = new FileInputStream(file);
        streams.add(stream);
        return stream;
    }

    /** Replaces the file's content with what is written. */
    public FileOutputStream getWriteStream() throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        streams.add(stream);
        return stream;
    }

    /** Close the file and the streams it gave. */
    public void close() {
        for (Closeable stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
                // already closed or gone: nothing left to release
            }
        }
        streams.clear();
    }
}
