/*
 * Screen built around WallpaperInstallView that turns a tap on the install button or the preview
 * into a system wallpaper change. The view saves wallpaper.jpg in the app's external files
 * directory, and applyWallpaper streams that file to WallpaperManager. On success it sets the
 * apply_wallpaper flag that the main screen reads, then finishes. Pause and resume forward to the
 * view's animation.
 */
package com.bralerix.plugin.activity;

import data.prefs.shared.store.PrefsStore;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikeyboard.theme.doodle.chat2.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper and sets it as the system wallpaper.
 */

public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.activity_wallpaper, null);
        setContentView(wallpaperView);
        wallpaperView.setOnInstallListener(this::applyWallpaper);
        wallpaperView.setOnPreviewInstallListener(this::applyWallpaper);
    }

    /**
     * Sets the wallpaper.jpg that WallpaperInstallView saved as the system wallpaper.
     */
    private void applyWallpaper(View view) {
        // try-with-resources closes the file stream whether or not setStream throws.
        try (InputStream in = new FileInputStream(new File(getExternalFilesDir(null), "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(in);
            // The flag and finish come only after setStream returns. If the file is missing or
            // unreadable, the IOException leaves the screen open with only a log line.
            PrefsStore.putBoolean(this, "apply_wallpaper", true);
            finish();
        } catch (IOException e) {
            Log.w("WallpaperActivity", "wallpaper not set", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view's animation is paused after the framework pause, and resumed after the
        // framework resume.
        wallpaperView.pauseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }
}
