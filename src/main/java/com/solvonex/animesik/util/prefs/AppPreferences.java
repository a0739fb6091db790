/*
 * Keeps the app's persistent state in the default SharedPreferences through PreferenceStore. The
 * account, locales, configs, favourites, purchase and login data go through putObject and get as
 * cached JSON, while flags, counters and times are raw entries. Favourites are one FavouritePosts
 * object of Sticker entries, which addFavourite and removeFavourite read, change and write back
 * whole. Subscription and cash readers work on the stored account, and getAccount hands out an
 * empty one when none is stored. The post locale falls back to a choice made from the device
 * locale and the allowed language list.
 */
package com.solvonex.animesik.util.prefs;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Configs;
import com.solvonex.animesik.api.response.FavouritePosts;
import com.solvonex.animesik.api.response.PacksResponse;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.PostFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Typed accessors over fixed keys. Object values go through putObject/get as serialized strings,
 * while flags and counters use SharedPreferences directly, so a key must always be read the same
 * way it was written.
 */
public class AppPreferences extends PreferenceStore {

    public AppPreferences(Context context) {
        super(context);
    }

    public Purchase getPurchase() {
        return get("purchase", Purchase.class);
    }

    public String getSelectedTab() {
        return getString("selected_tab");
    }

    public void incrementMessageOpenCount() {
        // A missing count reads as 0, so the first call stores 1.
        getPreferences().edit().putInt("message_open_count", getPreferences().getInt("message_open_count", 0) + 1).apply();
    }

    public boolean isEasyMode() {
        return getPreferences().getBoolean("easy_mode", false);
    }

    public boolean isNewPromote() {
        return getPreferences().getBoolean("new_promote", false);
    }

    public boolean hasActiveSubscription() {
        // Only subscriptions of type 0 are checked.
        return hasSubscription(0);
    }

    public boolean isPurchaseVerified() {
        return getPreferences().getBoolean("purchase_verified", false);
    }

    public boolean isSetUserProperties() {
        return getPreferences().getBoolean("set_user_properties", false);
    }

