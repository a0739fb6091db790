/*
 * Robolectric tests of the app's start-up path. The first test seeds the stub server with an
 * anonymous account and two posts. It then resolves the MAIN/LAUNCHER activity through the package
 * manager and builds that class, and checks the signed-out wall, the bottom tabs and the configs
 * fetched at start. The second test stores a night mode in the app's preferences, reruns the
 * Application's onCreate, and checks that the next activity starts in night mode. At the end it
 * restores the process-wide default night mode.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.AnimesikApplication;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.fragment.LoginFragment;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collection;



/**
 * J1: the app starts as Android starts it, the Application and then the MAIN/LAUNCHER activity
 * from the manifest, and shows the signed-out wall (Best/New) with its bottom tabs, filled from
 * the stub server.
 */
public class LauncherTest extends AppTest {
    @Test
    public void launcherStartsThroughManifestAndShowsWall() throws Exception {
        // An anonymous account is created only to obtain a token, which is then used to create the
        // two posts the wall should show.
        String token = call("POST", "account/create", null, "{\"language\":\"en\",\"country\":\"US\"}").get("token").getAsString();
        call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/a.png\",\"description\":\"First meme\",\"language\":\"en\",\"tags\":[]}");
        call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/b.png\",\"description\":\"Second meme\",\"language\":\"en\",\"tags\":[]}");

        AnimesikApplication app = (AnimesikApplication) RuntimeEnvironment.getApplication();
        // The launch intent is built the way a home screen builds it, so the activity that
        // resolves is the one declared in the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(NewNavigationActivity.class.getName(), launcher.activityInfo.name);
        // The activity class is loaded from the resolved name rather than referenced directly, so
        // the test follows whatever the manifest declares. It is built with the launch intent
        // itself.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // The Application's start-up has to have created the billing client before the first
        // activity runs.
        assertTrue(app.billingClientLifecycle != null);

        waitFor(() -> activity.findViewById(R.id.meme_posts_recycler_view) != null);
        RecyclerView list = activity.findViewById(R.id.meme_posts_recycler_view);
        // The test waits for both posts in the adapter and at least one laid-out row, because
        // getChildAt(0) below needs a bound view.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        // Posts are shown newest first: "Second meme" was created last and sits at row 0, while
        // "First meme" is item 1 in the adapter's list.
        assertEquals("Second meme", ((TextView) list.getChildAt(0).findViewById(R.id.post_text)).getText().toString());
        assertEquals("First meme", ((Post) ((BindAdapter) list.getAdapter()).getList().get(1)).getDescription());
        // Signed out the wall has Best and New, the four bottom tabs are there and the copy-link entry is hidden.
        assertEquals(2, ((com.solvonex.animesik.view.TabView) activity.findViewById(R.id.memes_wall_tabview)).getSize());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_profile_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.copy_link).getVisibility());
        ViewPager pager = activity.findViewById(R.id.navigation_view_pager);
        // Signed out, every bottom tab except the wall (index 0) hosts a LoginFragment.
        for (int i = 1; i < 4; i++) assertTrue(NavigationTest.tab(pager, i) instanceof LoginFragment);
        // The registration reward comes from the configs that the app fetched from the stub server
        // and stored in AppPreferences. It is compared with a delta of 0.01.
        assertEquals(50, new AppPreferences(app).getConfigs().getRegistrationReward(), 0.01);
    }

    @Test
    public void storedNightModeAppliesFromTheNextStart() throws Exception {
        // Activities earlier tests left alive would be recreated by a night mode change, in a test
        // environment that has already dropped their receivers.
        Field live = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // sActivityDelegates is a private static registry inside AppCompatDelegate, so it can only
        // be reached through reflection.
        live.setAccessible(true);
        ((Collection<?>) live.get(null)).clear();
        AnimesikApplication app = (AnimesikApplication) RuntimeEnvironment.getApplication();
        // "night_mode_int" in "ConfigPrefs" is the stored value the start-up code reads. Nothing
        // is applied to the running app yet.
        app.getSharedPreferences("ConfigPrefs", 0).edit().putInt("night_mode_int", AppCompatDelegate.MODE_NIGHT_YES).apply();
        // Calling onCreate again stands in for a fresh process start, which picks up the stored
        // mode and sets it as the default before any activity exists.
        app.onCreate();
        ActivityController<NewNavigationActivity> controller = Robolectric.buildActivity(NewNavigationActivity.class).setup();
        try {
            // The night mask isolates the night bits of uiMode from the rest of the configuration.
            assertEquals(Configuration.UI_MODE_NIGHT_YES, controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        } finally {
            // The activity is torn down and the default reset to follow-system even when the
            // assertion fails, so later tests do not start in night mode.
            controller.pause().stop().destroy();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
