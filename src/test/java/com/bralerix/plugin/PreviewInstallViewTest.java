/*
 * Robolectric tests for PreviewInstallView, loaded in its own layout on top of a running
 * MainActivity. The first test feeds the view file URIs, a call to action and descriptions, then
 * checks visibility, click routing, async image loading, the icon padding and the wallpaper
 * intent. The second test drives the preview lifecycle methods one by one against the
 * AnimationDrawable in theme_preview.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.ikeyboard.theme.doodle.chat2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewInstallViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private PreviewInstallView screen;

    @Before
    public void inflate() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replacing MainActivity's content gives the test a PreviewInstallView that is attached to
        // a window. The screen is found as the scroll view's parent.
        activity.setContentView(R.layout.preview_install);
        screen = (PreviewInstallView) activity.findViewById(R.id.scrollView).getParent();
        screen.inflatePreview();
    }

    @Test
    public void installScreenShowsWhatItIsGivenAndOpensTheWallpaperScreen() throws Exception {
        // The drawable resource is copied to a cache file so the view loads its images from a file
        // URI.
        File image = new File(app.getCacheDir(), "theme.png");
        try (InputStream in = app.getResources().openRawResource(R.drawable.keyboard_background)) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        screen.setKeyboardScreenshotImageUrl(Uri.fromFile(image).toString());
        screen.setLogo(Uri.fromFile(image).toString());
        screen.setCta("Get it");
        // An empty description hides the description view, and a non-empty one shows it.
        screen.setInstallDescription("");
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        screen.setInstallDescription("A doodle theme");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertEquals("Get it", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());

        List<View> clicks = new ArrayList<>();
        screen.setOnInstallListener(clicks::add);
        // The install listener is cleared, yet the expected list still has the install click. With
        // no install listener, the install button falls back to the preview listener, and the
        // clicks are recorded in order.
        screen.setOnInstallListener(null);
        screen.setOnPreviewInstallListener(clicks::add);
        activity.findViewById(R.id.install).performClick();
        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(List.of(activity.findViewById(R.id.install), activity.findViewById(R.id.rlPreview)), clicks);

        ImageView icon = (ImageView) activity.findViewById(R.id.ic_icon);
        // The blurred background and the icon load asynchronously, so the test waits for both.
        AppTest.idleUntil(() -> ((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable() != null
                && icon.getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        // The icon's top padding must equal the push_icon_padding dimension in pixels.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), icon.getPaddingTop());

        // The source set here must be the one carried by the intent that starts the wallpaper
        // screen.
        screen.setSource("push");
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertTrue(AppTest.stats().contains("log set_wallpaper_button set_click"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("source"));
    }

    @Test
    public void previewLifecycleCallsDriveTheKeyboardPreview() {
        // A second inflatePreview after the one in setup must still leave the preview animating.
        screen.inflatePreview();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = (ImageView) activity.findViewById(R.id.theme_preview);
        AnimationDrawable frames = (AnimationDrawable) preview.getDrawable();
        assertTrue(frames.isRunning());
        MainActivityTest.assertPreviewMargin(activity, R.id.install_container);

        screen.pausePreview();
        assertFalse(frames.isRunning());
        screen.resumePreview();
        assertTrue(frames.isRunning());
        screen.hidePreview();
        assertEquals(View.GONE, preview.getVisibility());
        screen.showPreview();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // releasePreview stops the frames and also clears the drawable from the ImageView.
        screen.releasePreview();
        assertFalse(frames.isRunning());
        assertNull(preview.getDrawable());
    }
}
