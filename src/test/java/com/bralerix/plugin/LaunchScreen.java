/*
 * A single Robolectric test that starts MainActivity from the package manager's launch intent, as
 * a launcher does. It waits until the blurred background is loaded, draws the decor view into a
 * bitmap and saves it as target/screens/main.png. It then prints every StatsAgent line that
 * AppTest.stats collected. The fixed qualifiers set the screen size and density, and native
 * graphics mode renders real pixels.
 */
package com.bralerix.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.bralerix.plugin.activity.MainActivity;
import com.ikeyboard.theme.doodle.chat2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: launches the app as a launcher would, writes target/screens/main.png
 * and prints the app's log. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // The intent is resolved from the manifest, so the test also proves that MainActivity is
        // the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The blurred background loads asynchronously. Drawing before it arrives would capture an
        // empty background.
        AppTest.idleUntil(() -> ((ImageView) screen.findViewById(R.id.iv_bg_blur)).getDrawable() != null);

        // The decor view's laid-out size under these qualifiers is 360 × 3 = 1080 by 640 × 3 =
        // 1920 pixels, since xxhdpi is three times the base density.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        // mkdirs creates target/screens on the first run. Its result is ignored when the directory
        // already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        AppTest.stats().forEach(line -> System.out.println("StatsAgent: " + line));
    }
}
