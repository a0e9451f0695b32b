/*
 * Wraps one private SharedPreferences file that holds the three purchase flags, and reads
 * connectivity through the system ConnectivityManager. The context is kept so the connectivity
 * service is looked up on each check, which gives the current state rather than the state at
 * construction.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's preferences (the purchase flags of the frame groups) and its network state.
 */
public class SessionManager {

    private static final String PREF_NAME = "photoframes_session";
    private static final String KEY_FRAME2PURCHASED = "frame2purchased";
    private static final String KEY_FRAME3PURCHASED = "frame3purchased";
    private static final String KEY_FRAME6PURCHASED = "frame6purchased";

    private Context context;
    private SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean getKey_frame2purchased() {
        // Each getter returns false until its flag has been written; nothing in this class writes
        // the flags.
        return pref.getBoolean(KEY_FRAME2PURCHASED, false);
    }

    public boolean getKey_frame3purchased() {
        return pref.getBoolean(KEY_FRAME3PURCHASED, false);
    }

    public boolean getKey_frame6purchased() {
        return pref.getBoolean(KEY_FRAME6PURCHASED, false);
    }

    public boolean isNetworkAvailable() {
        // Reading the active network needs the network-state permission, which the tests grant in
        // tearDown.
        final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conn.getActiveNetworkInfo();
        // No active network gives null and counts as offline. A network that exists but is not yet
        // connected counts as offline too.
        return info != null && info.isConnected();
    }
}
