/*
 * Lets the user place a picked photo in downloadable frames or over a blurred copy of itself, then
 * saves the composed layout as an image and offers share targets. onCreate loads the photo named
 * by the launching intent's data, starts a background blur of that same file and builds the
 * frame-group thumbnails. Tapping a group shows frames cached in DatabaseHelper; when none are
 * stored, it queries Parse, hands the URLs to DownloadManager and shows the frames from
 * downloadcomplete. Flags such as ispictureframed, isblurframe and isframeclicked carry state
 * between the handlers, and saving runs through DoAsynk, which captures mainlayout on the UI
 * thread before opening StartScreenActivity.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.bumptech.glide.Glide;
import com.example.harshitagrawal1.photoeffectsforphotoshop.R;
import com.example.harshitagrawal1.photoeffectsforphotoshop.database.DatabaseHelper;
import com.example.harshitagrawal1.photoeffectsforphotoshop.database.DatabaseModel;
import com.example.harshitagrawal1.photoeffectsforphotoshop.listners.FrameDownloadListener;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.BlurImage;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.DownloadManager;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.SandboxView;
import com.example.harshitagrawal1.photoeffectsforphotoshop.utils.SessionManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the four tool buttons and as the FrameDownloadListener handed to
 * DownloadManager in saveFramesData, so download results arrive through downloadcomplete on this
 * same instance.
 */
public class pipFramesActivity extends BaseActivity implements View.OnClickListener, FrameDownloadListener {





    private String TAG = "pipframeactivity";

    private Toolbar toolbar;


    /**
     * Starts as the Images folder under app-internal files. Frames are downloaded into it and the
     * effects editor is told to write there. saveBitmap replaces it with an app-private
     * PhotoEditor directory when external storage is not mounted, so later downloads go to that
     * directory instead.
     */
    private File directory;
    private ImageViewTouch pic_imageview;
    private RelativeLayout mainlayout;
    private DatabaseHelper dbhelper;
    /**
     * Written by the loadblur background thread. It stays null until that thread finishes, and
     * also if decoding or blurring throws, so the frame, blur and alert handlers check it before
     * use.
     */
    private Bitmap blurred;
    private ImageButton effectbtn, framebtn, resetbtn, blurbtn;
    private FrameLayout frame_layout;
    private LinearLayout frame_gallery, overlay_gallery, pic_btn_gallery, frame_galley_extra;
    private RelativeLayout gallery_layout;
    /**
     * Set when a frame image is applied and cleared by blur and reset. It decides whether save
     * resizes the layout and whether finishing deletes the input file.
     */
    private boolean ispictureframed;
    /**
     * isblurframe is true while a SandboxView for the blur is held in sandboxview.
     */
    private boolean isblurframe, isframeloaded;
    private BlurImage blurimage;
    private Animation animhidebtn, animshowbtndown, animshowbtnup, animsgallerybtn, anim_btnapply, anim_bottom_show;
    private int screenheight = 0, screenwidth = 0;
    private MenuItem share_item, save_item;

    /**
     * Launching intent's data, read in getIntentExtra. saveDialog falls back to its path when
     * nothing has been saved yet.
     */
    private Uri imageuri;
    /**
     * Size of pic_imageview as recorded by the last setFrameParams call. Both are zero until that
     * first call, and saveBitmap uses them to force mainlayout's size when a frame is applied.
     */
    private int layoutheight, layoutwidth;
    /**
     * SandboxView showing the input photo for the blur layout. It is attached to mainlayout by the
     * blur button and detached by the frame button, the frame alert's ok button and reset.
     */
    private View sandboxview;

    /**
     * Path of the last saved image, or null after a failed save. The share rows in saveDialog
     * build their file URI from it, and DoAsynk reopens it once after saving.
     */
    private String sendingimagepath;

    /**
     * Screen width clamped into the range 550 to 1000 in onCreate.
     */
    private int resolution = 0;
    /**
     * Read in DoAsynk.onPostExecute: the saved file is opened only while this is zero, and the
     * increment there keeps it to the first successful open.
     */
    private int counter = 0;
    /**
     * Set once the receiver has seen the network drop. After that, every reconnect triggers
     * loadFrames_url for group_id, since nothing sets it back to false.
     */
    private boolean connectionsbetween;
    /**
     * True once the frame tool has been opened, either by the frame button or by the frame alert's
     * ok button. Until then the save menu item shows framealertdialog instead of saving.
     */
    private boolean isframeclicked = false;
    private Button purchase_btn;

