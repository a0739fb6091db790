/*
 * Checks the saved-memes grid. Two posts are created on the server and added to the favourites in
 * AppPreferences, and they fill the grid. The trash button warns while nothing is selected,
 * sharing a selected cell opens its post, and a confirmed delete removes it from the adapter and
 * from the stored favourites alike.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.SavedMemesAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.util.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J46: memes saved from post menus, in a grid; one selected is shared (its post opens) or deleted. */
public class SavedMemeActivityTest extends AppTest {
    /**
     * Measuring and laying out at 1080 by 3000 creates the view holders;
     * findViewHolderForAdapterPosition returns null for rows never laid out, so this is called
     * again before each read.
     */
    private static RecyclerView grid(SavedMemeActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.saved_image_list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 3000);
        return grid;
    }

    @Test
    public void savedMemesAreSharedAndDeleted() throws Exception {
        String token = signIn("ann@example.com", "ann");
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each post gets its own image path from the loop index, and the id the server returns
            // is kept to tell which post share opens and which one delete leaves.
            Post post = new Gson().fromJson(call("POST", "posts/create", token, "{\"image_link\":\"" + server.baseUrl()
                    + "s3/media/" + i + ".png\",\"description\":\"Meme " + i + "\",\"language\":\"en\",\"tags\":[]}"), Post.class);
            ids[i] = post.getId();
            prefs.addFavourite(post);
        }
        SavedMemeActivity activity = open(SavedMemeActivity.class, new Intent().putExtra("type", 0));
        assertEquals(2, grid(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.saved_trash).performClick();
        assertEquals(activity.getString(R.string.Select_one_field), ShadowToast.getTextOfLatestToast());

        // Position 1 is the second post added, so share must carry ids[1] and the delete below
        // must leave ids[0].
        grid(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cutout_list_image).performClick();
        activity.findViewById(R.id.saved_share).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ids[1], next.getIntExtra("post_id", -1));

        activity.findViewById(R.id.saved_trash).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        // pause() lets time pass so the confirmed delete has reached the adapter before the grid
        // is read again.
        pause();
        SavedMemesAdapter left = (SavedMemesAdapter) grid(activity).getAdapter();
        assertEquals(1, left.getItemCount());
        assertEquals(ids[0], left.getList().get(0).getId());
        // The stored favourites drop to one as well, so the deletion is not only in the adapter.
        assertEquals(1, prefs.getFavouritePosts().getFavouritePosts().size());
    }
}
