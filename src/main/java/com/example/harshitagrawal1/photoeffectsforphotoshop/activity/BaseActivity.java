package com.example.harshitagrawal1.photoeffectsforphotoshop.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's screens are support-library AppCompat activities.
 */
public class BaseActivity extends AppCompatActivity {
}
