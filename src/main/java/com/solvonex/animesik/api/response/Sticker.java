/*
 * Describes one sticker: its links, tags, language and kind, plus client-side state such as
 * favourite and searchMark. Pack uses getType and getLanguage to split templates from examples.
 * PacksResponse.filter scores stickers with getTagsWrodsArray and stores the score through
 * setSearchMark. The pack name is not part of the sticker until
 * PacksResponse.putPackNamesInSticker copies it in.
 */
package com.solvonex.animesik.api.response;

import com.solvonex.animesik.data.ImageUrlInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sticker implements Serializable, ImageUrlInterface {
    public static final String TEMPLATE_TYPE = "template";
    public static final String EXAMPLE_TYPE = "example";
    /**
     * getLanguage also reports this value when no language is set.
     */
    public static final String INTERNATIONAL_LANGUAGE = "int";

    private int id;
    private String name;
    private String image_link;
    private String preview_link;
    private int packId;
    private List<Tag> tags_array;
    private String language;
    private String createdAt, updatedAt;
    private boolean favourite;
    /**
     * Score from the latest PacksResponse.filter run that included this sticker; it stays until
     * the next run.
     */
    private int searchMark;
    private String video_link;

    /**
     * Each string becomes both the image link and the preview link of a new sticker; a null list
     * throws NullPointerException.
     */
    public static List<Sticker> convertToStickers(List<String> strings) {
        List<Sticker> result = new ArrayList<>();
        for (String string : strings) {
            result.add(new Sticker(string));
        }
        return result;
    }

    private String pack_name;
    private String kind;

    /**
     * Case-sensitive substring test over each tag string; no tags gives false.
     */
    public boolean containsTag(String search) {
        if (tags_array != null)
            for (Tag cur : tags_array) {
                if (cur.getTag_string().contains(search)) {
                    return true; }
            }

        return false;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public String getImageLink() {
        return image_link;
    }

    public String getLanguage() {
        return language==null?INTERNATIONAL_LANGUAGE:language;
    }

    public String getName() {
        return name;
    }

    public int getPackId() {
        return packId;
    }

    public String getPackName() {
        return pack_name;
    }

    public String getPreviewLink() {
        return preview_link;
    }

    public int getSearchMark() {
        return searchMark;
    }

    public List<Tag> getTagsArray() {
        return tags_array;
    }

    /**
     * Lowercases each tag string and the pack name and splits them on single spaces. Example: tag
     * "Funny Cat" with pack name "Animals" gives funny, cat and animals. Unlike containsTag, it
     * requires tags_array to be non-null.
     */
    public List<String> getTagsWrodsArray() {
        List<String> result = new ArrayList<>();

        for (Tag tag: getTagsArray()) {
            result.addAll(Arrays.asList(tag.getTag_string().toLowerCase().split(" ")));
        }
        if(pack_name != null)
            result.addAll(Arrays.asList(pack_name.toLowerCase().split(" ")));
        return result;
    }

    /**
     * An unset kind reads as "", which Pack.getStickers treats like a template.
     */
    public String getType() {
        if(kind == null){
            return "";
        }
        return kind;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getVideoLink() {
        return video_link;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageLink(String link) {
        this.image_link = link;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public void setPackName(String packName) {
        this.pack_name = packName;
    }

    public void setPreviewLink(String link) {
        this.preview_link = link;
    }

    public void setSearchMark(int searchMark) {
        this.searchMark = searchMark;
    }

    public void setTagsArray(List<Tag> tagsArray) {
        this.tags_array = tagsArray;
    }

    public void setType(String kind) {
        this.kind = kind;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVideoLink(String videoLink) {
        this.video_link = videoLink;
    }

    public Sticker() {

    }

    public Sticker(String link) {
        image_link = link;
        preview_link = link;
    }

    /**
     * Starts the sticker as a favourite and uses the image link as its preview as well.
     */
    public Sticker(int id, String link, String videoLink) {
        this.id = id;
        image_link = link;
        video_link = videoLink;
        preview_link = link;
        favourite = true;
    }
}
