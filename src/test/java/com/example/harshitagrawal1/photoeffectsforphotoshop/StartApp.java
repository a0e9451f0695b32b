/*
 * Walks the app from launcher to editor in one test: start() drives each screen through
 * Robolectric's shadows and calls screenshot() once that screen has settled, while
 * PipFramesActivityTest supplies the GL report and the polling wait.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.harshitagrawal1.photoeffectsforphotoshop.activity.StartScreenActivity;
import com.example.harshitagrawal1.photoeffectsforphotoshop.activity.pipFramesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a person would: the launcher opens the start screen,
 * the photo named by -Dphoto is picked, and the editor opens on it. Each screen is written to
 * target/ as a PNG. Run by `build/run.sh start PHOTO`, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so the reported OpenGL ES level is already in place
        // when they set up.
        PipFramesActivityTest.reportOpenGlEs(0x20000);
        final StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        screenshot(start, "start-screen");
        ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0).performClick();
        final ShadowActivity.IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
        // Answers that pick with a file Uri for -Dphoto; without the property, new File(null)
        // throws NullPointerException.
        shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(System.getProperty("photo")))));

        // The start screen reacts to the result by starting the editor, and that started intent is
        // replayed here.
        final pipFramesActivity editor = Robolectric.buildActivity(pipFramesActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        final ViewGroup groups = editor.findViewById(R.id.frame_gallery);
        assertEquals(7, groups.getChildCount());
        // Images load after setup, so this waits for the main frame and the first image of the
        // last of the seven groups.
        PipFramesActivityTest.waitUntil(() -> ((ImageView) editor.findViewById(R.id.touchimgvw_frame)).getDrawable() != null
                && ((ImageView) ((ViewGroup) groups.getChildAt(6)).getChildAt(0)).getDrawable() != null);
        screenshot(editor, "editor");
        editor.findViewById(R.id.imgbtn_frame).performClick();
        PipFramesActivityTest.waitUntil(() -> groups.getVisibility() == View.VISIBLE);
        screenshot(editor, "editor-frame-groups");
    }

    /**
     * Draws the whole window into a bitmap of its laid-out size and writes it as target/NAME.png;
     * target must already exist, or FileOutputStream throws.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
