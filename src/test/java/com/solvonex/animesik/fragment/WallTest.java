package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J8: the signed-out wall opens on Best, filled from the stub server, pages on, refreshes and opens
 * a post's details.
 */
public class WallTest extends AppTest {

    @Test
    public void wallShowsPagesRefreshesAndOpensPost() throws Exception {
        // 25 posts by 5 authors (the server allows 5 posts an hour per account): more than a page.
        for (int a = 0; a < 5; a++) {
            createPosts(a * 5, 5);
        }
        NewNavigationActivity activity = Robolectric.buildActivity(NewNavigationActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.meme_posts_recycler_view) != null);
        RecyclerView list = activity.findViewById(R.id.meme_posts_recycler_view);
        BindAdapter adapter = (BindAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 20 && list.getChildCount() > 0);
        // Best with equal scores is newest first.
        assertEquals("Meme 24", ((TextView) list.getChildAt(0).findViewById(R.id.post_text)).getText().toString());

        // Binding the second-to-last row asks for the next page: the last 5.
        list.scrollToPosition(18);
        waitFor(() -> adapter.getItemCount() == 25);
        assertEquals("Meme 0", ((Post) adapter.getList().get(24)).getDescription());

        // Pull to refresh starts over and shows a post made since.
        createPosts(25, 1);
        refresh(activity.findViewById(R.id.meme_posts_refresh));
        // The rows still shown page on again, so all 26 come back.
        waitFor(() -> adapter.getItemCount() == 26 && "Meme 25".equals(((Post) adapter.getList().get(0)).getDescription()));

        // A tap opens that post's details.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        pause();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((Post) adapter.getList().get(0)).getId(), next.getIntExtra("post_id", -1));
    }

    private void createPosts(int first, int count) throws Exception {
        String token = call("POST", "account/create", null, "{\"language\":\"en\",\"country\":\"US\"}").get("token").getAsString();
        for (int p = first; p < first + count; p++) {
            call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/p.png\",\"description\":\"Meme " + p + "\",\"language\":\"en\",\"tags\":[]}");
        }
    }
}
