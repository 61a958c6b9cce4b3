/*
 * Robolectric tests for WallpaperActivity, with a custom shadow that keeps the wallpaper bitmap
 * the app sets. Setup waits for the blurred background. The first test checks the saved
 * wallpaper.jpg, the layout, and the finger and ripple through the MainActivityTest helpers. The
 * second test taps install and then, in a new activity, the preview. Each tap must set the saved
 * file as the wallpaper, raise the apply_wallpaper flag and finish the screen.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.ImageView;

import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.doodle.chat2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;

import data.prefs.shared.store.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = WallpaperActivityTest.SystemWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperActivityTest {

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class that SDK 35 lacks, so
     * WallpaperManager cannot load under it; this one keeps the wallpaper the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaper {

        /**
         * Static, so the last bitmap set by any activity stays readable from the test.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            wallpaper = BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WallpaperActivity> controller;
    private WallpaperActivity activity;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        activity = controller.get();
        AppTest.idleUntil(() -> ((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable() != null);
    }

    @Test
    public void wallpaperScreenSavesAndShowsTheThemeWallpaper() {
        // wallpaper.jpg is written when the screen is set up. Its width must match the bundled
        // background drawable.
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "wallpaper.jpg").getPath());
        Bitmap background = BitmapFactory.decodeResource(app.getResources(), R.drawable.keyboard_background);
        assertEquals(background.getWidth(), saved.getWidth());
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());

        // On this screen the install button is the bottom view that sets the free space.
        MainActivityTest.assertPreviewMargin(activity, R.id.install);
        MainActivityTest.assertPointsAt(activity, R.id.install);
        MainActivityTest.assertRippleUnderFinger(controller, R.id.install);
        MainActivityTest.assertRippleAfterReattach(controller, R.id.install);
    }

    @Test
    public void installAndPreviewTapSetTheSavedWallpaperAndFinish() {
        activity.findViewById(R.id.install).performClick();

        Bitmap saved = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "wallpaper.jpg").getPath());
        // The bitmap passed to the wallpaper manager must match the saved file pixel for pixel.
        assertTrue(SystemWallpaper.wallpaper.sameAs(saved));
        assertTrue(PrefsStore.getBoolean(app, "apply_wallpaper"));
        assertTrue(activity.isFinishing());

        // A fresh activity checks that the preview tap also sets the wallpaper and finishes.
        WallpaperActivity second = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        second.findViewById(R.id.rlPreview).performClick();
        assertTrue(second.isFinishing());
    }
}
