/*
 * Creates posts on the test server, opens the tag editor on one of them and drives its chip row
 * and autocomplete input. It then compares the chips with the tags the server reports after
 * saving. The static helpers post, open, chips and serverTags are also called from other tests to
 * make tagged posts. The first test builds tags from suggestions, a typed space and a chip
 * removal. The second fills the cap of ten and saves as an account that did not write the post, so
 * the server refuses.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J14: a post's tags as chips, suggestions with the typed "create" entry, the cap of 10, saving. */
public class EditTagsActivityTest extends AppTest {
    /**
     * Sends the tags as a raw JSON array fragment, so callers pass quoted strings joined by
     * commas, and maps the reply to a Post.
     */
    static Post post(String token, String tags) throws Exception {
        return new Gson().fromJson(call("POST", "posts/create", token,
                "{\"image_link\":\"x.png\",\"language\":\"en\",\"tags\":[" + tags + "]}"), Post.class);
    }

    static EditTagsActivity open(Post post) {
        return Robolectric.buildActivity(EditTagsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditTagsActivity.class).putExtra("post", post)).setup().get();
    }

    /**
     * Skips any child of the flex layout that is not a Chip, so only tag chips are listed, in
     * layout order.
     */
    static List<String> chips(EditTagsActivity a) {
        List<String> out = new ArrayList<>();
        FlexboxLayout flex = a.findViewById(R.id.flex_layout);
        for (int i = 0; i < flex.getChildCount(); i++)
            if (flex.getChildAt(i) instanceof Chip) out.add(((Chip) flex.getChildAt(i)).getText().toString());
        return out;
    }

    static List<String> serverTags(int id) throws Exception {
        List<String> out = new ArrayList<>();
        // Reads each tag's phrase as the server stores it, without the hash the chips show.
        for (JsonElement t : call("GET", "posts/details/" + id, null, "").getAsJsonArray("tags"))
            out.add(t.getAsJsonObject().get("tag_phrase").getAsString());
        return out;
    }

    @Test
    public void editsTagsFromSuggestionsAndSaves() throws Exception {
        String me = signIn("tags@example.com", "tagger");
        // This earlier post puts catnap on the server, so typing "ca" has two server matches, cat
        // and catnap.
        post(me, "\"catnap\"");
        Post post = post(me, "\"cat\",\"dog\"");
        EditTagsActivity a = open(post);
        assertEquals(List.of("#cat", "#dog"), chips(a));

        AutoCompleteTextView input = a.findViewById(R.id.tv_tags);
        input.setText("ca");
        // the typed text comes first as a tag to create, then the server's matches
        waitFor(() -> input.getAdapter().getCount() == 3);
        assertEquals("ca", ((PostTag) input.getAdapter().getItem(0)).getTagPhrase());
        // The order of the two server matches is not fixed, so the position of catnap is found
        // before clicking it.
        int catnap = "catnap".equals(((PostTag) input.getAdapter().getItem(1)).getTagPhrase()) ? 1 : 2;
        input.getOnItemClickListener().onItemClick(null, null, catnap, 0);
        // the pick clears the input, which asks for the empty text's suggestions; they answer first
        waitFor(() -> "".equals(((PostTag) input.getAdapter().getItem(0)).getTagPhrase()));
        // picking a tag already chosen adds nothing
        input.setText("cat");
        waitFor(() -> input.getAdapter().getCount() == 2);
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("", input.getText().toString());
        // a typed space makes the text a chip
        input.setText("Funny ");
        // The typed word is lowercased in its chip: "Funny " becomes "#funny".
        assertEquals(List.of("#cat", "#dog", "#catnap", "#funny"), chips(a));
        ((Chip) ((FlexboxLayout) a.findViewById(R.id.flex_layout)).getChildAt(1)).performCloseIconClick();

        // Removing the chip at index 1 dropped dog, so the save sends cat, catnap and funny, and
        // the server lists them in that order.
        a.findViewById(R.id.tv_save).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(List.of("cat", "catnap", "funny"), serverTags(post.getId()));
    }

    @Test
    public void capsAtTenAndKeepsTagsWhenSavingFails() throws Exception {
        String owner = register("owner@example.com", "owner");
        // Nine tags leave room for exactly one more before the cap of ten.
        Post post = post(owner, "\"t1\",\"t2\",\"t3\",\"t4\",\"t5\",\"t6\",\"t7\",\"t8\",\"t9\"");
        signIn("other@example.com", "other");
        EditTagsActivity a = open(post);
        AutoCompleteTextView input = a.findViewById(R.id.tv_tags);
        input.setText("t10 ");
        // The tenth chip hides the input.
        assertEquals(View.GONE, input.getVisibility());
        input.setText("t11 ");
        // Text set on the hidden input adds no eleventh chip.
        assertEquals(10, chips(a).size());
        ((Chip) ((FlexboxLayout) a.findViewById(R.id.flex_layout)).getChildAt(0)).performCloseIconClick();
        // Removing a chip frees a slot, so the input shows again.
        assertEquals(View.VISIBLE, input.getVisibility());

        // not the author: the server refuses, the screen stays with its chips
        a.findViewById(R.id.tv_save).performClick();
        // The layout shows while the save is in flight and hides once the refusal comes back.
        assertEquals(View.VISIBLE, a.linearLayout.getVisibility());
        waitFor(() -> a.linearLayout.getVisibility() == View.GONE);
        assertFalse(a.isFinishing());
        // Nine chips remain, ten minus the removed one, with nothing reloaded from the server.
        assertEquals(9, chips(a).size());
        // The server still holds t1, so the refused save changed nothing there.
        assertTrue(serverTags(post.getId()).contains("t1"));
    }
}
