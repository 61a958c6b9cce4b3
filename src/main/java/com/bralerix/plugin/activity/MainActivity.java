/*
 * Launcher screen that shows PreviewThemeView as its whole content and sends both of its taps to
 * applyKeyboard. onCreate passes the launch intent's source extra and the screenshot drawable to
 * the view before it inflates the preview. applyKeyboard records the apply_kb flag and opens the
 * current keyboard app, or input-method settings when that app cannot be launched. onResume
 * restarts the finger pointer and onPause releases the preview before the framework pause runs.
 */
package com.bralerix.plugin.activity;

import base.core.util.VersionUtils;
import data.prefs.shared.store.PrefsStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.ikeyboard.theme.doodle.chat2.R;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * Launcher screen: the theme preview with the finger pointing at the next button to tap.
 */

public class MainActivity extends Activity {

    private PreviewThemeView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent, so the root becomes the whole content view. The field keeps
        // it for the lifecycle methods below.
        previewView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(previewView);
        // The value is null when the intent has no extra. The tests show the view uses it to
        // choose the finger's target and to pass it on to the wallpaper screen.
        previewView.setSource(getIntent().getStringExtra("source"));
        previewView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        previewView.inflatePreview();
        // The install button and the preview tap share one handler. The tests click R.id.install
        // and R.id.rlPreview and expect the same outcome from each.
        previewView.setOnInstallListener(this::applyKeyboard);
        previewView.setOnPreviewInstallListener(this::applyKeyboard);
    }

    /**
     * Opens the keyboard app, or the input-method settings when no input method is set or it has
     * no launch intent.
     */
    private void applyKeyboard(View view) {
        // The flag is written before anything is launched. On the next restartFingerAnimation the
        // finger moves to the wallpaper button, as MainActivityTest checks.
        PrefsStore.putBoolean(this, "apply_kb", true);
        String ime = VersionUtils.getImePackage(this);
        // A null package skips the lookup. getLaunchIntentForPackage also returns null when the
        // package has no launcher activity; the test covers this with a default IME set but no
        // activity resolved.
        Intent intent = ime == null ? null : getPackageManager().getLaunchIntentForPackage(ime);
        if (intent == null) {
            intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting on every resume re-reads the apply flags, so the finger moves to the next
        // step after the user returns from settings.
        previewView.restartFingerAnimation();
    }

    @Override
    protected void onPause() {
        // The preview is released before the framework pause so that its frames stop while the
        // activity is still in a valid state.
        previewView.releasePreview();
        super.onPause();
    }
}
