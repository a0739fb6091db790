/*
 * Holds two strings, both starting empty and exposed only through getters.
 */
package com.solvonex.animesik.strings;

public class TextPair {
    private String first = "";
    private String second = "";

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
