/*
 * Robolectric tests of LanguageActivity for both of its lists: the post-language list (type 0) and
 * the app-language list (type 1). open starts the activity with its two extras. filter types into
 * the filter box, then lays out the RecyclerView and reads the rows' texts. pick taps a laid-out
 * row and reads the Locale that the activity returns as its result. filter has to run before pick,
 * because pick reaches rows through getChildAt and only laid-out rows exist as children.
 */
package com.solvonex.animesik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.animesik.AppTest;
import com.solvonex.animesik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J35: the post-language list (with the server's extra languages) and the app-language list. */
public class LanguageActivityTest extends AppTest {
    /**
     * The type goes in as "language_type": 0 gives the post-language list and 1 the app-language
     * list. The current locale goes in as "current_language". setup() drives the activity through
     * create, start and resume, so its views exist on return.
     */
    static LanguageActivity open(int type, Locale current) {
        return Robolectric.buildActivity(LanguageActivity.class, new Intent(RuntimeEnvironment.getApplication(), LanguageActivity.class)
                .putExtra("language_type", type).putExtra("current_language", current)).setup().get();
    }

    /** The rows' texts after the filter text is typed. */
    static List<String> filter(LanguageActivity a, String text) {
        ((EditText) a.findViewById(R.id.select_language_filter)).setText(text);
        RecyclerView list = a.findViewById(R.id.select_language_recycler_view);
        // Without an explicit measure and layout the RecyclerView creates no child views in the
        // test, and getChildCount would stay 0. The 1000x4000 bounds give room for the rows this
        // test reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, and each one is cast to TextView, so every row view has
        // to be a plain TextView.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    static Locale pick(LanguageActivity a, int row) {
        ((RecyclerView) a.findViewById(R.id.select_language_recycler_view)).getChildAt(row).performClick();
        // The result code is checked first, so a tap that set no result fails here rather than
        // later on a null extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return (Locale) shadowOf(a).getResultIntent().getSerializableExtra("locale");
    }

    @Test
    public void listsPostAndAppLanguagesFiltersAndReturnsThePick() throws Exception {
        LanguageActivity post = open(0, Locale.ENGLISH);
        assertEquals(post.getString(R.string.language_wall), ((TextView) post.findViewById(R.id.language_title)).getText().toString());
        RecyclerView list = post.findViewById(R.id.select_language_recycler_view);
        // 10 built-in languages and the server's 3, by language name.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        // The built-in one by its full name, the server's by its label.
        List<String> ukrainian = filter(post, "UKR");
        // "UKR" matches both Ukrainian rows, so the filter ignores case. The built-in row comes
        // first.
        assertEquals(2, ukrainian.size());
        assertTrue(ukrainian.get(0).startsWith("Ukrainian ("));
        assertEquals("Ukrainian", ukrainian.get(1));
        // The filter goes by language name: Filipino is listed under Tagalog.
        assertEquals(List.of("Filipino"), filter(post, "tagal"));
        // "tagal" leaves a single row, so the Filipino row is child 0.
        Locale filipino = pick(post, 0);
        assertEquals("tl", filipino.getLanguage());
        // Filipino comes back as language "tl" with the variant "Filipino", not as a separate
        // language code.
        assertEquals("Filipino", filipino.getVariant());

        LanguageActivity app = open(1, Locale.GERMANY);
        assertEquals(app.getString(R.string.language_app), ((TextView) app.findViewById(R.id.language_title)).getText().toString());
        assertTrue(filter(app, "xyz").isEmpty());
        assertEquals(List.of("English", "French", "German", "Italian", "Polish", "Portuguese", "Russian", "Spanish", "Turkish", "Ukrainian"),
                filter(app, ""));
        // The current language (German, whatever the country) is the one marked.
        RecyclerView rows = app.findViewById(R.id.select_language_recycler_view);
        // In the alphabetical list German is row 2 (English 0, French 1, German 2). It gets the
        // selected colour even though the current locale is de_DE rather than plain German, while
        // French keeps the normal item colour.
        assertEquals(app.getColor(R.color.item_selected_text), ((TextView) rows.getChildAt(2)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.item_text), ((TextView) rows.getChildAt(1)).getCurrentTextColor());
        // Row 4 of the unfiltered list is Polish, so the picked locale's language is "pl".
        assertEquals("pl", pick(app, 4).getLanguage());
    }
}
