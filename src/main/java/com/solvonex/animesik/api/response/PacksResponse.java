/*
 * Wraps a list of packs and offers lookups, ordering and search over them. sort and removeById
 * change the held list in place, while getNew and getAllStickers build new lists. The static
 * filter scores stickers against a query using the words from Sticker.getTagsWrodsArray, which
 * include the pack name once putPackNamesInSticker has run, and passes the ranked matches to a
 * callback. Apart from getById and getAllStickers, the methods that walk packs expect it to be
 * set.
 */
package com.solvonex.animesik.api.response;

import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;

import search.text.word.match.WordMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PacksResponse {

    /**
     * An empty query returns a copy of every sticker at once, on the calling thread. Any other
     * query is scored on a new thread and the callback runs there, so callers cannot assume which
     * thread calls back. The query is lowercased and split on single spaces, and each tag word is
     * compared against each query word.
     */
    public static void filter(String query, List<Sticker> pack, ResponseCallback<List<Sticker>> callback) {
        if(query.equals("")){
            callback.onResponse(new ArrayList<>(pack));
            return;
        }
        new Thread(() -> {
            List<Sticker> result = new ArrayList<>();
            List<String> querys = Arrays.asList(query.toLowerCase().split(" "));
            for (Sticker cur : pack) {
                int mark = 0;
                for (String curTag : (cur.getTagsWrodsArray())) {
                    for (String curWord : querys) {
                        // EXACT adds 25, STRONG adds 4 and WEAK adds 1. Any other value adds
                        // nothing.
                        switch (WordMatcher.matchType(curTag, curWord)) {
                            case WordMatcher.STRONG:
                                mark += 4;
                                break;
                            case WordMatcher.EXACT:
                                mark += 25;
                                break;
                            case WordMatcher.WEAK:
                                mark += 1;
                                break;

                        }
                        // Substring hits add the query word's length squared, so longer words
                        // weigh more: query word "cat" inside tag word "cats" adds 9 on top of any
                        // WordMatcher score.
                        if (curTag.contains(curWord)) {
                            mark += curWord.length() * curWord.length();
                        }
                    }
                }
                // Writes the score onto the sticker object itself, which is shared with the
                // caller's list. Stickers scoring 0 are left out of the result.
                cur.setSearchMark(mark);
                if (mark > 0) {
                    result.add(cur);
                }
            }
            Collections.sort(result, (a, b) -> {
                if (a.getSearchMark() <
                        b.getSearchMark()) {
                    return 1;
                } else
                if (a.getSearchMark() >
                        b.getSearchMark()) {
                    return -1;
                }
                return 0;
            });
            callback.onResponse(result);
        }).start();
    }

    private ArrayList<Pack> packs;

    /**
     * Uses each pack's getStickers, so only template and untyped stickers are gathered.
     */
    public List<Sticker> getAllStickers() {
        List<Sticker> result = new ArrayList<>();
        if(packs != null)
            for (Pack pack : packs) {
                result.addAll(pack.getStickers());
            }
        return result;
    }
    /**
     * Returns the first pack with that id, or null when none matches or packs is unset.
     */
    public Pack getById(int id) {
        if(packs != null)
            for (Pack cur : packs) {
                if(cur.getId() == id)
                    return cur;
            }
        return null;
    }
    /**
     * Sorts a copy newest first by createdAt. It keeps the first previewsCount, then moves past
     * every pack younger than 30 days; 30l*24*60*60*1000 = 2,592,000,000 ms, which exceeds int
     * range, hence the long literals. The result is a view of entries 0..i-1 of that copy.
     */
    public List<Pack> getNew(int previewsCount) {
        List<Pack> result = new ArrayList<>(getPacks());
        Collections.sort(result, (a, b) -> {
            long dateA = PostFormatter.parseIsoDate(a.getCreatedAt());
            long dateB = PostFormatter.parseIsoDate(b.getCreatedAt());
            return Long.compare( dateB, dateA );
        });
        // Starts at previewsCount, clamped to the list size. Example: with 10 packs, previewsCount
        // 5 and the packs at positions 5 and 6 under 30 days old, i ends at 7. The loop stops at
        // the first older pack, since the list is sorted newest first.
        int i = previewsCount;
        if(result.size()<i)
            i = result.size();
        while(result.size() > i && (System.currentTimeMillis() - PostFormatter.parseIsoDate(result.get(i).getCreatedAt())) < (30l * 24l * 60l*60l*1000l) ) {
            i++;
        }
        return result.subList(0,i);

    }
    public ArrayList<Pack> getPacks() {
        return packs;
    }

    private int checkOrder(Pack o1, Pack o2) {
        if (o1.getOrder() != null && o2.getOrder() != null) {
            if (o1.getOrder() > o2.getOrder()) {
                return 1;
            } else
            if (o1.getOrder() < o2.getOrder()) {
                return -1;
            }
            return 0;
        } else if (o1.getOrder() == null && o2.getOrder() != null) {
            return 1;
        } else if (o1.getOrder() != null && o2.getOrder() == null) {
            return -1;
        }
        return 0;
    }

    /**
     * Lower ranks sort first: 1 for the given language, 2 for no language or "int", and 3 for any
     * other.
     */
    private int getLanguageRank(String language, Pack pack) {
        if (pack.getLanguage() == null || pack.getLanguage().equals("int")) {
            return 2;
        }
        if (pack.getLanguage().equals(language)) {
            return 1;
        }
        return 3;
    }
    /**
     * Returns the position of the first pack with that id; when none matches it returns 0, the
     * same as a match at the start.
     */
    public int indexOf(int packId) {
        for (Pack cur : packs) {
            if(cur.getId() == packId)
                return packs.indexOf(cur);
        }
        return 0;
    }
    /**
     * Copies each pack's name onto its template and untyped stickers, so getTagsWrodsArray, and
     * through it filter, also match words from the pack name. Example stickers are not touched.
     */
    public void putPackNamesInSticker(){
        for(Pack pack : packs){
            for (Sticker sticker : pack.getStickers()) {
                sticker.setPackName(pack.getName());
            }
        }
    }
    /**
     * Returning right after the removal keeps the for-each loop from continuing over a changed
     * list, which would throw ConcurrentModificationException.
     */
    public void removeById(int id) {
        for(Pack cur: packs){
            if(cur.getId() == id){
                packs.remove(cur);
                return;
            }
        }
    }

    public void setPacks(ArrayList<Pack> packs) {
        this.packs = packs;
    }

    /**
     * Orders by language rank first, then by order ascending with nulls last. When both orders are
     * null, a pack that alone lacks a language goes first; otherwise checkOrder gives 0.
     */
    private int comparePacks(String language, Pack o1, Pack o2) {
        if (getLanguageRank(language, o1) > getLanguageRank(language, o2)) {
            return 1;
        } else
        if (getLanguageRank(language, o1) < getLanguageRank(language, o2)) {
            return -1;
        } else {
            if (o1.getOrder() != null && o2.getOrder() != null) {
                if (o1.getOrder() > o2.getOrder()) {
                    return 1;
                } else
                if (o1.getOrder() < o2.getOrder()) {
                    return -1;
                }
                return 0;
            } else if (o1.getOrder() == null && o2.getOrder() != null) {
                return 1;
            } else if (o1.getOrder() != null && o2.getOrder() == null) {
                return -1;
            } else if (o2.getLanguage() == null && o1.getLanguage() != null) {
                return 1;
            } else if (o1.getLanguage() == null && o2.getLanguage() != null) {
                return -1;
            }
            return checkOrder(o1, o2);
        }
    }

    /**
     * Sorts the held list in place with comparePacks, so later indexOf and getPacks results follow
     * the new order.
     */
    public void sort(String language) {
        Collections.sort(packs, (a, b) -> this.comparePacks(language, a, b));
    }
}
