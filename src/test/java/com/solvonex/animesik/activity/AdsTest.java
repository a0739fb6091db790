/*
 * Opens the profile and post screens once with the stored account as signed in, then again after
 * giving it a subscription that has not expired. Each time it checks where the banner ended up.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.unity3d.services.banners.BannerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** J43: the profile and post screens ask AdMob for a banner, then Unity when AdMob has none; never when ad-free. */
public class AdsTest extends AppTest {
    /**
     * With ads, the Unity container must end up holding exactly one BannerView while itself GONE;
     * the AdMob view is GONE in both cases. The one-second idle lets pending callbacks run, so the
     * ad-free zero-child check is not made too early.
     */
    private static void assertBanner(Activity activity, boolean adFree) throws Exception {
        ViewGroup unity = activity.findViewById(R.id.rl_ads);
        if (!adFree) waitFor(() -> unity.getChildCount() == 1 && unity.getVisibility() == View.GONE);
        pause();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        assertEquals(adFree ? 0 : 1, unity.getChildCount());
        if (!adFree) assertEquals(BannerView.class, unity.getChildAt(0).getClass());
    }

    @Test
    public void bannersOnProfileAndPostUnlessAdFree() throws Exception {
        String token = signIn("ann@example.com", "ann");
        int post = call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/a.png\",\"description\":\"Meme\",\"language\":\"en\",\"tags\":[]}")
                .get("id").getAsInt();
        for (boolean adFree : new boolean[]{false, true}) {
            if (adFree) {
                AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
                Subscription premium = new Subscription();
                // 86,400,000 ms is one day, so the subscription is still active while the screens
                // are open.
                premium.setExpirity_time_ms(System.currentTimeMillis() + 86400000L);
                AccountResponse account = prefs.getAccount();
                account.setSubsciptions(Collections.singletonList(premium));
                // Stored again, so the screens opened next read the account with its subscription.
                prefs.setAccount(account);
            }
            assertBanner(open(ProfileFragmentActivity.class, new Intent().putExtra("nickname", "ann")), adFree);
            assertBanner(open(PostDetailsActivity.class, new Intent().putExtra("post_id", post)), adFree);
        }
    }
}
