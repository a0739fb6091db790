/*
 * Holds one tag attached to a post: its phrase, a tags string, language, sticker id and
 * timestamps, each with a getter and setter.
 */
package com.solvonex.animesik.api.response;

import java.io.Serializable;

public class PostTag implements Serializable {

    private String tags_string;
    private long id;
    private String tag_phrase;
    private String language;
    private String createdAt;
    private String updatedAt;
    private String stickerId;
    public String getCreatedAt() {
        return createdAt;
    }
    public long getId() {
        return id;
    }
    /**
     * Declared as Object although the field is a String, so callers must cast it or call toString
     * to use it as text; getStickerId does the same.
     */
    public Object getLanguage() {
        return language;
    }
    public Object getStickerId() {
        return stickerId;
    }
    public String getTagPhrase() {
        return tag_phrase;
    }
    public String getTagsString() {
        return tags_string;
    }
    public String getUpdatedAt() {
        return updatedAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }
    public void setTagPhrase(String tag_phrase) {
        this.tag_phrase = tag_phrase;
    }
    public void setTagsString(String tags_string) {
        this.tags_string = tags_string;
    }
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Rendering a tag as text shows its phrase, and string concatenation prints "null" when no
     * phrase is set.
     */
    @Override
    public String toString() {
        return tag_phrase;
    }
}
