package com.solvonex.animesik.api.response;

import java.io.Serializable;

/**
 * A merchant link shown in a pack for one language and country ("int" matches any).
 */
public class Widget implements Serializable {
    private String language;
    private String country;
    private String link;
    private String text;

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
