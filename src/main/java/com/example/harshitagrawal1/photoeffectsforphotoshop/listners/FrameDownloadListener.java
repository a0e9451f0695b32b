/*
 * DownloadManager calls this from onPostExecute and passes its group id as id.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.listners;

/**
 * Told when the frames of a group have been downloaded and stored (status true), or not.
 */
public interface FrameDownloadListener {
    void downloadcomplete(boolean status, int id);
}
