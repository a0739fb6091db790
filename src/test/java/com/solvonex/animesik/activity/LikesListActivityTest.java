/*
 * Robolectric test of the likers screen. It gives one post 21 likes from freshly created accounts,
 * taps the like count in the explore feed, and builds LikesListActivity from the intent that tap
 * started. It then checks the first page of 20, the load of the rest once row 19 is shown, the end
 * of paging, and that tapping a liker starts their profile.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.LoadMoreAdapter;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J17: a post's like count opens who liked it, paged by 20; a liker opens their profile. */
public class LikesListActivityTest extends AppTest {
    @Test
    public void likeCountOpensPagedLikersAndTheirProfiles() throws Exception {
        String ann = signIn("ann@example.com", "ann");
        Post post = EditTagsActivityTest.post(ann, "\"liked\"");
        // 21 likers is one more than a page of 20, so a second, short page is needed.
        for (int i = 0; i < 21; i++) {
            String fan = call("POST", "account/create", null, "{}").get("token").getAsString();
            call("PUT", "account/update", fan, "{\"nickname\":\"fan" + i + "\"}");
            call("POST", "posts/vote/up/" + post.getId() + "/", fan, "{}");
        }
        // The post is found through the explore feed of its first tag, and its row 0 carries the
        // like count.
        RecyclerView feed = ExploreActivityTest.feed(post.getTags().get(0), 1);
        TextView count = ExploreActivityTest.row(feed, 0).findViewById(R.id.post_like_count);
        assertEquals("21", count.getText().toString());
        count.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LikesListActivity.class.getName(), next.getComponent().getClassName());

        LikesListActivity a = Robolectric.buildActivity(LikesListActivity.class, next).setup().get();
        RecyclerView list = a.findViewById(R.id.likes_list_recycler_view);
        LoadMoreAdapter adapter = (LoadMoreAdapter) list.getAdapter();
        // 20 likers, newest first, then the load-more row; showing the 19th asks for the rest
        waitFor(() -> adapter.getItemCount() == 21);
        // The newest liker comes first: fan20 voted last.
        assertEquals("fan20", ((TextView) ExploreActivityTest.row(list, 0).findViewById(R.id.like_item_nickname)).getText().toString());
        // The returned view is not used. Bringing position 19 into view is what asks for the next
        // page.
        ExploreActivityTest.row(list, 19);
        // The second page adds one liker, fan0, so the count becomes 21 likers plus the load-more
        // row.
        waitFor(() -> adapter.getItemCount() == 22);
        assertEquals("fan0", ((TextView) ExploreActivityTest.row(list, 20).findViewById(R.id.like_item_nickname)).getText().toString());
        // the last page came back short; an empty one ends paging
        waitFor(() -> !adapter.hasMoreData());
        // The count does not change once paging stops.
        assertEquals(22, adapter.getItemCount());

        // Newest first, row 3 is fan17 (fan20, fan19, fan18, fan17). That is the account the
        // started profile should carry.
        ExploreActivityTest.row(list, 3).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("fan17", ((AccountResponse) next.getSerializableExtra("account")).getNickname());
        // Opening a profile leaves the likes list running underneath.
        assertFalse(a.isFinishing());
    }
}
