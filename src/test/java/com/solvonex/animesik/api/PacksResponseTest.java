/*
 * Tests PacksResponse's sticker search, pack sorting, lookup by id and list of new packs, plus the
 * WordMatcher grading that the search results reflect, all on objects parsed from JSON with Gson.
 * filter delivers its results to a callback, so the helper waits on a latch before returning them.
 * getNew depends on the current time, so its fixture dates are built relative to now.
 */
package com.solvonex.animesik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.solvonex.animesik.api.response.Pack;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.api.response.Sticker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import search.text.word.match.WordMatcher;

public class PacksResponseTest {

    /**
     * Maps stickers to their ids so order can be compared as a plain list.
     */
    private static List<Integer> ids(List<Sticker> stickers) {
        List<Integer> result = new ArrayList<>();
        for (Sticker sticker : stickers) result.add(sticker.getId());
        return result;
    }

    /**
     * Waits up to five seconds for the callback; if it never fires the list stays empty and the
     * assertion that follows fails instead of hanging.
     */
    private static List<Sticker> filter(String query, List<Sticker> stickers) throws InterruptedException {
        List<Sticker> result = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        PacksResponse.filter(query, stickers, found -> {
            result.addAll(found);
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        return result;
    }

    @Test
    public void wordMatcherGradesExactPrefixTypoAndNone() {
        // Grades: 0 for the same word, 1 when the word starts with the query, 2 for a one-letter
        // difference, -1 for no match.
        assertEquals(0, WordMatcher.matchType("cat", "cat"));
        assertEquals(1, WordMatcher.matchType("catfish", "cat"));
        assertEquals(2, WordMatcher.matchType("cart", "cat"));
        assertEquals(-1, WordMatcher.matchType("dog", "cat"));
    }

    @Test
    public void filterKeepsMatchingStickersBestFirst() throws InterruptedException {
        List<Sticker> stickers = Arrays.asList(new Gson().fromJson("["
                + "{\"id\":1,\"tags_array\":[{\"tags_string\":\"dog\"}]},"
                + "{\"id\":2,\"tags_array\":[{\"tags_string\":\"Catfish sea\"}]},"
                + "{\"id\":3,\"tags_array\":[{\"tags_string\":\"cat happy\"}]},"
                + "{\"id\":4,\"tags_array\":[{\"tags_string\":\"cart\"}]}]", Sticker[].class));
        // exact 25+9, prefix 4+9, one-letter typo 1; the dog gets nothing and is dropped
        assertEquals(Arrays.asList(3, 2, 4), ids(filter("CAT", stickers)));
        // The dog sticker, matched by no tag, has a search mark of 0.
        assertEquals(0, stickers.get(0).getSearchMark());
        // An empty query keeps every sticker, in its original order.
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(filter("", stickers)));
    }

    @Test
    public void sortPutsOwnLanguageFirstThenIntThenOthersEachByOrder() {
        // Pack 5 has no language and pack 3 has no order.
        PacksResponse packs = new Gson().fromJson("{\"packs\":["
                + "{\"id\":1,\"language\":\"de\",\"order\":1},"
                + "{\"id\":2,\"language\":\"int\",\"order\":2},"
                + "{\"id\":3,\"language\":\"en\"},"
                + "{\"id\":4,\"language\":\"en\",\"order\":5},"
                + "{\"id\":5,\"order\":1}]}", PacksResponse.class);
        packs.sort("en");
        List<Integer> order = new ArrayList<>();
        for (Pack pack : packs.getPacks()) order.add(pack.getId());
        // For "en" the two en packs come first, 4 (order 5) ahead of 3 (no order), then 5 (no
        // language) and 2 ("int"), and the de pack 1 last.
        assertEquals(Arrays.asList(4, 3, 5, 2, 1), order);
        // getById returns the pack with that id, or null for an id not in the list.
        assertEquals(2, packs.getById(2).getId());
        assertNull(packs.getById(9));
    }

    @Test
    public void getNewGivesThePreviewCountAndEveryLaterPackOfTheLast30Days() {
        // Dates are written in UTC in the createdAt format the JSON uses.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder json = new StringBuilder("{\"packs\":[");
        // Packs 1 to 4 are 40, 1, 50 and 2 days old.
        int[] daysOld = {40, 1, 50, 2};
        for (int i = 0; i < daysOld.length; i++)
            json.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"createdAt\":\"")
                    .append(iso.format(System.currentTimeMillis() - daysOld[i] * 86400000L)).append("\"}");
        PacksResponse packs = new Gson().fromJson(json + "]}", PacksResponse.class);
        List<Integer> ids = new ArrayList<>();
        for (Pack pack : packs.getNew(3)) ids.add(pack.getId());
        // The result is three packs, newest first: 2 (1 day), 4 (2 days), then 1 (40 days); pack 3
        // at 50 days is left out.
        assertEquals(Arrays.asList(2, 4, 1), ids);
        // An empty list gives an empty result even when two are asked for.
        assertEquals(0, new Gson().fromJson("{\"packs\":[]}", PacksResponse.class).getNew(2).size());
    }
}
