/*
 * Launches each of the app's launcher activities the way a launcher would and saves a PNG of each
 * screen. Queried activities are started one by one with an explicit intent. The services each one
 * starts are run, and then its decor view is laid out and drawn into a fixed-size bitmap.
 */
package com.telnono.free.muslimdailypro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start in its host: Robolectric plays the launcher's part, starting each launcher
 * activity of the manifest from the launcher intent, and saves a picture of each screen under
 * target/screens/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's own package keeps other launcher entries out of the
        // list.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        AppHost.bindServices(RuntimeEnvironment.getApplication());
        // The path is relative to the working directory; mkdirs also creates target/ if it is
        // missing.
        File folder = new File("target/screens");
        folder.mkdirs();

        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            // Copies the launcher's action and category, names the activity explicitly and adds
            // NEW_TASK as a launcher start does.
            Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the services the screen started during setup, so their results show in the
            // picture.
            AppHost.runStartedServices(RuntimeEnvironment.getApplication());

            View root = activity.getWindow().getDecorView();
            AppHost.layOut(root);
            // A fixed 480 by 800 canvas gives every screen the same picture size.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The simple class name names the file, for example a.b.Audio363869 becomes
            // Audio363869.png.
            File file = new File(folder, name.substring(name.lastIndexOf('.') + 1) + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println(activity.getTitle() + ": " + file.getAbsolutePath());
        }
    }
}
