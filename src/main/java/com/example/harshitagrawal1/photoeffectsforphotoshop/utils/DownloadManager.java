/*
 * An AsyncTask whose doInBackground walks mlist and preview_list by index on a worker thread. It
 * streams each URL into a file in directory, named by kind, group and index, and adds a row to
 * dbhelper once both files of an index are written. onPostExecute then hands the Boolean outcome
 * and group_id to the listener on the main thread. The first exception of any kind stops the loop
 * and makes the outcome false.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.example.harshitagrawal1.photoeffectsforphotoshop.database.DatabaseHelper;
import com.example.harshitagrawal1.photoeffectsforphotoshop.listners.FrameDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the frames of one group and their previews into a directory, stores a row per frame
 * and tells the listener whether all of it worked.
 */
public class DownloadManager extends AsyncTask<Void, Void, Boolean> {

    private FrameDownloadListener listener;
    /**
     * The lists run in parallel: index i of preview_list is the preview of index i of mlist. If
     * preview_list is shorter, the run ends with an exception and false.
     */
    private ArrayList<String> mlist, preview_list;
    private DatabaseHelper dbhelper;
    private int group_id;
    /**
     * Files are written straight into this directory, so it must already exist; FileOutputStream
     * does not create it.
     */
    private File directory;

    public DownloadManager(FrameDownloadListener listener, ArrayList<String> mlist, DatabaseHelper dbhelper,
                           int group_id, File directory, ArrayList<String> preview_list) {
        this.listener = listener;
        this.mlist = mlist;
        this.dbhelper = dbhelper;
        this.group_id = group_id;
        this.directory = directory;
        this.preview_list = preview_list;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            for (int i = 0; i < mlist.size(); i++) {
                // The group id in the names keeps the files of two groups apart.
                final File frame = download(mlist.get(i), new File(directory, "frame_" + group_id + "_" + i));
                final File preview = download(preview_list.get(i), new File(directory, "preview_" + group_id + "_" + i));
                // A row is added only after both of its files are written. A failure at index i
                // leaves the rows for indexes 0 to i-1 stored and returns false.
                dbhelper.addFrame(group_id, frame.getPath(), preview.getPath());
            }
            return true;
        } catch (final Exception e) {
            Log.e("DownloadManager", "download failed", e);
            return false;
        }
    }

    private File download(String url, File file) throws Exception {
        // Whitespace around the URL is trimmed before parsing. A malformed URL, or an HTTP error
        // status from openStream, throws and ends the whole run.
        try (InputStream in = new URL(url.trim()).openStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // Runs on the main thread. status is never null, because doInBackground returns only true
        // or false.
        listener.downloadcomplete(status, group_id);
    }
}
