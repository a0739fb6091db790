package com.solvonex.animesik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * J8: the signed-out wall opens on Best, filled from the stub server, pages on, refreshes and opens
 * a post's details.
 */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start().apply();
        // 25 posts by 5 authors (the server allows 5 posts an hour per account): more than a page.
        for (int a = 0; a < 5; a++) {
            createPosts(a * 5, 5);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wallShowsPagesRefreshesAndOpensPost() throws Exception {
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
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.meme_posts_refresh))).onRefresh();
        // The rows still shown page on again, so all 26 come back.
        waitFor(() -> adapter.getItemCount() == 26 && "Meme 25".equals(((Post) adapter.getList().get(0)).getDescription()));

        // A tap opens that post's details.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The double-tap guard counts from boot; Robolectric's clock starts near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(((Post) adapter.getList().get(0)).getId(), next.getIntExtra("post_id", -1));
    }

    private void createPosts(int first, int count) throws Exception {
        String token = call("account/create", null, "{\"language\":\"en\",\"country\":\"US\"}").replaceAll("(?s).*\"token\":\"([^\"]+)\".*", "$1");
        for (int p = first; p < first + count; p++) {
            call("posts/create", token, "{\"image_link\":\"" + server.baseUrl() + "s3/media/p.png\",\"description\":\"Meme " + p + "\",\"language\":\"en\",\"tags\":[]}");
        }
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private String call(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
