/*
 * Android creates this Application before any activity, so every screen can use Parse without
 * setting it up itself. The id, client key and server address are read from three string
 * resources, which must all name the same backend.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse once, when the app starts, with the backend named in the app's settings.
 */
public class PhotoEffectsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
