/*
 * Opens the tag browser for a tag, waits for its grid of posts to load, and checks the switch to a
 * feed of the same posts. It also checks opening a post from the feed, back navigation and the
 * empty state. The static open, row and feed helpers build the activity from a PostTag extra and
 * reach rows that a RecyclerView only binds after scrolling. The second test makes more posts than
 * the first load brings and checks that reaching the end pages again after a pull to refresh.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J15: a tag's posts in a grid, the feed opened at the tapped post, a post's details. */
public class ExploreActivityTest extends AppTest {
    static ExploreActivity open(PostTag tag) {
        return Robolectric.buildActivity(ExploreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class).putExtra("post_tag", tag)).setup().get();
    }

    /** The row at a position of a list, laid out. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // Scrolling does not bind the holder at once, so the wait below polls until the position
        // is laid out.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The feed of a tag's posts, opened from the grid's first image once it holds count posts. */
    static RecyclerView feed(PostTag tag, int count) throws InterruptedException {
        ExploreActivity a = open(tag);
        RecyclerView grid = a.findViewById(R.id.rv_explore);
        // Waits for an exact count, so the caller must know how many posts the tag has.
        waitFor(() -> grid.getAdapter().getItemCount() == count);
        row(grid, 0).findViewById(R.id.image).performClick();
        // Returns the feed list without waiting, so callers wait for its rows themselves.
        return a.findViewById(R.id.rv_explore_feed);
    }

    @Test
    public void showsTagPostsInGridAndFeedAndOpensPost() throws Exception {
        String bob = register("bob@example.com", "bobby");
        Post bob1 = EditTagsActivityTest.post(bob, "\"anime\"");
        EditTagsActivityTest.post(bob, "\"other\"");
        String ann = signIn("ann@example.com", "annie");
        // Only bob1 and this post carry anime, so the anime grid holds exactly two posts.
        Post ann1 = EditTagsActivityTest.post(ann, "\"anime\",\"cute\"");

        // The tag object comes from the created post, so its id matches the server's anime tag.
        ExploreActivity a = open(ann1.getTags().get(0));
        assertEquals("#anime", ((TextView) a.findViewById(R.id.title)).getText().toString());
        RecyclerView grid = a.findViewById(R.id.rv_explore);
        // Newest first puts the later post by the signed-in account at index 0 and bob1 at index
        // 1.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.tv_empty).getVisibility());
        // newest first
        assertEquals(bob1.getId(), ((Post) ((BindAdapter) grid.getAdapter()).getList().get(1)).getId());

        // a tapped image opens the feed at the same post
        row(grid, 1).findViewById(R.id.image).performClick();
        ViewSwitcher switcher = a.findViewById(R.id.view_switcher);
        // Child 1 of the switcher is the feed, child 0 the grid.
        assertEquals(1, switcher.getDisplayedChild());
        RecyclerView feed = a.findViewById(R.id.rv_explore_feed);
        View bobRow = row(feed, 1);
        assertEquals("bobby", ((TextView) bobRow.findViewById(R.id.post_profile_nickname)).getText().toString());
        // only one's own post offers promotion
        assertEquals(View.GONE, bobRow.findViewById(R.id.promote).getVisibility());
        // The signed-in account wrote the post at position 0, so only that row shows the promote
        // control.
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.promote).getVisibility());
        row(feed, 1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob1.getId(), next.getIntExtra("post_id", -1));

        // back from the feed returns to the grid
        a.onBackPressed();
        assertEquals(0, switcher.getDisplayedChild());
        // Back while the feed shows only switches views and leaves the activity open.
        assertFalse(a.isFinishing());

        // a tag without posts says so
        PostTag none = new PostTag();
        none.setId(999999L);
        ExploreActivity empty = open(none);
        waitFor(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pagesAgainAfterPullToRefreshAtTheEnd() throws Exception {
        // Holds the tag from the last post made; every post uses the same phrase, so any of them
        // would do.
        PostTag tag = null;
        for (int i = 0; i < 41; i++) // five posts an hour each
            tag = EditTagsActivityTest.post(call("POST", "account/create", null, "{}").get("token").getAsString(), "\"many\"").getTags().get(0);
        ExploreActivity a = open(tag);
        RecyclerView grid = a.findViewById(R.id.rv_explore);
        // The first load stops short of all 41, so reaching 41 needs the scroll to the end below.
        waitFor(() -> grid.getAdapter().getItemCount() >= 40);
        // Laying out row 39 reaches the end of the loaded rows, and the next page brings the last
        // post.
        row(grid, 39);
        waitFor(() -> grid.getAdapter().getItemCount() == 41);
        SwipeRefreshLayout pull = a.findViewById(R.id.refresh_grid);
        // After the refresh the same scroll must again bring the count to 41, so paging keeps
        // working after a refresh at the end.
        refresh(pull);
        waitFor(() -> !pull.isRefreshing());
        row(grid, 39);
        waitFor(() -> grid.getAdapter().getItemCount() == 41);
    }
}
