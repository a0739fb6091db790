/*
 * Pairs a language string with a tag string, and can be serialized.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class Tag implements Serializable {


    private String language;

    /**
     * Read and written only through getTag_string and setTag_string, whose names differ from the
     * field's.
     */
    private String tags_string;

    public String getLanguage() {
        return language;
    }

    public String getTag_string() {
        return tags_string;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTag_string(String tag_string) {
        this.tags_string = tag_string;
    }

}
