package search.text.word.match;

/**
 * Grades how well a query word matches a tag word.
 */
public class WordMatcher {
    public static final int EXACT = 0;
    public static final int STRONG = 1;
    public static final int WEAK = 2;
    public static final int NONE = -1;

    /**
     * EXACT when equal, STRONG when the tag starts with the word, WEAK when the two differ by one
     * typed letter (one insertion, deletion or substitution), else NONE.
     */
    public static int matchType(String tag, String word) {
        if (tag.equals(word)) return EXACT;
        if (!word.isEmpty() && tag.startsWith(word)) return STRONG;
        if (word.length() > 2 && oneEditApart(tag, word)) return WEAK;
        return NONE;
    }

    private static boolean oneEditApart(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1) return false;
        int i = 0;
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) i++;
        int ea = a.length(), eb = b.length();
        while (ea > i && eb > i && a.charAt(ea - 1) == b.charAt(eb - 1)) { ea--; eb--; }
        return ea - i <= 1 && eb - i <= 1;
    }
}
