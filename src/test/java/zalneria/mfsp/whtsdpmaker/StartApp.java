/*
 * Builds the launch intent the device launcher would use, brings HomeActivity up through
 * Robolectric, and draws its window's decor view into a bitmap that is saved as a PNG on disk.
 */
package zalneria.mfsp.whtsdpmaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as its launcher does (MyApplication, then the launcher
 * activity) and writes what the screen shows to target/start/home.png. Not one of the tests:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Screens.startLifecycle();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // HomeActivity is built whatever component the launch intent names; setup() resumes it and
        // makes it visible, which gives the decor view the laid-out size that createBitmap needs,
        // since it throws on a zero width or height.
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        View screen = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start/home.png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launch.getComponent().getShortClassName() + " written to " + file);
    }
}
