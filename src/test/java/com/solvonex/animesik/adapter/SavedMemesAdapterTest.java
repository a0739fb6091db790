/*
 * Exercises SavedMemesAdapter in a bare FragmentActivity under Robolectric, with the plain Android
 * Application instead of the app's own. It binds one row and taps its image twice to check that
 * selection toggles. Beforehand it confirms that the image loader returns the app's GlideRequest
 * type.
 */
package com.solvonex.animesik.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.images.GlideRequest;
import com.solvonex.animesik.images.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SavedMemesAdapterTest {

    @Test
    public void tapSelectsSavedPostAndSecondTapClearsIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Glide hands out the app's GlideRequests through GeneratedAppGlideModuleImpl.
        assertTrue(ImageLoader.withContext(activity).load("http://127.0.0.1/x.jpg").applyStubOptions() instanceof GlideRequest);

        // Two saved items: id 7 with an image URL, and id 9 with no image URL, only a video URL.
        SavedMemesAdapter adapter = new SavedMemesAdapter(activity, new ArrayList<>(Arrays.asList(
                new Sticker(7, "http://127.0.0.1/7.jpg", null), new Sticker(9, null, "http://127.0.0.1/9.mp4"))), true);
        FrameLayout parent = new FrameLayout(activity);
        // The adapter's rows use StickersShopAdapter's ViewHolder; view type 0 is passed as is.
        StickersShopAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // Binds position 1, so this holder shows the sticker with id 9.
        adapter.onBindViewHolder(holder, 1);
        // -1 means no post is selected, the state before any tap.
        assertEquals(-1, adapter.getSelectedPostId());

        // The first tap selects the bound sticker's id, 9; the second tap clears it back to -1.
        holder.image.performClick();
        assertEquals(9, adapter.getSelectedPostId());
        holder.image.performClick();
        assertEquals(-1, adapter.getSelectedPostId());
    }
}
