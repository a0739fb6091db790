package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AnimesikApplication;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;



/**
 * J1: the app starts as Android starts it, the Application and then the MAIN/LAUNCHER activity
 * from the manifest, and shows the signed-out wall (Best/New) with its bottom tabs, filled from
 * the stub server.
 */
public class LauncherTest extends AppTest {
    @Test
    public void launcherStartsThroughManifestAndShowsWall() throws Exception {
        String token = call("POST", "account/create", null, "{\"language\":\"en\",\"country\":\"US\"}").get("token").getAsString();
        call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/a.png\",\"description\":\"First meme\",\"language\":\"en\",\"tags\":[]}");
        call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/b.png\",\"description\":\"Second meme\",\"language\":\"en\",\"tags\":[]}");

        AnimesikApplication app = (AnimesikApplication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(NewNavigationActivity.class.getName(), launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        assertTrue(app.billingClientLifecycle != null);

        waitFor(() -> activity.findViewById(R.id.meme_posts_recycler_view) != null);
        RecyclerView list = activity.findViewById(R.id.meme_posts_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        assertEquals("Second meme", ((TextView) list.getChildAt(0).findViewById(R.id.post_text)).getText().toString());
        assertEquals("First meme", ((Post) ((BindAdapter) list.getAdapter()).getList().get(1)).getDescription());
        // Signed out the wall has Best and New, the four bottom tabs are there and the copy-link entry is hidden.
        assertEquals(2, ((com.solvonex.animesik.view.TabView) activity.findViewById(R.id.memes_wall_tabview)).getSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_profile_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.copy_link).getVisibility());
    }
}
