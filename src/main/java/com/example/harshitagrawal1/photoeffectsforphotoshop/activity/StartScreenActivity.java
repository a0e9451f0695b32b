/*
 * Shows a single button that fires a pick intent for images. The chosen image's bytes are streamed
 * into a new file in the app's files directory, and the editor activity is started with a file Uri
 * of that copy. If the copy fails, the error is logged and the user stays on this screen.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher, and the screen a save returns to: the user picks a photo, and the editor opens on
 * a working copy of it in the app's files, since the editor deletes its input once framed.
 */
public class StartScreenActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that ties the pick result back to this screen's own request.
     */
    private static final int PICK_IMAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button is built in code and is the whole content view, with no layout resource.
        final Button pickbtn = new Button(this);
        pickbtn.setText("Pick a photo");
        pickbtn.setOnClickListener(this);
        setContentView(pickbtn);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no result data, leaves the screen as it is.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // The name is the current time in milliseconds plus a fixed .jpg suffix, whatever
            // format the picked image has.
            final File copy = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the n bytes actually read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (final Exception e) {
                Log.e("StartScreenActivity", "the picked photo can't be read", e);
                return;
            }
            // The editor gets the copy, never the picked source, so the picked image is not
            // touched.
            startActivity(new Intent(this, pipFramesActivity.class).setData(Uri.fromFile(copy)));
        }
    }
}
