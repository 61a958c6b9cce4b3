/*
 * Robolectric tests for MainActivity at a fixed 360×640 dp screen with native drawing. The static
 * helpers are reused by the other screen tests. assertPointsAt checks that the finger lies over a
 * button, and assertRippleUnderFinger steps paused frames until the button draws a ripple there.
 * assertPreviewMargin checks the preview's centering and scroll. assertRippleAfterReattach
 * detaches and re-adds the screen. The tests cover animation and preview lifecycle, overflow
 * scrolling, finger targeting by flags, source and description, and where the install and
 * wallpaper taps lead.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewThemeView;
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
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import data.prefs.shared.store.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The finger's top-left corner, where the ripple starts, lies inside the button. */
    static void assertPointsAt(Activity activity, int buttonId) {
        View finger = activity.findViewById(R.id.finger);
        View button = activity.findViewById(buttonId);
        // Left and top are relative to each view's parent, so these offsets assume the finger and
        // the button share one parent.
        int x = finger.getLeft() - button.getLeft();
        int y = finger.getTop() - button.getTop();
        assertEquals(View.VISIBLE, finger.getVisibility());
        // Example: for a 300×120 px button, an offset of 40,60 passes and 40,130 fails. The
        // coordinates are the failure message.
        assertTrue(x + "," + y, x >= 0 && x < button.getWidth() && y >= 0 && y < button.getHeight());
    }

    /**
     * Resumed again, the screen restarts the finger; within its cycles the button draws a light
     * ripple where the finger is. Frames are paused so that each step shows one moment.
     */
    static void assertRippleUnderFinger(ActivityController<?> controller, int buttonId) {
        // Pausing the choreographer lets idleFor advance time while each frame stays fixed until
        // it is drawn here.
        ShadowChoreographer.setPaused(true);
        // The pause and resume restart the finger animation from its start.
        controller.pause().resume();
        View finger = controller.get().findViewById(R.id.finger);
        View button = controller.get().findViewById(buttonId);
        Bitmap drawn = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 steps of 50 ms give the finger up to 2 s to reach the button and play a ripple.
        for (int step = 0; step < 40; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The bitmap is cleared to transparent so each step shows only the current frame.
            drawn.eraseColor(0);
            button.draw(new Canvas(drawn));
            // The pixel at (2,2) serves as the button's plain background. The pixel under the
            // finger's corner differing from it means a ripple is being drawn.
            if (drawn.getPixel(finger.getLeft() - button.getLeft(), finger.getTop() - button.getTop()) != drawn.getPixel(2, 2)) {
                return;
            }
        }
        fail("no ripple under the finger");
    }

    static void assertPreviewMargin(Activity activity, int bottomId) {
        View screen = (View) activity.findViewById(R.id.scrollView).getParent();
        // Free space is the height below the bottom view. Example: 300 px free gives a 150 px top
        // margin and no scroll, while -100 px gives no margin and a 100 px scroll.
        int free = screen.getHeight() - activity.findViewById(bottomId).getBottom();
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.rlPreview).getLayoutParams();
        assertEquals(Math.max(free, 0) / 2, params.topMargin);
        assertEquals(Math.max(-free, 0), activity.findViewById(R.id.scrollView).getScrollY());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The notification source is checked later on the intent that opens the wallpaper screen.
        Intent intent = new Intent(app, MainActivity.class).putExtra("source", "notification");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The blurred background loads off the main thread. Waiting for it ensures layout and
        // images are final before any test runs.
        AppTest.idleUntil(() -> ((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable() != null);
    }

    @Test
    public void themeScreenShowsScreenshotPreviewAndFingerWithRipple() {
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        AnimationDrawable preview = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.theme_preview)).getDrawable();
        // The preview's AnimationDrawable must be running once the screen is set up.
        assertTrue(preview.isRunning());
        assertPreviewMargin(activity, R.id.install_container);
        assertPointsAt(activity, R.id.install);
        assertRippleUnderFinger(controller, R.id.install);

        // After a pause the same drawable must stop, and after a resume it must be running again.
        controller.pause();
        assertFalse(preview.isRunning());
        controller.resume();
        assertTrue(preview.isRunning());

        PreviewThemeView screen = (PreviewThemeView) activity.findViewById(R.id.scrollView).getParent();
        // pausePreview hides the preview view, and resumePreview shows it again.
        screen.pausePreview();
        assertEquals(View.GONE, activity.findViewById(R.id.theme_preview).getVisibility());
        screen.resumePreview();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.theme_preview).getVisibility());
        assertRippleAfterReattach(controller, R.id.install);
    }

    /** A screen taken out of its window and put back keeps its finger and ripple. */
    static void assertRippleAfterReattach(ActivityController<?> controller, int buttonId) {
        View screen = (View) controller.get().findViewById(R.id.scrollView).getParent();
        ViewGroup content = (ViewGroup) screen.getParent();
        // Removing and re-adding the screen detaches it from the window and attaches it again.
        content.removeView(screen);
        content.addView(screen);
        assertRippleUnderFinger(controller, buttonId);
    }

    /**
     * A 180 dp tall screen is too short for the buttons, so the free space is negative and the
     * scroll view must move.
     */
    @Test
    @Config(qualifiers = "w360dp-h180dp-xxhdpi")
    public void previewScrollsWhenTheButtonsOverflowTheScreen() {
        assertPreviewMargin(activity, R.id.install_container);
        assertTrue(activity.findViewById(R.id.scrollView).getScrollY() > 0);
    }

    @Test
    public void fingerFollowsDescriptionSourceAndFlags() {
        PreviewThemeView screen = (PreviewThemeView) activity.findViewById(R.id.scrollView).getParent();
        // With apply_kb set, the restarted finger moves to the wallpaper button.
        PrefsStore.putBoolean(app, "apply_kb", true);
        screen.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idle();
        assertPointsAt(activity, R.id.setAsWallpaperTV);

        // Once both flags are set, the finger goes back to install and the wallpaper flag is
        // cleared, which readies the next round.
        PrefsStore.putBoolean(app, "apply_wallpaper", true);
        screen.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idle();
        assertPointsAt(activity, R.id.install);
        assertFalse(PrefsStore.getBoolean(app, "apply_wallpaper"));

        // The splash source points the finger at install.
        screen.setSource("splash");
        screen.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idle();
        assertPointsAt(activity, R.id.install);

        // With no source and a description set, the finger still points at install but is laid out
        // below the description.
        screen.setSource(null);
        screen.setInstallDescription("Tap to apply");
        screen.restartFingerAnimation();
        shadowOf(Looper.getMainLooper()).idle();
        assertPointsAt(activity, R.id.install);
        RelativeLayout.LayoutParams finger = (RelativeLayout.LayoutParams) activity.findViewById(R.id.finger).getLayoutParams();
        assertEquals(R.id.description, finger.getRule(RelativeLayout.BELOW));
    }

    @Test
    public void installOpensTheKeyboardAppOrInputMethodSettings() {
        // No default input method is set here, so the click must record apply_kb and fall back to
        // input-method settings.
        activity.findViewById(R.id.install).performClick();
        assertTrue(PrefsStore.getBoolean(app, "apply_kb"));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A default input method whose package has no launcher activity still leads to settings,
        // because there is no launch intent.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.keyboard";
        home.activityInfo.name = "com.example.keyboard.Home";
        // A launcher activity is added for the IME's package. The preview tap must now start that
        // activity by its component.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.keyboard"), home);
        activity.findViewById(R.id.rlPreview).performClick();
        assertEquals(new ComponentName("com.example.keyboard", "com.example.keyboard.Home"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void wallpaperButtonLogsOpensTheWallpaperScreenAndReaimsTheFinger() {
        PrefsStore.putBoolean(app, "apply_kb", true);
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        // Idling delivers the finger's re-aim, which the click schedules on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppTest.stats().contains("log set_wallpaper_button set_click"));
        // The wallpaper screen is started through the application, so the intent is read from the
        // application's shadow, not the activity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        // The source given to MainActivity at launch is passed on to the wallpaper screen.
        assertEquals("notification", started.getStringExtra("source"));
        assertPointsAt(activity, R.id.setAsWallpaperTV);
    }
}
