package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** J21-J23, J25, J26: a profile screen, its header, posts, follow, menu and avatar. */
public class ProfileFragmentTest extends AppTest {
    /** Posts "Post first".."Post first+n-1" as the account, paying for those over the hourly limit. */
    static void posts(String token, int first, int n) throws Exception {
        String buy = "{\"productId\":\"coins_medium_amount\",\"purchaseToken\":\"" + token + first + "\"}";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stub-billing-key".getBytes(), "HmacSHA256"));
        String sig = String.format("%064x", new BigInteger(1, mac.doFinal(buy.getBytes())));
        call("POST", "account/replenish", token, "{\"originalJson\":" + new com.google.gson.Gson().toJson(buy) + ",\"signature\":\"" + sig + "\"}");
        for (int i = first; i < first + n; i++) {
            String body = "{\"image_link\":\"" + server.baseUrl() + "s3/media/p.png\",\"description\":\"Post " + i + "\",\"language\":\"en\",\"tags\":[]}";
            if (call("POST", "posts/create", token, body).has("error")) call("POST", "posts/create?pay=true", token, body);
        }
    }

    static ProfileFragmentActivity open(String extra, java.io.Serializable value) {
        Intent i = new Intent();
        if (value instanceof String) i.putExtra(extra, (String) value);
        else i.putExtra(extra, value);
        return Robolectric.buildActivity(ProfileFragmentActivity.class, i).setup().get();
    }

    static BindAdapter adapter(android.app.Activity a) {
        return (BindAdapter) ((RecyclerView) a.findViewById(R.id.profile_recycler_view)).getAdapter();
    }

    static void refresh(android.app.Activity a) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.profile_swipe_refresh))).onRefresh();
    }

    @Test
    public void profileByNicknameShowsHeaderPagesRefreshesAndOpensPost() throws Exception {
        String bob = register("bob@example.com", "bobby");
        posts(bob, 0, 11);
        signIn("ann@example.com", "annie");
        ProfileFragmentActivity a = open("nickname", "bobby");
        RecyclerView list = a.findViewById(R.id.profile_recycler_view);
        BindAdapter adapter = adapter(a);
        waitFor(() -> adapter.getItemCount() == 11 && list.getChildCount() > 0);
        assertEquals("bobby", ((TextView) a.findViewById(R.id.tv_profile_title)).getText().toString());
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("0", "Follow")));
        assertEquals("Post 10", ((Post) adapter.getList().get(1)).getDescription());

        list.scrollToPosition(10);
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("Post 0", ((Post) adapter.getList().get(11)).getDescription());

        posts(bob, 11, 1);
        refresh(a);
        waitFor(() -> adapter.getItemCount() > 1 && "Post 11".equals(((Post) adapter.getList().get(1)).getDescription()));

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        pause();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((Post) adapter.getList().get(1)).getId(), next.getIntExtra("post_id", -1));
    }
}
