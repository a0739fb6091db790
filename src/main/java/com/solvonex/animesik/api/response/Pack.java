/*
 * Describes one sticker pack and picks out parts of it for display. Its raw sticker list mixes
 * kinds: getStickers keeps template and untyped stickers, getExamples keeps example stickers for a
 * language, and the static getAllOwnedStickers gathers usable stickers across a PacksResponse
 * through getStickers. getBestWidget scores widgets against the device locale. These helpers cope
 * with null sticker or widget lists by returning null or an empty list, while getAllStickers hands
 * back the raw list as stored.
 */
package com.solvonex.animesik.api.response;

import com.solvonex.animesik.data.ImageUrlInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Pack implements Serializable, ImageUrlInterface {

    public static final String FREE = "free";
    public static final String PREMIUM = "premium";
    public static final String DEFAULT = "default";

    private String name;
    private String image_link;
    private float price;
    private int id;
    private List<Sticker> stickers;
    private String language;
    private String country;
    private List<Widget> widgets;
    private String createdAt, updatedAt;
    private Integer order;
    private String type;
    private String merchant_link;
    private String merchant_button_text;

    /**
     * Only stickers passing getStickers' type filter count. Of those, any whose image link is null
     * or the literal "undefined" is skipped, and the rest keep pack order.
     */
    public static List<Sticker> getAllOwnedStickers(PacksResponse packs){
        List<Sticker> result = new ArrayList<>();
        for (Pack cur : packs.getPacks()) {
            if(cur.getStickers() == null)
                continue;
            for (Sticker curSticker : cur.getStickers()) {
                if(curSticker.getImageLink() == null || curSticker.getImageLink().equals("undefined"))
                    continue;
                result.add(curSticker);
            }
        }
        return result;
    }

    /**
     * Unlike getStickers, returns the stored list itself, unfiltered and possibly null.
     */
    public List<Sticker> getAllStickers() {
        return stickers;
    }

    /**
     * Scores each widget: 1 each for country or language "int", and 2 each for matching the
     * default locale's language or country, ignoring case. Example: country "int" with a language
     * matching the locale scores 3. Only a strictly higher score replaces the pick, so the first
     * of equally scored widgets wins and a widget scoring 0 is never chosen; in that case the
     * result is null.
     */
    public Widget getBestWidget() {
        if (widgets == null)
            return null;
        Widget result = null;
        int best = 0;
        for (Widget cur : widgets) {
            int value = 0;
            if(cur.getCountry().equals("int"))
                value++;
            if(cur.getLanguage().equals("int"))
                value++;
            if(cur.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage()))
                value += 2;
            if(cur.getCountry().equalsIgnoreCase(Locale.getDefault().getCountry()))
                value+=2;
            if(value > best) {
                best = value;
                result = cur;
            }
        }
        return result;
    }
    public Pack(List<Sticker> allStickers) {
        this.stickers = allStickers;
    }

    public String getCountry() {
        return country;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Drops the fraction when the float is whole: 5.0f gives "5", while 4.99f gives "4.99".
     */
    public String getDisplayPrice() {
        if ((int) price == price) {
            return String.valueOf((int) price);
        }
        return price + "";

    }

    /**
     * Keeps example stickers whose language is currentLanguage or "int" (Sticker.getLanguage
     * reports null as "int"). It then sorts by languageRank descending so currentLanguage stickers
     * come first. The sort is stable, so each group keeps list order.
     */
    public List<Sticker> getExamples(String currentLanguage) {
        List<Sticker> result = new ArrayList<>();
        if (stickers != null)
            for (Sticker sticker : stickers) {
                if (sticker.getType().equals(Sticker.EXAMPLE_TYPE) && ( sticker.getLanguage().equals(currentLanguage) || sticker.getLanguage().equals(Sticker.INTERNATIONAL_LANGUAGE) )) {
                    result.add(sticker);
                }
            }
        Collections.sort(result, (a,b)->{
            int aRank = languageRank(a.getLanguage(), currentLanguage);
            int bRank = languageRank(b.getLanguage(), currentLanguage);
            return Integer.compare(bRank, aRank);
        });
        return result;
    }

    /**
     * Returns 3 for the current language, 2 for "int" and 1 otherwise; getExamples sorts higher
     * ranks first.
     */
    public static int languageRank(String language, String currentLanguage) {
        if (currentLanguage.equals(language))
            return 3;
        return language.equals("int")?2:1;
    }

    public int getId() {
        return id;
    }

    public String getImageLink() {
        return image_link;
    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return merchant_link;
    }

    public String getMerchant_button_text() {
        return merchant_button_text;
    }

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Builds a new list on each call, holding template stickers and those with no type, since
     * Sticker.getType returns "" for a null kind. The list is new, but the stickers in it are the
     * pack's own objects, so changes to them show in the pack.
     */
    public List<Sticker> getStickers() {
        List<Sticker> result = new ArrayList<>();
        if(stickers != null)
            for (Sticker cur : stickers) {
                if(cur.getType().equals(Sticker.TEMPLATE_TYPE) || cur.getType().equals(""))
                    result.add(cur);
            }
        return result;
    }

    public String getType() {
        return type;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageLink(String image_link) {
        this.image_link = image_link;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLink(String link) {
        this.merchant_link = link;
    }

    public void setMerchant_button_text(String merchant_button_text) {
        this.merchant_button_text = merchant_button_text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWidgets(List<Widget> widgets) {
        this.widgets = widgets;
    }

    public Pack() {

    }


    public Pack(int id) {
        this.id = id;
    }
}
