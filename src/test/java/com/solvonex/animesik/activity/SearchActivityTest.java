/*
 * Exercises search on the tag page and the people page. Posts with four tags are created first,
 * along with 41 numbered accounts and one more with a space in its nickname. Text typed into
 * search_text fills each page's list, whose rows are bound through ExploreActivityTest.row. A tag
 * opens ExploreActivity with that tag. People arrive 40 at a time, with the rest loaded once row
 * 39 is bound, and a person opens ProfileFragmentActivity.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.PostTag;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** J30: tags found open their posts, people found (paged by 40) open their profiles. */
public class SearchActivityTest extends AppTest {
    /**
     * Finds a page by the page_num argument of its fragment; a page that is not there fails with
     * AssertionError rather than returning null.
     */
    static View page(SearchActivity a, int num) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("page_num") == num) return f.getView();
        throw new AssertionError("no page " + num);
    }

    /**
     * Binds every adapter row in adapter order and collects its tv_name text.
     */
    static List<String> names(RecyclerView list) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out.add(((TextView) ExploreActivityTest.row(list, i).findViewById(R.id.tv_name)).getText().toString());
        return out;
    }

    @Test
    public void findsTagsAndPeopleAndOpensThem() throws Exception {
        String ann = signIn("ann@example.com", "ann");
        EditTagsActivityTest.post(ann, "\"anime\",\"animals\",\"cars\",\"cats & dogs\"");
        register("jane@example.com", "jane doe");
        // Nicknames user0 to user40: eleven contain user1 (user1 and user10 to user19), and all 41
        // contain user, one more than a page of 40.
        for (int i = 0; i < 41; i++) {
            String t = call("POST", "account/create", null, "{}").get("token").getAsString();
            call("PUT", "account/update", t, "{\"nickname\":\"user" + i + "\"}");
        }
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = a.findViewById(R.id.search_text);
        RecyclerView tags = page(a, 0).findViewById(R.id.rv_list);

        // The spaced query still matches both tags that contain anim and none of the others; their
        // order is not fixed, so the names are sorted before comparing.
        input.setText(" anim ");
        waitFor(() -> tags.getAdapter().getItemCount() == 2);
        List<String> found = names(tags);
        assertEquals(List.of("animals", "anime"), found.stream().sorted().collect(java.util.stream.Collectors.toList()));
        pause();
        // indexOf finds the anime row whatever order the adapter used.
        ExploreActivityTest.row(tags, found.indexOf("anime")).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anime", ((PostTag) next.getSerializableExtra("post_tag")).getTagPhrase());

        // nothing found says so
        input.setText("zzz");
        waitFor(() -> page(a, 0).findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        // the whole text is searched, spaces and "&" included
        input.setText("s & d");
        waitFor(() -> tags.getAdapter().getItemCount() == 1);
        assertEquals(List.of("cats & dogs"), names(tags));

        // people: 40 at once, the rest when the last row shows, also after a query that fit one page
        ((ViewPager) a.findViewById(R.id.search_view_pager)).setCurrentItem(1);
        RecyclerView people = page(a, 1).findViewById(R.id.rv_list);
        // user1 gives 11 results, less than a page; the next query, user, must still page, so a
        // short result does not stop later paging.
        input.setText("user1");
        waitFor(() -> people.getAdapter().getItemCount() == 11);
        input.setText("user");
        waitFor(() -> people.getAdapter().getItemCount() == 40);
        // Binding row 39, the last of the first page, triggers the next load, which brings in the
        // 41st account.
        ExploreActivityTest.row(people, 39);
        waitFor(() -> people.getAdapter().getItemCount() == 41);
        pause();
        ExploreActivityTest.row(people, 5).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileFragmentActivity.class.getName(), next.getComponent().getClassName());
        // The expected nickname is read from the tapped row itself, as the row order is whatever
        // the server returned.
        assertEquals(((TextView) ExploreActivityTest.row(people, 5).findViewById(R.id.tv_name)).getText().toString(),
                ((AccountResponse) next.getSerializableExtra("account")).getNickname());
        // e d matches across the space of the one two-word nickname only.
        input.setText("e d");
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        assertEquals(List.of("jane doe"), names(people));
    }
}
