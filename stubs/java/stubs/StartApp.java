package stubs;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): `mvn -q test -Dtest=StartApp`. Robolectric makes the application from
 * the manifest (ThemeSettingsApp) and runs its onCreate; this puts the device's stand-ins in
 * place, starts the launcher activity as Android does, waits until the theme list has loaded (its
 * loading indicator is gone) and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceFlags.class, DeviceWallpapers.class}, qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Activity activity = Host.launch(app).get();
        int loading = activity.getResources().getIdentifier("loading_more", "id",
                activity.getPackageName());
        Host.runUntil(() -> {
            View v = activity.findViewById(loading);
            return v != null && !v.isShown();
        }, 120_000);
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + activity.getTitle() + ", screen in target/start.png");
    }
}