    private String[] SKU_PREMIUM = new String[]{"2_frame", "3_frame", "6_frame"};
    private boolean frame2_purchased;
    private boolean frame3_purchased;
    /**
     * Holds the id of the last tapped group among 2, 3 and 6 whose purchase checks in
     * setIcon_frame did not both pass.
     */
    private int sku_clicked;
    private boolean frame6_purchased=false;
    private AdView adview;

    private SessionManager sessionManager;
    /**
     * Id of the frame group tapped last. downloadcomplete, displayFrames and the connectivity
     * receiver reuse it when they need to fetch frames again.
     */
    private int group_id;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frameslayout);

        toolbar = (Toolbar) findViewById(R.id.frameLayout_toolbar);
        dbhelper = new DatabaseHelper(getApplicationContext());
        setSupportActionBar(toolbar);
        blurimage = new BlurImage(getApplicationContext());

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0. finish() only schedules the close, so the rest of onCreate still runs before the
        // activity goes away.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (!supportsEs2) {
            Toast.makeText(getApplicationContext(), "Editor is not supported in this device.", Toast.LENGTH_LONG).show();
            finish();
        }

        adview =(AdView)findViewById(R.id.pip_adview);
        final AdRequest adRequest = new AdRequest.Builder()



                .build();
        // Loads a banner into pip_adview using a request built with default settings.
        adview.loadAd(adRequest);

        sessionManager = new SessionManager(getApplicationContext());
        {
            final DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenheight = displaymetrics.heightPixels;
            screenwidth = displaymetrics.widthPixels;
            // For example, a 480-pixel-wide screen gives 550, a 720-pixel screen keeps 720, and a
            // 1440-pixel screen gives 1000.
            if (screenwidth < 550) {
                resolution = 550;
            } else {
                if (screenwidth > 1000) {
                    resolution = 1000;
                } else {
                    resolution = screenwidth;
                }
            }
        }
        directory = new File(getFilesDir() + "/Images");

        toolbar.setNavigationIcon(R.drawable.ic_big_back);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        // The layout starts with the tool buttons and the gallery area showing, while the
        // frame-group strip is hidden. Animationview swaps the buttons for the strip when the
        // frame tool opens.
        pic_btn_gallery = (LinearLayout) findViewById(R.id.btn_gallery);
        pic_btn_gallery.setVisibility(View.VISIBLE);
        frame_layout = (FrameLayout) findViewById(R.id.framell);
        frame_gallery = (LinearLayout) findViewById(R.id.frame_gallery);
        gallery_layout = (RelativeLayout) findViewById(R.id.gallery_layout);
        gallery_layout.setVisibility(View.VISIBLE);

        overlay_gallery = (LinearLayout) findViewById(R.id.overlay_gallery);
        frame_gallery.setVisibility(View.GONE);
        {
            mainlayout = (RelativeLayout) findViewById(R.id.pip_mainlayout);
        }
        pic_imageview = (ImageViewTouch) findViewById(R.id.touchimgvw_frame);
        {
            effectbtn = (ImageButton) findViewById(R.id.imgbtn_effects);
            effectbtn.setOnClickListener(this);
            framebtn = (ImageButton) findViewById(R.id.imgbtn_frame);
            resetbtn = (ImageButton) findViewById(R.id.imgbtn_reset);
            blurbtn = (ImageButton) findViewById(R.id.imgbtn_blur);
            framebtn.setOnClickListener(this);
            resetbtn.setOnClickListener(this);
            blurbtn.setOnClickListener(this);
        }

        // imageuri has to be read here, before any share handler can fall back to it.
        getIntentExtra();
        Log.e(TAG, "" + screenheight + screenwidth);
        // The guard makes sure the group thumbnails are added to frame_gallery only once for each
        // activity instance.
        if (!isframeloaded) {
            setIcon_frame();
            isframeloaded = true;
        }
        // Starting the blur this early gives the background thread time to finish before the user
        // reaches the blur button.
        loadblur();
        // Resolves the intent data to a filesystem path through the content resolver and loads
        // that file into the zoomable view. The blur, the sandbox and the onPause deletion read
        // the same intent data.
        String path = getRealPathFromURI(getIntent().getData());
        Uri input_uri = Uri.fromFile(new File(path));
        Glide.with(this).load(input_uri).into(pic_imageview);
        {


            frame_galley_extra = (LinearLayout) findViewById(R.id.frame_gallery_extra);
            frame_galley_extra.setVisibility(View.GONE);

            // Animationview uses animhidebtn and animsgallerybtn, AnimationviewTop uses
            // animshowbtnup and animshowbtndown, and onKeyDown uses anim_bottom_show. These are
            // loaded before any click can reach them.
            animhidebtn = AnimationUtils.loadAnimation(this, R.anim.hide_button_anims);
            animsgallerybtn = AnimationUtils.loadAnimation(this, R.anim.rightleft_gallery_anims);
            animshowbtnup = AnimationUtils.loadAnimation(this, R.anim.show_button_anims_up);
            anim_btnapply = AnimationUtils.loadAnimation(this, R.anim.show_button_anims_up);
            animshowbtndown = AnimationUtils.loadAnimation(this, R.anim.show_button_anims_down);
            anim_bottom_show = AnimationUtils.loadAnimation(this, R.anim.hide_button_anims_up);

        }





        // Closing through the toolbar goes through finish, so onPause sees isFinishing and may
        // delete the input file.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    private void getIntentExtra() {
        imageuri = getIntent().getData();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Any exception thrown in a branch is printed and swallowed by
        // the outer catch.
        try {
            switch (v.getId()) {
                case R.id.imgbtn_effects: {
                    // Opens FeatherActivity on the same input image, with its output pointed at
                    // directory. The result comes back in onActivityResult under request code 210.
                    Intent launchIntent = new Intent(this, FeatherActivity.class);
                    launchIntent.setData(getIntent().getData());
                    launchIntent.putExtra("extra-api-key-secret", "YOUR_API_KEY_SECRET");
					/* SET OUTPUT */
                    launchIntent.putExtra("output", "file://" + directory.toString());
                    startActivityForResult(launchIntent, 210);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);


                    break;
                }
                case R.id.imgbtn_frame: {
                    // Marks the frame tool as used so that save no longer asks first. It detaches
                    // a blur sandbox if one is attached, puts the blurred copy behind the photo,
                    // and swaps the tool buttons for the group strip.
                    isframeclicked = true;
                    if (isblurframe) {
                        mainlayout.removeView(sandboxview);
                        mainlayout.setBackgroundResource(0);
                    }
                    if (blurred != null) {
                        mainlayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurred));
                    }
                    pic_imageview.setVisibility(View.VISIBLE);
                    Animationview(pic_btn_gallery, frame_gallery);
                    break;
                }
                case R.id.imgbtn_blur: {
                    // Does anything only after the background blur has produced a bitmap. It
                    // clears the frame state, hides the zoom view and shows the input photo in a
                    // SandboxView over the blurred backdrop.
                    if (blurred != null) {
                        ispictureframed = false;
                        frame_layout.setBackgroundResource(0);
                        pic_imageview.setVisibility(View.GONE);
                        mainlayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurred));
                        // sandboxview is created once per blur session. Reset clears isblurframe, so
                        // the next blur builds a new SandboxView from the input file.
                        if (!isblurframe) {
                            isblurframe = true;
                            sandboxview = new SandboxView(getApplicationContext(), BitmapFactory.decodeFile(getRealPathFromURI(getIntent().getData())));
                        }

                        mainlayout.addView(sandboxview);
                    } else {
                        Log.e(TAG, "blur not working");
                    }
                    break;
                }
                case R.id.imgbtn_reset: {
                    try {

                        // Reset happens only after the user confirms in createDialog.
                        createDialog("You are loosing your edited image.Do you want to reset?");


                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 4: {
                    Animationview(pic_btn_gallery, frame_gallery);
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the dialog_exit layout with its buttons relabelled. Only the ok button changes state,
     * and the cancel button just closes the dialog.
     */
    public void createDialog(String pageheading) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_exit);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final TextView txtvw = (TextView) dialog.findViewById(R.id.exitdialog_text);
            txtvw.setText(pageheading);
            final Button btncancel = (Button) dialog.findViewById(R.id.exitdialogbtn_close);
            final Button btnok = (Button) dialog.findViewById(R.id.exitdialogButtonok);
            btnok.setText("Reset");
            btncancel.setText("No");

            btncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Clearing isblurframe makes the next blur build a fresh SandboxView, and
                        // clearing ispictureframed stops saveBitmap from resizing. The frame and
                        // blur backgrounds are removed, the zoom view is shown again and the
                        // sandbox is detached.
                        isblurframe = false;
                        ispictureframed = false;
                        frame_layout.setBackgroundResource(0);
                        mainlayout.setBackgroundResource(0);
                        pic_imageview.setVisibility(View.VISIBLE);
                        mainlayout.removeView(sandboxview);
                        dialog.dismiss();
                    } catch (final Exception e) {
                    }
                }
            });

            dialog.show();
        }catch (final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one thumbnail per entry in frameiconlist. Each thumbnail's view id is its index, and
     * that index is the group id used for the database lookup and the Parse query. For example,
     * the fourth icon gets id 3 and loads group 3.
     */
    private void setIcon_frame() {

        final int[] frameiconlist = new int[]{R.drawable.f_goodnight1, R.drawable.f_moustache
                , R.drawable.f_iloveu, R.drawable.f_heart1, R.drawable.frame_menyou1, R.drawable.f_keepkalm1
                , R.drawable.f_good1};
        final int[] pathlist = new int[]{R.drawable.frame_goodnight1, R.drawable.frame_hearts1, R.drawable.frame_kiss1, R.drawable.frame_love1 ,R.drawable.f_menyou1,R.drawable.frame_keepkalm1 ,R.drawable.frame_goodnight1};


        for (int i = 0; i < frameiconlist.length; i++) {
            View frame_icon_view = getLayoutInflater().inflate(R.layout.pic_frame_layout, null);

            final ImageView imageView = (ImageView) frame_icon_view.findViewById(R.id.frame_img);
            final ImageView frame_new_view = (ImageView) frame_icon_view.findViewById(R.id.frame_new_view);

            imageView.setId(i);
            Picasso.with(getApplicationContext()).load(frameiconlist[i]).into(imageView);
            // Groups 2, 3 and 6 show the frame_new_view badge from the start.
            if (imageView.getId() == 2 || imageView.getId()==3 ||imageView.getId()==6 ) {
                frame_new_view.setVisibility(View.VISIBLE);
            }


            frame_gallery.addView(frame_icon_view);


            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Frames shown for an earlier group are cleared first. setFrameParams records
                    // the image-view size for a later save, and group_id is remembered for the
                    // refetch paths.
                    frame_galley_extra.removeAllViews();
                    setFrameParams();
                    group_id=imageView.getId();

                    // For groups 2, 3 and 6, sku_clicked takes the group id when either the
                    // session flag or this activity's own purchased flag is false, and groups 3
                    // and 6 also re-show the badge. The frame lookup below runs for every group
                    // whatever these checks decide.
                    switch(imageView.getId()){
                        case 3:
                            if (!sessionManager.getKey_frame3purchased() || !frame3_purchased){
                                frame_new_view.setVisibility(View.VISIBLE);
                                sku_clicked=imageView.getId();

                                break;
                            }else
                                break;
                        case 2:
                            if (!sessionManager.getKey_frame2purchased() || !frame2_purchased)
                            sku_clicked=imageView.getId();
                            break;
                        case 6:
                            if (!sessionManager.getKey_frame6purchased() || !frame6_purchased){

                                    frame_new_view.setVisibility(View.VISIBLE);
                                sku_clicked=imageView.getId();
                            }
                            break;
                        default:
                            break;
                    }

                        // Cached frames for the group are shown directly, and if displaying them
                        // throws, the group is fetched again from Parse. With nothing cached, a
                        // progress row is shown and a fetch starts only when the network is
                        // available; otherwise a toast reports no connection.
                        if (dbhelper != null) {
                            if (dbhelper.getAllframes(imageView.getId()) != null && dbhelper.getAllframes(imageView.getId()).size() > 0) {
                                Log.e(TAG, "" + dbhelper.getAllframes(imageView.getId()).size());
                                {
                                    try {

                                        displayFrames(dbhelper.getAllframes(imageView.getId()));

                                    } catch (final Exception e1) {
                                        loadFrames_url(imageView.getId());
                                    }
                                }

                            } else {
                                if (sessionManager.isNetworkAvailable()) {
                                    showProgressBar(0);
                                    loadFrames_url(imageView.getId());
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.netconnectionnot), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                }

            });
        }


    }

    private void setIcon_Overlay() {
    }

    /**
     * Plays animhidebtn on the first view, then hides it and slides the second view in with
     * animsgallerybtn. The listener is attached to the shared animation object, so each call
     * replaces the listener set by the one before.
     */
    public void Animationview(final View hideanimview, final View showanimview) {

        hideanimview.startAnimation(animhidebtn);
        animhidebtn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hiding the view as soon as the animation starts, and again when it ends, leaves
                // it gone even if the animation is cut short.
                hideanimview.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideanimview.setVisibility(View.GONE);
                showanimview.startAnimation(animsgallerybtn);
                showanimview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Same pattern in the other direction: hideanimview plays animshowbtnup, and when that ends it
     * is hidden while showanimview is shown and slides in with animshowbtndown.
     */
    public void AnimationviewTop(final View showanimview, final View hideanimview, int Btnid) {

        hideanimview.startAnimation(animshowbtnup);
        animshowbtnup.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideanimview.setVisibility(View.GONE);
                showanimview.setVisibility(View.VISIBLE);
                showanimview.startAnimation(animshowbtndown);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Back steps out one level at a time. From the downloaded-frames strip it returns to the
        // group strip, from the group strip it returns to the tool buttons, and otherwise it
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Log.e(TAG, "" + frame_gallery.getVisibility());
            if (frame_galley_extra.getVisibility() == View.VISIBLE) {
                Log.e(TAG, "" + frame_gallery.getVisibility());
                frame_galley_extra.setVisibility(View.GONE);
                frame_gallery.setVisibility(View.VISIBLE);
                frame_gallery.startAnimation(anim_bottom_show);
                return false;

            } else if (frame_gallery.getVisibility() == View.VISIBLE) {
                Log.e(TAG, "" + frame_gallery.getVisibility());
                frame_gallery.setVisibility(View.GONE);

                pic_btn_gallery.setVisibility(View.VISIBLE);
                pic_btn_gallery.startAnimation(anim_bottom_show);
                return false;

            } else {
                finish();

            }
        }
        // Keys other than back only refresh the frame size through setFrameParams.
        setFrameParams();
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.pipframe_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Share opens saveDialog. Save goes straight to DoAsynk once the frame tool has been used,
        // and otherwise shows framealertdialog first.
        switch (item.getItemId()) {
            case R.id.action_pipshare: {

                saveDialog();

                break;
            }
            case R.id.action_pipsave: {

                if (!isframeclicked) {
                    framealertdialog();
                } else {
                    new DoAsynk().execute();

                }
                break;
            }
            default: {
                break;
            }

        }

        return true;
    }

    public void saveDialog() {
        try {
            // When nothing has been saved yet, the share rows fall back to the input file's path
            // and a toast asks the user to save first.
            if (sendingimagepath == null) {
                sendingimagepath = imageuri.getPath();

                Toast.makeText(getApplicationContext(), "Please save before share", Toast.LENGTH_SHORT).show();
            }
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_saveoptions);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LinearLayout ll_share_fbmessanger = (LinearLayout) dialog.findViewById(R.id.dialogsave_sharetofb);
            LinearLayout ll_share_instagram = (LinearLayout) dialog.findViewById(R.id.dialogsave_sharetoinstagram);
            LinearLayout ll_share_otherapps = (LinearLayout) dialog.findViewById(R.id.dialogsave_sharetoother);
            LinearLayout ll_share_whatsapp = (LinearLayout) dialog.findViewById(R.id.dialogsave_sharetowhatsapp);
            LinearLayout ll_share_save = (LinearLayout) dialog.findViewById(R.id.dialogsave_sharetosave);
            // Each share row sends the file at sendingimagepath as an image/png ACTION_SEND. If no
            // app can take the intent, the row shows a toast instead.
            ll_share_fbmessanger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sendingimagepath)));
                    shareIntent.setType("image/png");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Please Install", Toast.LENGTH_SHORT).show();
                        //display error message
                    }
                    dialog.dismiss();
                }

                private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
                private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
                private static final int PROTOCOL_VERSION = 20150314;
                private static final String YOUR_APP_ID = "[YOUR_FACEBOOK_APP_ID]";
            });
            ll_share_instagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sendingimagepath)));
                    shareIntent.setType("image/png");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Please Install Instagram", Toast.LENGTH_SHORT).show();
                        //display error message
                    }
                    dialog.dismiss();
                }
            });
            ll_share_otherapps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sendingimagepath)));
                    shareIntent.setType("image/png");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });

            // This row only shows a toast; writing to storage happens only through the save menu
            // item.
            ll_share_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
                }
            });
            // Unlike the other rows, this one limits the intent to a single package, so it fails
            // with the install toast when that package is absent.
            ll_share_whatsapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sendingimagepath)));
                    shareIntent.setType("image/png");
                    shareIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Please Install Whatsapp Messenger", Toast.LENGTH_SHORT).show();
                        //display error message
                    }
                }
            });

            dialog.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs on the UI thread and captures mainlayout's drawing cache. When a frame is applied,
     * mainlayout is first resized and laid out at the image-view size recorded by the last
     * setFrameParams call.
     */
    public void saveBitmap(String currenttimeinmilli) {

        if (ispictureframed) {
            mainlayout.getLayoutParams().height = layoutheight;
            mainlayout.getLayoutParams().width = layoutwidth;
            mainlayout.measure(View.MeasureSpec.makeMeasureSpec(layoutwidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutheight, View.MeasureSpec.EXACTLY));
            mainlayout.layout(mainlayout.getLeft(), mainlayout.getTop(), mainlayout.getLeft() + layoutwidth, mainlayout.getTop() + layoutheight);
        }
        // With the drawing cache enabled, getDrawingCache renders the current view tree into a
        // bitmap, including the backgrounds, the frame and any attached SandboxView.
        mainlayout.setDrawingCacheEnabled(true);
        Bitmap drawingCache = mainlayout.getDrawingCache();

        // The destination depends on whether external storage is mounted.
        Boolean issdpresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        Log.e(TAG, issdpresent.toString());
        if (issdpresent != true) {
            // Without mounted storage, the image goes to the app-private PhotoEditor directory,
            // and directory is repointed there for later frame downloads too. The name comes from
            // the timestamp argument, so 12345 becomes 12345.jpg.
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            directory = cw.getDir("PhotoEditor", MODE_PRIVATE);
            File mypath = new File(directory, currenttimeinmilli + ".jpg");
            sendingimagepath = mypath.toString();
            {
                try {
                    FileOutputStream fos = new FileOutputStream(mypath);
                    try {
                        // A false return from compress, or any exception, clears sendingimagepath
                        // so that sharing does not point at an incomplete file.
                        if (!drawingCache.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            sendingimagepath = null;
                        }
                        Log.e(TAG, "Save Bitmap");
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendingimagepath = null;
                }

            }
        } else {
            // With storage mounted, the image goes to a PhotoEditor folder at the storage root at
            // full quality. mkdirs simply returns false when the folder already exists.
            final String path = Environment.getExternalStorageDirectory()
                    .toString() + File.separator + "/PhotoEditor/";
            new File(path).mkdirs();

            sendingimagepath = path + currenttimeinmilli + ".jpg";
            File file = new File(sendingimagepath);
            boolean success = file.exists();
            // A file with the same name is deleted and created again, so a repeated timestamp
            // overwrites the older image.
            if (success) {
                file.delete();
                try {
                    success = file.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    success = file.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            {
                try {
                    FileOutputStream fileoutputstream = new FileOutputStream(file);
                    BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream);
                    try {
                        // success becomes the result of compress. The flush and gc share the same
                        // try, so an exception in either one also marks the save as failed.
                        success = drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, bufferedoutputstream);
                        bufferedoutputstream.flush();
                        System.gc();
                    } catch (NullPointerException nullpointerexception) {
                        success = false;
                    } catch (Exception exception) {
                        success = false;
                    }
                    try {
                        bufferedoutputstream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    success = false;
                }
            }
            // The media-scan broadcast makes the new file visible to gallery apps.
            if (success) {
                Intent intent1 = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent1.setData(Uri.fromFile(new File(sendingimagepath)));
                sendBroadcast(intent1);
            } else {
                // A failed save leaves no file to scan or share.
                file.delete();
                sendingimagepath = null;
            }
        }
        if (sendingimagepath == null) {
            Toast.makeText(getApplicationContext(), "Image not saved", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Once a frame has been applied, finishing deletes the input file named by the
            // launching intent's data, on a background thread. Other pauses keep it, since the
            // blur, the effects editor and sharing read that same path afterwards.
            if (ispictureframed && isFinishing()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(getIntent().getData().getPath());
                        file.delete();

                    }
                }).start();

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Plays the right-slide transition when leaving, the opposite direction of the left slide
        // used when opening the effects editor.
        if (isFinishing()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    public void loadblur() {
        // Decodes the input file and passes it to blurRenderScript along with 25, on a plain
        // thread. Any exception is printed and leaves blurred null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    blurred = blurimage.blurRenderScript(BitmapFactory.decodeFile(getRealPathFromURI(getIntent().getData())), 25);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Asks before saving when no frame tool was used. The close button saves as-is through
     * DoAsynk, while the ok button opens the frame tool just as the frame button does and marks it
     * used, so later saves skip this dialog.
     */
    public void framealertdialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_framealert);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button btncancel = (Button) dialog.findViewById(R.id.framealertdialogbtn_close);
        final Button btnok = (Button) dialog.findViewById(R.id.framealertdialogButtonok);


        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new DoAsynk().execute();
            }
        });
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isframeclicked = true;
                if (isblurframe) {
                    mainlayout.removeView(sandboxview);
                    mainlayout.setBackgroundResource(0);
                }
                if (blurred != null) {
                    mainlayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurred));
                }
                pic_imageview.setVisibility(View.VISIBLE);
                Animationview(pic_btn_gallery, frame_gallery);
                dialog.dismiss();


            }
        });

        dialog.show();
    }

    private String getRealPathFromURI(Uri contentURI) {
        String result = null;
        Cursor cursor = getContentResolver().query(contentURI, null,
                null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
            }
            cursor.close();

        }

        return result;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 210: {
                    String path = getRealPathFromURI(data.getData());
                    Uri input_uri = Uri.fromFile(new File(path));
                    Glide.with(this).load(input_uri).into(pic_imageview);
                }
            }
        }
    }

    /**
     * Copies pic_imageview's current size into layoutheight and layoutwidth and gives frame_layout
     * the same size, so that a frame background covers exactly the photo area. Before the first
     * layout pass, the size is 0 by 0.
     */
    public void setFrameParams() {
        layoutheight = pic_imageview.getHeight();
        layoutwidth = pic_imageview.getWidth();
        Log.e("layoutheight", layoutwidth + " " + layoutheight);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutwidth, layoutheight);
        frame_layout.setLayoutParams(layoutParams);
    }

    /**
     * Asks Parse for every row in the frames class whose group_id matches, gathers their URL lists
     * in the query callback and passes them to saveFramesData. Any exception thrown while setting
     * up the query is printed and ignored.
     */
    public void loadFrames_url(final int id){
        Log.e(TAG, "loadFrames_url");
        final ArrayList<String> urllist = new ArrayList<>();
        final ArrayList<String> previewurllist = new ArrayList<>();

        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("frames");
            // group_id is stored as text, hence String.valueOf; group 3 queries for the string 3.
            query.whereEqualTo("group_id", String.valueOf(id));
            Log.e(TAG, "id" + id);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // On a query error only the message is logged, so nothing is collected and no
                    // download starts.
                    if (e == null) {
                        for (int j = 0; j < objects.size(); j++) {

                            // Each Parse row holds comma-separated lists. Entries from "url" go
                            // into urllist and entries from "preview_url" go into
                            // previewurllist. The loop is bounded by the "url" count, so
                            // "preview_url" needs at least that many entries.
                            String[] previewurlarray = objects.get(j).get("preview_url").toString().split(",");
                            String[] urlarray = objects.get(j).get("url").toString().split(",");
                            Log.e(TAG, "url" + urlarray.length + " previewurl" + previewurlarray.length);
                            // For example, url "a,b" and preview_url "p,q" append a and b to
                            // urllist and p and q to previewurllist. Rows are appended in
                            // the order the query returns them.
                            for (int i = 0; i < urlarray.length; i++) {

                                urllist.add(urlarray[i]);

                                previewurllist.add(previewurlarray[i]);
                                Log.e("urlsparse", urllist.get(j));
                                Log.e("previewurl", previewurllist.get(j));
                            }

                        }
                        // saveFramesData is called even when both lists are empty, and in that
                        // case it starts no download.
                        try {
                            saveFramesData(id, urllist, previewurllist);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        Log.e(TAG, e.getMessage());

                    }


                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure directory exists before any download; mkdir creates only the last folder level. A
     * download starts only when mlist holds at least one URL.
     */
    public void saveFramesData(final int group_id, ArrayList<String> mlist, ArrayList<String> preview_list) throws MalformedURLException {

        Log.e(TAG, "saveFramesData");
        Log.e(TAG, "" + mlist.size());
        if (!directory.exists()) {
            directory.mkdir();
        }

        if (mlist != null && mlist.size() > 0) {
            // Passes this activity as the listener, together with the URL and preview lists, the
            // database helper, the group id and the target folder.
            new DownloadManager(this, mlist, dbhelper, group_id, directory, preview_list).execute();
        }
    }

    @Override
    public void downloadcomplete(boolean status, int id) {

        if (status) {
            showProgressBar(1);
            try {
                displayFrames(dbhelper.getAllframes(id));

            } catch (final Exception e1) {
                loadFrames_url(group_id);
            }
        }
    }

    /**
     * Each thumbnail's view id is its position in mlist, and a click uses that id to pick the full
     * frame file. Displaying a frame sets ispictureframed, which then controls the resize on save
     * and the input deletion on finish.
     */
    public void displayFrames(final ArrayList<DatabaseModel> mlist) throws FileNotFoundException {
        for (int i = 0; i < mlist.size(); i++) {
            View frame_icon_view = getLayoutInflater().inflate(R.layout.pic_frame_layout, null);
            final ImageView imageView = (ImageView) frame_icon_view.findViewById(R.id.frame_img);
            // The view id is the thumbnail's index in mlist, so the click handler below can find
            // its full frame file.
            imageView.setId(i);
            Glide.with(getApplicationContext()).load(mlist.get(i).getPreview_uri()).into(imageView);
            frame_galley_extra.addView(frame_icon_view);
            Animationview(frame_gallery, frame_galley_extra);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ispictureframed) {
                        ispictureframed = true;
                    }

                    setFrameParams();
                    try {
                        // Decodes the stored frame file for the tapped thumbnail into a
                        // BitmapDrawable and uses it as frame_layout's background, which
                        // setFrameParams has just sized to the photo.
                        final FileInputStream frame = new FileInputStream(mlist.get(imageView.getId()).getUri());
                        frame_layout.setBackgroundDrawable(new BitmapDrawable(getResources(), frame));
                        frame.close();
                    } catch (final Exception e) {
                        Log.e(TAG, "filenotfound exception");
                        // A frame file that cannot be read triggers a fresh fetch for the
                        // current group.
                        loadFrames_url(group_id);
                        System.gc();
                    }

                }
            });


        }


    }


    /**
     * Status 0 adds a spinner and a loading label to the extra strip, and any other value empties
     * that strip. Both paths first start Animationview from the group strip to the extra strip.
     */
    public void showProgressBar(int status) {
        Log.w(TAG, "Show progress bar");
        Animationview(frame_gallery, frame_galley_extra);
        ProgressBar progressbar = new ProgressBar(this);
        TextView textView = new TextView(this);
        textView.setText("Please Wait, Frames are loading");
        if (status == 0) {
            textView.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.VISIBLE);
            frame_galley_extra.addView(progressbar);
            frame_galley_extra.addView(textView);

        } else {

            frame_galley_extra.removeAllViews();
        }
    }



    /**
     * Shows a "Saving" dialog, waits in the background, captures the layout on the UI thread, then
     * opens StartScreenActivity.
     */
    public class DoAsynk extends AsyncTask<Void, Void, Void> {

        /**
         * Created along with each task instance, so each save gets its own Saving dialog.
         */
        com.gc.materialdesign.widgets.ProgressDialog dialog = new com.gc.materialdesign.widgets.ProgressDialog(
                pipFramesActivity.this, "Saving");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Keeps the Saving dialog on screen for two seconds before the capture.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Views are touched only on the UI thread; onPostExecute is queued after this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveBitmap(System.currentTimeMillis() + "");
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            // When online and not done before, opens and closes the saved file once on a
            // background thread. If the save failed and the path is null, the resulting exception
            // is caught and printed.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (sessionManager.isNetworkAvailable()) {
                        if (counter == 0) {
                            try {
                                InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(sendingimagepath)));

                                counter++;
                                Log.e(TAG,inputStream.toString()  );
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }

                }
            }).start();
            // Opens StartScreenActivity after every save attempt, whether or not the image was
            // written.
            Intent intent = new Intent(pipFramesActivity.this, StartScreenActivity.class);
            startActivity(intent);


        }
    }
    /**
     * Registered in onStart with a filter for CONNECTIVITY_ACTION. With a connected network, it
     * fetches the last group again only after a drop has been seen; with no connection, it shows a
     * toast and records the drop in connectionsbetween.
     */
    private BroadcastReceiver connectionreciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.wifi.STATE_CHANGE") || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                final ConnectivityManager conn = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn != null) {
                    final android.net.NetworkInfo activenetwork = conn.getActiveNetworkInfo();
                    if (activenetwork != null && activenetwork.isConnected()) {

                        if (connectionsbetween)
                            loadFrames_url(group_id);

                    } else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.netconnectionnot), Toast.LENGTH_SHORT).show();
                        connectionsbetween = true;
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop ties the receiver to the visible lifetime,
        // so connectivity changes are ignored while the activity is stopped.
        registerReceiver(connectionreciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectionreciever);
    }
}
