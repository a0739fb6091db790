package com.solvonex.animesik.api.response;

/**
 * A post language beyond the built-in list, with the label to show for it.
 */
public class ExtraLanguage {
    private String language;
    private String label;

    public String getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }
}
