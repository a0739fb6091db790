/*
 * Creates an account on the stub server that publishes two posts, then resolves the launcher
 * activity through the package manager, so the manifest decides which screen and Application
 * start. Once the feed list has at least one row, it forces a fixed phone-sized layout and draws
 * the whole window into a bitmap under native graphics.
 */
package com.solvonex.animesik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stub server with two posts another user published, then the app
 * as Android starts it, the Application from the manifest and its MAIN/LAUNCHER activity. Prints the
 * texts of the first screen and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void run() throws Exception {
        // The app's preferences never store this token, so to the app the two posts belong to
        // another user.
        String token = call("POST", "account/create", null, "{\"language\":\"en\",\"country\":\"US\"}").get("token").getAsString();
        for (String text : new String[]{"When the build is green", "Monday again"}) {
            // The image link points back at the stub server, so loading the feed images needs no
            // outside network.
            call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "catalogue/101.png\",\"description\":\"" + text + "\",\"language\":\"en\",\"tags\":[]}");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no MAIN/LAUNCHER activity exists, and the next line
        // would then throw.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().visible().get();
        // The list is null until the first screen has inflated it, hence the null check before
        // counting rows.
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.meme_posts_recycler_view);
            return list != null && list.getChildCount() > 0;
        });
        View screen = activity.getWindow().getDecorView();
        // An explicit 1080 by 1920 measure and layout make the drawn views match the bitmap's size
        // exactly.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("Started " + launcher.activityInfo.name + " (application " + RuntimeEnvironment.getApplication().getClass().getName() + ")");
        System.out.println("The first screen shows: " + texts(screen));
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory; a missing target directory makes the
        // stream constructor throw.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
