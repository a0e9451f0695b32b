/*
 * Robolectric tests that drive the start screen and the editor through clicks, menu items, key
 * events, broadcasts and activity results. They then check views, dialogs, toasts, started
 * intents, saved files and database rows. Test pictures are generated as two-colour PNGs, so
 * results can be read back as pixel colours. waitUntil awaits background work by advancing the
 * main looper in 100 ms steps. Group frames are served by an in-process HTTP server and registered
 * as rows through the Parse REST API on a local server at port 1337; that server must be running
 * for the tests that call addRow.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.example.harshitagrawal1.photoeffectsforphotoshop.activity.StartScreenActivity;
import com.example.harshitagrawal1.photoeffectsforphotoshop.activity.pipFramesActivity;
import com.example.harshitagrawal1.photoeffectsforphotoshop.database.DatabaseHelper;
import com.example.harshitagrawal1.photoeffectsforphotoshop.database.DatabaseModel;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.DownloadManager;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.SandboxView;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Robolectric runs the Android framework on the JVM, so activities, views, SQLite and
 * system-service shadows work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PipFramesActivityTest {

    /**
     * The Robolectric application, used by every helper that needs files, system services or the
     * database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Static, so once the first addRow starts it on a free loopback port it serves every later
     * test in the class.
     */
    private static HttpServer images;
    /**
     * Maps request paths to PNG bytes. It is concurrent because the server's own thread reads it
     * while the test thread writes it.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * The red-left, blue-right picture that open() hands to the editor.
     */
    private File photo;
    /**
     * The active network captured on the first setOnline call, so going back online restores the
     * same instance.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // The host reports OpenGL ES 2.0, as a phone does.
        reportOpenGlEs(0x20000);
        // Written fresh before each test, so a test that replaces or deletes it does not affect
        // the next one.
        photo = picture(new File(context.getCacheDir(), "photo.png"), Color.RED, Color.BLUE);
    }

    @After
    public void tearDown() {
        // Grants the network-state permission again after each test, then calls
        // ParseReset.destroy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        ParseReset.destroy();
    }

    static void reportOpenGlEs(int version) {
        // The shadow ActivityManager hands out this configuration, so the editor reads the version
        // set here. It must be called before open() to take effect.
        final ConfigurationInfo config = new ConfigurationInfo();
        config.reqGlEsVersion = version;
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(config);
    }

    /** A 200 x 150 picture, its left half one colour and its right half the other. */
    static File picture(File file, int left, int right) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // eraseColor fills the whole bitmap with the left colour, then columns 100 to 199 are
        // overwritten. So (2, 75) has the left colour and (150, 75) the right.
        bitmap.eraseColor(left);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so decoded pixels equal the colours
            // passed in; the exact-colour assertions rely on this.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper, and the clock, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 30-second limit is wall-clock time, measured independently of the looper's fake
        // clock.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper's clock by 100 ms, running posted and delayed
            // work. The 20 ms sleep then gives real threads, such as the HTTP server or download
            // tasks, time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The colour at (x, y) of the drawable drawn at the size of the test pictures. */
    static int pixel(Drawable drawable, int x, int y) {
        final Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // The bounds stretch the drawable to 200 x 150 whatever its own size. So (100, 75) is
        // always the centre and the two-colour boundary, and (2, 75) is always inside the left
        // half.
        drawable.setBounds(0, 0, 200, 150);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    static View groupIcon(Activity activity, int group) {
        // Each child of frame_gallery is one group's item, and the item's first child is the icon
        // that receives the click. Group 2 is the third item.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.frame_gallery)).getChildAt(group)).getChildAt(0);
    }

    static void pressBack(Activity activity) {
        // Sends both halves of a back press, then idles the main looper, so any work the press
        // posts has run before the caller asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A frame of the group already in the app's cache, as a download leaves it. */
    private void cachedFrame(int group) throws Exception {
        // A solid green frame registered with the same path as both frame and preview, so the
        // group has a row to show without any server.
        final File frame = picture(new File(context.getFilesDir(), "cached" + group), Color.GREEN, Color.GREEN);
        new DatabaseHelper(context).addFrame(group, frame.getPath(), frame.getPath());
    }

    /** Puts a row of the group into the backend: a frame of each colour, served from this machine, its own preview. */
    private static void addRow(int group, int... colors) throws Exception {
        // The first call starts the image server; later calls reuse it and only add bodies.
        if (images == null) {
            images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            images.createContext("/", exchange -> {
                // Lookup is by path only. Unknown paths get 404, and a length of -1 means the
                // response has no body, so the empty write sends nothing.
                final byte[] body = served.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                exchange.getResponseBody().write(body == null ? new byte[0] : body);
                exchange.close();
            });
            images.start();
        }
        final StringJoiner urls = new StringJoiner(",");
        for (int color : colors) {
            // The path is the group plus the colour in hex, for example /3_ff00ff00 for group 3
            // and Color.GREEN, so each colour of a group has its own path.
            final String name = "/" + group + "_" + Integer.toHexString(color);
            // Every served picture passes through the same cache file. Its bytes are read at once,
            // so overwriting the file for the next colour does not change what is served.
            served.put(name, Files.readAllBytes(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "served"), color, color).toPath()));
            // The URLs of one call are joined with commas into a single string.
            urls.add("http://127.0.0.1:" + images.getAddress().getPort() + name);
        }
        // Creates the row through the Parse REST API, authenticated with the application id and
        // master key headers.
        final HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/frames").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("X-Parse-Application-Id", "photoframes");
        post.setRequestProperty("X-Parse-Master-Key", "photoframes-master");
        post.setRequestProperty("Content-Type", "application/json");
        // One row carries several comma-joined URLs, and the same list is sent as frame and
        // preview URLs. addRow(3, GREEN, YELLOW) then addRow(3, CYAN, MAGENTA, BLACK) gives 2 + 3
        // = 5 frames, which is the count the gallery tests expect.
        post.getOutputStream().write(String.format("{\"group_id\":\"%d\",\"url\":\"%s\",\"preview_url\":\"%s\"}",
                group, urls, urls).getBytes(StandardCharsets.UTF_8));
        // 201 means the row was created. Any other answer fails the test before the editor opens.
        assertEquals(201, post.getResponseCode());
    }

    /** The frames shown in the extra gallery, once the spinner is gone. */
    private static List<ImageView> thumbnails(Activity activity) {
        final ViewGroup extra = activity.findViewById(R.id.frame_gallery_extra);
        final List<ImageView> thumbnails = new ArrayList<>();
        for (int i = 0; i < extra.getChildCount(); i++) {
            // The spinner is a ProgressBar, not a ViewGroup, so it is skipped while loading. Every
            // other child is an item whose first child is the thumbnail.
            if (extra.getChildAt(i) instanceof ViewGroup) {
                thumbnails.add((ImageView) ((ViewGroup) extra.getChildAt(i)).getChildAt(0));
            }
        }
        return thumbnails;
    }

    private void setOnline(boolean online) {
        final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The network is captured before the first change. Once offline, the active network is
        // null and could not be read back.
        if (network == null) {
            network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }
        // A null active network is what isNetworkAvailable reports as offline.
        connectivity.setActiveNetworkInfo(online ? network : null);
    }

    private pipFramesActivity open() {
        // setup() runs create, start, resume and makes the activity visible, so views are laid
        // out. The photo is passed as a file Uri, as the start screen passes its copy.
        return Robolectric.buildActivity(pipFramesActivity.class,
                new Intent(context, pipFramesActivity.class).setData(Uri.fromFile(photo))).setup().get();
    }

    @Test
    public void pickingAPhotoOpensTheEditorOnACopy() throws Exception {
        // The start screen's content view is the bare button, so it is the first child of
        // android.R.id.content.
        final StartScreenActivity start = Robolectric.setupActivity(StartScreenActivity.class);
        final ShadowActivity shadow = shadowOf(start);
        ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click must have asked for a result with an ACTION_PICK intent.
        final ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with the photo's file Uri. onActivityResult copies it and starts the
        // editor.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        final Intent editor = shadow.getNextStartedActivity();
        assertEquals(pipFramesActivity.class.getName(), editor.getComponent().getClassName());
        // The copy must be a different file, in the files directory, with byte-for-byte the same
        // content.
        final File copy = new File(editor.getData().getPath());
        assertNotEquals(photo, copy);
        assertEquals(context.getFilesDir(), copy.getParentFile());
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void editorShowsThePictureTheToolbarTheGroupsAndTheButtons() throws Exception {
        final pipFramesActivity activity = open();
        final Toolbar toolbar = activity.findViewById(R.id.frameLayout_toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_pipshare));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_pipsave));
        final ImageView picture = activity.findViewById(R.id.touchimgvw_frame);
        // The picture is decoded in the background, so its drawable may be null right after setup.
        waitUntil(() -> picture.getDrawable() != null);

        final ViewGroup groups = activity.findViewById(R.id.frame_gallery);
        assertEquals(7, groups.getChildCount());
        // The last group's icon having a drawable is taken as the sign that the group icons have
        // loaded, before the badges are checked.
        waitUntil(() -> ((ImageView) ((ViewGroup) groups.getChildAt(6)).getChildAt(0)).getDrawable() != null);
        for (int i = 0; i < 7; i++) {
            // Only items 2, 3 and 6 may show the new badge; every other item must hide it.
            final boolean badge = i == 2 || i == 3 || i == 6;
            assertEquals(badge, groups.getChildAt(i).findViewById(R.id.frame_new_view).getVisibility() == View.VISIBLE);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_gallery).getVisibility());
        // isShown needs the view and all its ancestors to be visible, so all four buttons must be
        // on screen when the editor opens.
        for (int id : new int[]{R.id.imgbtn_effects, R.id.imgbtn_frame, R.id.imgbtn_reset, R.id.imgbtn_blur}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void editorWithoutOpenGlEs2ToastsAndFinishes() {
        // Reports a version below the 2.0 set in setUp. The editor must refuse before setup()
        // returns.
        reportOpenGlEs(0x10000);
        final pipFramesActivity activity = open();
        assertEquals("Editor is not supported in this device.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void effectsOpensTheEditorAndItsResultReplacesThePreview() throws Exception {
        final pipFramesActivity activity = open();
        // The effects button must start the effects editor for a result, with request code 210 and
        // the photo's Uri as data.
        activity.findViewById(R.id.imgbtn_effects).performClick();
        final ShadowActivity.IntentForResult effects = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FeatherActivity.class.getName(), effects.intent.getComponent().getClassName());
        assertEquals(210, effects.requestCode);
        assertEquals(Uri.fromFile(photo), effects.intent.getData());

        final File edited = picture(new File(context.getCacheDir(), "edited.png"), Color.GREEN, Color.GREEN);
        // A green result picture. Once it is loaded, pixel (10, 10) of the preview changes from
        // the photo's red to green, which shows the preview was replaced.
        shadowOf(activity).receiveResult(effects.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
        final ImageView picture = activity.findViewById(R.id.touchimgvw_frame);
        waitUntil(() -> picture.getDrawable() != null && pixel(picture.getDrawable(), 10, 10) == Color.GREEN);
    }

    @Test
    public void blurShowsTheBlurredPictureAndADraggableOneThenTheFrameGalleryTakesItsPlace() throws Exception {
        final pipFramesActivity activity = open();
        final ImageView picture = activity.findViewById(R.id.touchimgvw_frame);
        final ViewGroup main = activity.findViewById(R.id.pip_mainlayout);
        // The blur is computed in the background: until then the button does nothing.
        waitUntil(() -> {
            // The click is retried on every round until the blur is ready. The picture turning
            // GONE marks that the blur was applied.
            activity.findViewById(R.id.imgbtn_blur).performClick();
            return picture.getVisibility() == View.GONE;
        });
        final Drawable blurred = main.getBackground();
        // (100, 75) lies on the red/blue boundary, where blurring mixes both colours into an
        // opaque pixel. (2, 75) is deep in the red half and stays mostly red, which shows a blur
        // rather than a flat fill.
        final int edge = pixel(blurred, 100, 75), left = pixel(blurred, 2, 75);
        assertEquals(255, Color.alpha(edge));
        assertTrue(Color.red(edge) > 40 && Color.blue(edge) > 40);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);

        // The draggable picture is the last child the blur added to the main layout.
        final View sandbox = main.getChildAt(main.getChildCount() - 1);
        assertTrue(sandbox instanceof SandboxView);
        // Idling lets the new view be measured and laid out. drawn() sizes its bitmap from the
        // view's width and height, which are 0 before layout.
        shadowOf(Looper.getMainLooper()).idle();
        final Bitmap before = drawn(sandbox);
        assertEquals(Color.RED, before.getPixel(5, 5));
        // Down at (10, 10) and a move to (60, 40) translate the picture by (50, 30). Pixel (5, 5)
        // is then outside the picture and transparent, while (55, 35) shows the red corner that
        // was at (5, 5).
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        final Bitmap after = drawn(sandbox);
        assertEquals(0, Color.alpha(after.getPixel(5, 5)));
        assertEquals(Color.RED, after.getPixel(55, 35));

        // The frame button puts the blurred picture behind the picture and opens the groups.
        activity.findViewById(R.id.imgbtn_frame).performClick();
        // After the frame button, the sandbox is gone from the layout but its blurred bitmap
        // remains the layout's background.
        assertTrue(main.indexOfChild(sandbox) < 0);
        assertEquals(((BitmapDrawable) blurred).getBitmap(), ((BitmapDrawable) main.getBackground()).getBitmap());
        assertEquals(View.VISIBLE, picture.getVisibility());
        waitUntil(() -> activity.findViewById(R.id.frame_gallery).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_gallery).getVisibility());

        // A picture handed over as a gallery's content Uri blurs as well.
        Robolectric.setupContentProvider(Gallery.class, "media");
        final pipFramesActivity gallery = Robolectric.buildActivity(pipFramesActivity.class, new Intent(context, pipFramesActivity.class)
                .setData(Uri.parse("content://media/external/images/media/1"))).setup().get();
        waitUntil(() -> {
            gallery.findViewById(R.id.imgbtn_blur).performClick();
            return gallery.findViewById(R.id.touchimgvw_frame).getVisibility() == View.GONE;
        });
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup galleryMain = gallery.findViewById(R.id.pip_mainlayout);
        // Red at (5, 5) is the photo's left half, so the path read from the DATA column was
        // decoded and shown.
        assertEquals(Color.RED, drawn(galleryMain.getChildAt(galleryMain.getChildCount() - 1)).getPixel(5, 5));
    }

    /** A gallery that holds the test photo, as MediaStore answers. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever Uri, projection or selection is asked, it answers one row whose DATA column
         * holds photo.png in the cache directory.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), "photo.png").getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Bitmap drawn(View view) {
        // The bitmap takes the view's laid-out size. A view that has not been laid out has width
        // 0, and createBitmap throws for that size.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void resetClearsTheAppliedFrameAndNoKeepsIt() throws Exception {
        // Group 2 gets a cached frame, so its thumbnail exists without the server.
        cachedFrame(2);
        final pipFramesActivity activity = open();
        final ViewGroup main = activity.findViewById(R.id.pip_mainlayout);
        // Three children mark that the blur has added its sandbox; the click is retried until the
        // blur is ready.
        waitUntil(() -> {
            activity.findViewById(R.id.imgbtn_blur).performClick();
            return main.getChildCount() == 3;
        });
        activity.findViewById(R.id.imgbtn_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitdialogbtn_close).performClick();
        // After the reset dialog is closed without resetting, a second blur click must not add
        // another sandbox, so the count stays at 3.
        activity.findViewById(R.id.imgbtn_blur).performClick();
        assertEquals(3, main.getChildCount());

        // Opening group 2 and tapping its first thumbnail puts the cached frame on framell as its
        // background.
        activity.findViewById(R.id.imgbtn_frame).performClick();
        groupIcon(activity, 2).performClick();
        final ViewGroup extra = activity.findViewById(R.id.frame_gallery_extra);
        ((ViewGroup) extra.getChildAt(0)).getChildAt(0).performClick();
        final View frame = activity.findViewById(R.id.framell);
        assertNotNull(frame.getBackground());

        activity.findViewById(R.id.imgbtn_reset).performClick();
        // Closing the dialog again keeps the frame.
        ShadowDialog.getLatestDialog().findViewById(R.id.exitdialogbtn_close).performClick();
        assertNotNull(frame.getBackground());

        // Only the dialog's Reset button clears the frame and the blurred background, shows the
        // picture again and dismisses the dialog.
        activity.findViewById(R.id.imgbtn_reset).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final Button reset = dialog.findViewById(R.id.exitdialogButtonok);
        assertEquals("Reset", reset.getText().toString());
        reset.performClick();
        assertEquals(null, frame.getBackground());
        assertEquals(null, activity.findViewById(R.id.pip_mainlayout).getBackground());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.touchimgvw_frame).getVisibility());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void saveWithoutAFrameAsksThenWritesTheLayoutAsAJpegAndGoesToTheStartScreen() throws Exception {
        // The save writes under the external storage directory, so storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final pipFramesActivity activity = open();
        final ImageView picture = activity.findViewById(R.id.touchimgvw_frame);
        waitUntil(() -> picture.getDrawable() != null);
        // Where the folder can't be made, the save says so and leaves nothing to scan or share.
        final File blocker = new File(Environment.getExternalStorageDirectory(), "PhotoEditor");
        // A plain file with the folder's name makes creating the folder fail.
        assertTrue(blocker.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.action_pipsave);
        ShadowDialog.getLatestDialog().findViewById(R.id.framealertdialogbtn_close).performClick();
        // Even a failed save starts the next activity; this call consumes that intent so later
        // checks see only new ones.
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
        // No broadcast at all, so no media scan was requested for a file that was never written.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // A failed save does not count as saved, so sharing is still refused.
        shadowOf(activity).clickMenuItem(R.id.action_pipshare);
        assertEquals("Please save before share", ShadowToast.getTextOfLatestToast());
        assertTrue(blocker.delete());

        // With the blocker gone, closing the confirm dialog lets the save go on, and a progress
        // dialog shows while the file is written.
        shadowOf(activity).clickMenuItem(R.id.action_pipsave);
        ShadowDialog.getLatestDialog().findViewById(R.id.framealertdialogbtn_close).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // peek leaves the intent in place, so the next line can take and check it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(StartScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final File[] saved = new File(Environment.getExternalStorageDirectory(), "PhotoEditor").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
        final byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the content is JPEG and not just named
        // like it.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        final Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        final View main = activity.findViewById(R.id.pip_mainlayout);
        // The image has the main layout's width, so the layout itself was drawn. A pixel just left
        // of its centre is red, from the photo's left half.
        assertEquals(main.getWidth(), image.getWidth());
        assertTrue(Color.red(image.getPixel(main.getWidth() / 2 - 5, main.getHeight() / 2)) > 200);
        // The media scanner must be pointed at exactly the saved file.
        final Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareBeforeSaveSendsTheOriginalToWhatsappOrAsksToInstallIt() {
        final pipFramesActivity activity = open();
        // Before any save, share shows a toast and offers a dialog.
        shadowOf(activity).clickMenuItem(R.id.action_pipshare);
        assertEquals("Please save before share", ShadowToast.getTextOfLatestToast());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The first dialog button sends the original photo as image/png to one messenger's
        // package.
        dialog.findViewById(R.id.dialogsave_sharetowhatsapp).performClick();
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With checkActivities(true), starting an activity that no installed app resolves throws,
        // as on a device without that messenger. The editor must answer with a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.dialogsave_sharetowhatsapp).performClick();
        assertEquals("Please Install Whatsapp Messenger", ShadowToast.getTextOfLatestToast());
        // The other dialog button must report Saved.
        dialog.findViewById(R.id.dialogsave_sharetosave).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsOutOfTheGalleriesThenFinishes() throws Exception {
        // A cached frame for group 2 lets its thumbnails open without the server.
        cachedFrame(2);
        final pipFramesActivity activity = open();
        final View buttons = activity.findViewById(R.id.btn_gallery), groups = activity.findViewById(R.id.frame_gallery),
                extra = activity.findViewById(R.id.frame_gallery_extra);
        activity.findViewById(R.id.imgbtn_frame).performClick();
        waitUntil(() -> groups.getVisibility() == View.VISIBLE);
        groupIcon(activity, 2).performClick();
        waitUntil(() -> extra.getVisibility() == View.VISIBLE);

        // Each back press closes one level: first the thumbnails, then the groups, which brings
        // the buttons back. Only a press at the buttons finishes the activity.
        pressBack(activity);
        assertEquals(View.GONE, extra.getVisibility());
        assertEquals(View.VISIBLE, groups.getVisibility());
        pressBack(activity);
        assertEquals(View.GONE, groups.getVisibility());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void groupFramesComeFromParseOnlineAndFromTheCacheOffline() throws Exception {
        // Two rows for group 3, with 2 and 3 colours; splitting and merging them correctly gives
        // five frames.
        addRow(3, Color.GREEN, Color.YELLOW);
        addRow(3, Color.CYAN, Color.MAGENTA, Color.BLACK);
        final pipFramesActivity activity = open();
        activity.findViewById(R.id.imgbtn_frame).performClick();
        final ViewGroup extra = activity.findViewById(R.id.frame_gallery_extra);
        groupIcon(activity, 3).performClick();
        // Right after the click, the first child is a spinner, until the rows and images arrive.
        assertTrue(extra.getChildAt(0) instanceof ProgressBar);
        waitUntil(() -> thumbnails(activity).size() == 5 && thumbnails(activity).stream().allMatch(t -> t.getDrawable() != null));
        assertEquals(5, extra.getChildCount());
        // All five frames were downloaded and stored, one row each.
        assertEquals(5, new DatabaseHelper(context).getAllframes(3).size());
        final Set<Integer> colors = new HashSet<>(Arrays.asList(Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK));
        // Five thumbnails showing five distinct colours means each frame appears exactly once,
        // with none stored twice or in another frame's place.
        waitUntil(() -> thumbnails(activity).stream().map(t -> pixel(t.getDrawable(), 5, 5)).collect(Collectors.toSet()).equals(colors));

        // Offline, group 3 is served from its five cached rows.
        setOnline(false);
        groupIcon(activity, 3).performClick();
        assertEquals(5, thumbnails(activity).size());
        // Group 4 has no cache, so offline its gallery is emptied and the no-network string is
        // shown.
        groupIcon(activity, 4).performClick();
        assertEquals(0, extra.getChildCount());
        assertEquals(context.getString(R.string.netconnectionnot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thumbnailAppliesItsFrameAtThePictureSizeAndAGoneFrameIsFetchedAgain() throws Exception {
        // Group 1 gets a green frame and a blue frame.
        addRow(1, Color.GREEN, Color.BLUE);
        final pipFramesActivity activity = open();
        activity.findViewById(R.id.imgbtn_frame).performClick();
        groupIcon(activity, 1).performClick();
        waitUntil(() -> thumbnails(activity).size() == 2);
        // Rows come back in id order, which is download order, so index 1 is the blue frame.
        final List<DatabaseModel> frames = new DatabaseHelper(context).getAllframes(1);
        thumbnails(activity).get(1).performClick();
        final View picture = activity.findViewById(R.id.touchimgvw_frame), frame = activity.findViewById(R.id.framell);
        assertTrue(picture.getWidth() > 0);
        // The frame view is sized exactly to the picture view.
        assertEquals(picture.getWidth(), frame.getLayoutParams().width);
        assertEquals(picture.getHeight(), frame.getLayoutParams().height);
        // Top-left pixels are compared, so the frame view's background must come from the stored
        // file at index 1.
        assertEquals(BitmapFactory.decodeFile(frames.get(1).getUri()).getPixel(0, 0),
                ((BitmapDrawable) frame.getBackground()).getBitmap().getPixel(0, 0));

        // Deleting the first stored frame file and tapping its thumbnail must make the editor
        // download it again to the same path.
        final File gone = new File(frames.get(0).getUri());
        assertTrue(gone.delete());
        thumbnails(activity).get(0).performClick();
        waitUntil(() -> BitmapFactory.decodeFile(gone.getPath()) != null);

        // Leaving for the effects editor with a frame on keeps the picture it is given.
        activity.findViewById(R.id.imgbtn_effects).performClick();
        // Pauses the activity as the effects editor comes to the front; after half a second the
        // photo must still exist.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Thread.sleep(500);
        assertTrue(photo.exists());
    }

    @Test
    public void lostNetworkToastsAndItsReturnFetchesTheCurrentGroupAgain() throws Exception {
        // Group 5 has two frames on the server and nothing cached.
        addRow(5, Color.GREEN, Color.RED);
        final pipFramesActivity activity = open();
        activity.findViewById(R.id.imgbtn_frame).performClick();
        // Going offline before the group click means the click fetches nothing.
        setOnline(false);
        groupIcon(activity, 5).performClick();
        // Toasts are counted before the broadcast, so exactly one new toast can be detected.
        final int toasts = ShadowToast.shownToastCount();
        // A connectivity broadcast while offline must add exactly one toast, with the no-network
        // text.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.netconnectionnot), ShadowToast.getTextOfLatestToast());

        // Back online, the same broadcast must fetch the group last clicked again; its two frames
        // appear and are stored.
        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> thumbnails(activity).size() == 2);
        assertEquals(2, new DatabaseHelper(context).getAllframes(5).size());
    }

    @Test
    public void aFailedDownloadStoresNothingAndReportsFailure() throws Exception {
        // A path that the port 1337 server does not serve. The same one-item list is used for
        // frames and previews.
        final ArrayList<String> missing = new ArrayList<>(Arrays.asList("http://127.0.0.1:1337/missing"));
        final DatabaseHelper dbhelper = new DatabaseHelper(context);
        final Boolean[] result = new Boolean[1];
        // The lambda records the status. Group 7 is used by no other test, so its row count starts
        // at 0.
        new DownloadManager((status, id) -> result[0] = status, missing, dbhelper, 7, context.getFilesDir(), missing).execute();
        waitUntil(() -> result[0] != null);
        assertFalse(result[0]);
        // The first frame fails before any addFrame call, so group 7 has no row.
        assertEquals(0, dbhelper.getAllframes(7).size());
    }
}