    /**
     * True as soon as one subscription has type i and an expiry later than the current time. For
     * example, an expiry of now plus 1000 ms passes, and one already past does not. There is no
     * account, the subscription list is null, or no entry matches in each of the false cases.
     */
    public boolean hasSubscription(int i) {
        AccountResponse account = getAccount();
        if (account == null) {
            return false;
        }
        if (account.getSubsciptions() == null) {
            return false;
        }
        for (Subscription subscription : account.getSubsciptions()) {
            if (subscription.getType() == i && subscription.getExpirity_time_ms() > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    public boolean isUpdateFollowers() {
        return getPreferences().getBoolean("update_followers", false);
    }

    public void clearAll() {
        // Both raw entries and serialized objects are wiped, since they share this file.
        getPreferences().edit().clear().apply();
        // The cache is replaced too, so no object read before the clear is returned afterwards.
        cache = new HashMap<>();
    }

    public boolean removeFavourite(int id) {
        FavouritePosts favouritePosts = getFavouritePosts();
        if (favouritePosts.getFavouritePosts() != null) {
            Iterator<Sticker> it = favouritePosts.getFavouritePosts().iterator();
            // i counts positions until the id matches and is set to -1 when the iterator runs out.
            // For example, ids [5, 9] with id 9 end with i = 1.
            int i = 0;
            while (true) {
                if (!it.hasNext()) {
                    i = -1;
                    break;
                } else if (it.next().getId() == id) {
                    break;
                } else {
                    i++;
                }
            }
            if (i <= -1) {
                return false;
            }
            // i is an int, so List.remove(int) removes by position, not by value.
            favouritePosts.getFavouritePosts().remove(i);
            // Writing the changed object back is what persists the removal; only the first
            // matching entry is removed.
            setFavouritePosts(favouritePosts);
            return true;
        }
        return false;
    }

    public void setAccount(AccountResponse accountResponse) {
        putObject("account", accountResponse);
    }

    public void setAppLocale(Locale locale) {
        putObject("app_locale", locale);
    }

    public void setConfigs(Configs configs) {
        putObject("configs", configs);
    }

    public void setFavorites(PacksResponse packsResponse) {
        putObject("favorites", packsResponse);
    }

    public void saveInstallTime() {
        // Each call overwrites the stored time with the current one.
        getPreferences().edit().putLong("install_time", System.currentTimeMillis()).apply();
    }

    /**
     * Stored serialized through putObject, so it must be read with getString, not
     * getPreferences().getString.
     */
    public void setLastMessageDate(String date) {
        putObject("last_message_date", date);
    }

    public void setLastNotificationDate(String date) {
        putObject("last_notification_date", date);
    }

    public void setLastSeenUpdateTime(long time) {
        // Stored as a raw long, so it must be read with getPreferences().getLong and not with get.
        putLong("last_seen_update_time", time);
    }

    public void setLoginPreviousData(LoginData loginData) {
        putObject("login_previous_data", loginData);
    }

    public void setPostLocale(Locale locale) {
        putObject("post_locale_new", locale);
    }

    public void setPurchase(Purchase purchase) {
        putObject("purchase", purchase);
    }

    public int getSessionCount() {
        return getPreferences().getInt("session_count", 0);
    }

    public void setCash(float cash) {
        // With no stored account, getAccount returns a new AccountResponse, and that new object is
        // saved with the cash set on it.
        AccountResponse account = getAccount();
        account.setCash(cash);
        putObject("account", account);
    }

    public void setEasyMode(boolean easyMode) {
        getPreferences().edit().putBoolean("easy_mode", easyMode).apply();
    }

    public void setFavouritePosts(FavouritePosts favouritePosts) {
        putObject("favourite_posts", favouritePosts);
    }

    public void setNewPromote(boolean newPromote) {
        getPreferences().edit().putBoolean("new_promote", newPromote).apply();
    }

    public void setPreviousEvent(String afParam) {
        // Raw string entry, which getPreviousEvent reads back with an empty default.
        getPreferences().edit().putString("previous_event", afParam).apply();
    }

    public void setPreviousEventTime(long time) {
        getPreferences().edit().putLong("previous_event_time", time).apply();
    }

    public void setPromotePlace(int place) {
        getPreferences().edit().putInt("promote_place", place).apply();
    }

    public void setPurchaseVerified(boolean z) {
        getPreferences().edit().putBoolean("purchase_verified", z).apply();
    }

    public void setSelectedTabName(String selectedTabName) {
        // Serialized through putObject, which is why getSelectedTab reads it with getString.
        putObject("selected_tab", selectedTabName);
    }

    public void setSessionCount(int count) {
        getPreferences().edit().putInt("session_count", count).apply();
    }

    public boolean addFavourite(Post posts) {
        // The thumbnail starts as the post's image link and the video link is kept as given.
        String thumbnailUrl = posts.getImageLink();
        String videoUrl = posts.getVideoLink();
        String descriptions = posts.getDescription();
        ArrayList<Sticker> stickers = new ArrayList<>();
        if (posts.getDescription() != null) {
            if (!posts.getDescription().isEmpty()) {
                // Use the YouTube thumbnail when the description links to a video
                for (String link : PostFormatter.extractLinks(descriptions)) {
                    if (link.contains("youtube.com") || link.contains("youtu.be")) {
                        // The lookbehind takes the text after watch?v=, /videos/, /embed/ or
                        // youtu.be/ up to the first &, # or ?. For example, a link ending in
                        // watch?v=abc&t=5 yields abc. When several links match, the last one sets
                        // the thumbnail.
                        Matcher m = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*").matcher(link);
                        if (m.find()) {
                            thumbnailUrl = ("https://img.youtube.com/vi/" + m.group() + "/0.jpg");
                        }
                    }
                }
            }
        }
        FavouritePosts favouritePosts = getFavouritePosts();
        if (favouritePosts.getFavouritePosts() != null) {
            Iterator<Sticker> it = favouritePosts.getFavouritePosts().iterator();
            while (it.hasNext()) {
                // A post already in favourites returns false and nothing is written.
                if (it.next().getId() == posts.getId()) {
                    return false;
                }
            }
            // New favourites are appended, so the list keeps insertion order.
            favouritePosts.getFavouritePosts().add(new Sticker(posts.getId(), thumbnailUrl, videoUrl));
        } else {
            // A stored object with a null list is replaced by a fresh one holding only this
            // sticker.
            favouritePosts = new FavouritePosts();
            stickers.add(new Sticker(posts.getId(), thumbnailUrl, videoUrl));
            favouritePosts.setFavouritePosts(stickers);
        }
        setFavouritePosts(favouritePosts);
        return true;
    }

    public void setShowEnjoyDialog(boolean showEnjoyDialog) {
        getPreferences().edit().putBoolean("show_enjoy_dialog", showEnjoyDialog).apply();
    }

    public void clearPurchase() {
        getPreferences().edit().remove("purchase").apply();
        // A null cache entry counts as a miss, so the next get rereads the removed key.
        getCache().put("purchase", null);
        // The verified flag is reset together with the purchase, so isPurchaseVerified reports
        // false afterwards.
        setPurchaseVerified(false);
    }

    public void setUpdateFollowers(boolean updateFollowers) {
        getPreferences().edit().putBoolean("update_followers", updateFollowers).apply();
    }

    public boolean isFirstOpen() {
        // Defaults to true, so a fresh install counts as a first open until markFirstOpenDone
        // stores false.
        return getPreferences().getBoolean("first_open", true);
    }

    public void setSetUserProperties(boolean setUserProperties) {
        getPreferences().edit().putBoolean("set_user_properties", setUserProperties).apply();
    }

    public void markFirstOpenDone() {
        getPreferences().edit().putBoolean("first_open", false).apply();
    }

    public boolean isShowEnjoyDialog() {
        return getPreferences().getBoolean("show_enjoy_dialog", false);
    }

    public AccountResponse getAccount() {
        AccountResponse accountResponse = get("account", AccountResponse.class);
        // Never returns null. Callers get an empty AccountResponse when no account is stored, and
        // that object is not saved.
        return accountResponse == null ? new AccountResponse() : accountResponse;
    }

    public Locale getAppLocale() {
        Locale locale = get("app_locale", Locale.class);
        // The device default is returned but not stored, so it follows later changes to the
        // default until a locale is set.
        return locale == null ? Locale.getDefault() : locale;
    }

    public float getCash() {
        return getAccount().getCash();
    }

    public Configs getConfigs() {
        return get("configs", Configs.class);
    }

    public String getCashText() {
        // The int cast drops the fraction, so a cash of 12.9 shows as "12".
        return getAccount() == null ? "0" : String.valueOf((int) getAccount().getCash());
    }

    public PacksResponse getFavorites() {
        return get("favorites", PacksResponse.class);
    }

    public FavouritePosts getFavouritePosts() {
        FavouritePosts favouritePosts = get("favourite_posts", FavouritePosts.class);
        return favouritePosts == null ? new FavouritePosts() : favouritePosts;
    }

    public String getLastMessageDate() {
        return getString("last_message_date");
    }

    public String getLastNotificationDate() {
        return getString("last_notification_date");
    }

    public LoginData getLoginPreviousData() {
        return get("login_previous_data", LoginData.class);
    }

    public String getPostLocaleTag() {
        // Language alone when there is no country, otherwise language_country. For example,
        // Locale("en", "IN") gives "en_IN" and Locale.ENGLISH gives "en". Each call resolves
        // getPostLocale again.
        if (getPostLocale().getCountry() == null || getPostLocale().getCountry().isEmpty()) {
            return getPostLocale().getLanguage();
        }
        return getPostLocale().getLanguage() + "_" + getPostLocale().getCountry();
    }

    /**
     * A stored locale wins. Otherwise one is derived from the device default on every call without
     * being stored: an allowed language gives a language-only locale, Hindi or an Indian country
     * gives en_IN, and anything else gives English. For example, device hi_IN gives Locale("hi")
     * if "hi" is in the allowed list, because that check runs first, and en_IN if it is not.
     */
    public Locale getPostLocale() {
        Locale locale = get("post_locale_new", Locale.class);
        if (locale == null) {
            locale = Locale.getDefault();
            // Lowercased and trimmed, and matched by exact equality against the entries of the
            // allowed list.
            String lang = locale.getLanguage().toLowerCase().trim();
            boolean allowed = false;
            for (String code : getAllowedLanguages()) {
                if (code.equals(lang)) {
                    allowed = true;
                    break;
                }
            }

            if (allowed) {
                locale = new Locale(lang);
            } else if (locale.getLanguage().toLowerCase().trim().equals("hi")
                    || locale.getCountry().toLowerCase().trim().equals("in")) {
                locale = new Locale("en", "IN");
            } else {
                locale = Locale.ENGLISH;
            }
        }
        return locale;
    }

    public String getPreviousEvent() {
        // Empty string when never set.
        return getPreferences().getString("previous_event", "");
    }

    public long getPreviousEventTime() {
        // 0 when never set.
        return getPreferences().getLong("previous_event_time", 0L);
    }
}
