/*
 * Holds the frame path and the preview path of one cached row, as getAllframes reads them; neither
 * is checked or changed after construction.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.database;

/**
 * One stored frame: the paths of its downloaded frame file and preview file.
 */
public class DatabaseModel {

    private String uri;
    private String preview_uri;

    public DatabaseModel(String uri, String preview_uri) {
        this.uri = uri;
        this.preview_uri = preview_uri;
    }

    public String getUri() {
        return uri;
    }

    public String getPreview_uri() {
        return preview_uri;
    }
}
