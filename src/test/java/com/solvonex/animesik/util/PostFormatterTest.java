/*
 * Checks PostFormatter's parsing of server timestamps as UTC, its date formatting and its pulling
 * of links out of post text.
 */
package com.solvonex.animesik.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class PostFormatterTest {

    @Test
    public void parsesServerDatesAsUtcAndGivesZeroForOtherShapes() {
        // 1577934245123 ms is 2020-01-02 03:04:05.123 UTC (1577836800 s for the new year, plus
        // 86400 and 11045), so the trailing Z is read as UTC.
        assertEquals(1577934245123L, PostFormatter.parseIsoDate("2020-01-02T03:04:05.123Z"));
        assertEquals("02.01.2020 03:04", PostFormatter.formatDate(
                PostFormatter.parseIsoDate("2020-01-02T03:04:05.123Z"), "dd.MM.yyyy HH:mm", TimeZone.getTimeZone("UTC")));
        // A space instead of T, with no zone or millis, gives 0 instead of an exception.
        assertEquals(0, PostFormatter.parseIsoDate("2020-01-02 03:04:05"));
    }

    @Test
    public void extractsLinksAndDropsEnclosingParentheses() {
        // Trailing punctuation and enclosing parentheses are left out of each link.
        assertEquals(Arrays.asList("https://youtu.be/abc", "www.example.org/x?a=1", "http://a.b/c"),
                PostFormatter.extractLinks("see https://youtu.be/abc, (www.example.org/x?a=1) and http://a.b/c."));
    }
}
