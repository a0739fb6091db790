package com.solvonex.animesik.api.response;

import com.solvonex.animesik.util.PostFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class AccountResponse implements Serializable {

	private int id;
	private String email;
	private String token;
	private String firebase_uid;
	private String name;
	private String nickname;
	private String old_nickname;
	private String password;
	private String locale;
	private String profile_image;
	private int rank;
	private boolean banned;
	private boolean removed;
	private boolean disabled;
	private boolean you_subscribed;
	private long followers_count;
	private long following_count;
	private String createdAt;
	private String updatedAt;
	private float cash;
	private boolean is_blocked_by_you;
	/**
	 * Mute and ban end times are kept as strings; isBanUntilNow parses ban_until as an ISO date
	 * before comparing it with now.
	 */
	private String mute_until;
	private String ban_until;
	private boolean activated;
	private String android_push_token;
	private List<Subscription> subscriptions;
	private SubscribePost subscription_settings;
	private boolean watermark_disabled;
	private Subscription premium_subscription;
	private List<Integer> bought_packs;
	private List<Integer> favourite_packs;

	public String getAndroid_push_token() {
		return android_push_token;
	}

	public String getBanUntil() {
		return ban_until;
	}

	public List<Integer> getBoughtPacks() {
		// On null this returns a fresh empty list without storing it, so adding to the result does
		// not change this account.
		return bought_packs == null ? new ArrayList<Integer>() : bought_packs;
	}

	public float getCash() {
		return cash;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getEmail() {
		return email;
	}

	public List<Integer> getFavouritePacks() {
		// Unlike getBoughtPacks, this returns null when no list was set.
		return favourite_packs;
	}

	public String getFirebase_uid() {
		return firebase_uid;
	}

	/**
	 * Reads followers_count; getFollowing reads following_count in the same way.
	 */
	public long getFollowers() {
		return followers_count;
	}

	public long getFollowing() {
		return following_count;
	}

	public int getId() {
		return id;
	}

	public String getLocale() {
		return locale;
	}

	public String getMuteUntil() {
		return mute_until;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds newDuration in milliseconds to the active expiry of the given type, or to now if none
	 * is active. It formats the sum as day-month-year hours:minutes in the default time zone.
	 * Example: with no active subscription, a duration of 86,400,000 gives the time exactly one
	 * day from now.
	 */
	public String getNewSubscriptionExpiration(int subscriptionType, long newDuration) {
		return PostFormatter.formatDate(getSubscriptionExpiration(subscriptionType) + newDuration,
				"dd-MM-yyyy HH:mm", TimeZone.getDefault());
	}

	public String getNickname() {
		return nickname;
	}

	public String getOldNickname() {
		return old_nickname;
	}

	public String getPassword() {
		return password;
	}

	public Subscription getPremiumSubscription() {
		// On null this returns a new default Subscription without storing it, so callers need no
		// null check, but changes to that object are lost.
		return premium_subscription == null ? new Subscription() : premium_subscription;
	}

	public String getProfileImage() {
		return profile_image;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * The method name is spelled getSubsciptions; it returns the stored list, which may be null.
	 */
	public List<Subscription> getSubsciptions() {
		return subscriptions;
	}

	/**
	 * Returns the expiry of the first subscription in list order whose type matches and whose
	 * expiry lies after now. Otherwise, including a null or empty list, it returns the current
	 * time, so a caller can add a duration on top in either case.
	 */
	public long getSubscriptionExpiration(int subscriptionType) {
		if (subscriptions != null && subscriptions.size() > 0) {
			for (Subscription subscription : subscriptions) {
				if (subscription.getType() == subscriptionType
						&& subscription.getExpirity_time_ms() > System.currentTimeMillis()) {
					return subscription.getExpirity_time_ms();
				}
			}
		}
		return System.currentTimeMillis();
	}

	public SubscribePost getSubscriptionSettings() {
		return subscription_settings;
	}

	public String getToken() {
		return token;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public boolean isActivated() {
		return activated;
	}

	public boolean isBanUntilNow() {
		// A null end time means no timed ban, so the result is false. Otherwise the parsed time
		// must lie after now. The separate banned flag plays no part here.
		if (ban_until == null) {
			return false;
		} else {
			return PostFormatter.parseIsoDate(ban_until) > System.currentTimeMillis();
		}
	}

	public boolean isBanned() {
		return banned;
	}

	public boolean isBlockedByYou() {
		return is_blocked_by_you;
	}

	/**
	 * Reads the removed field.
	 */
	public boolean isDeleted() {
		return removed;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isSignedIn() {
		// Signed in means only that firebase_uid is non-null; the token and other fields are not
		// checked.
		return firebase_uid != null;
	}

	public boolean isSubscribed() {
		return you_subscribed;
	}

	public boolean isWatermarkDisabled() {
		return watermark_disabled;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setAndroid_push_token(String android_push_token) {
		this.android_push_token = android_push_token;
	}

	public void setBanUntil(String ban_until) {
		this.ban_until = ban_until;
	}

	public void setBanned(boolean banned) {
		this.banned = banned;
	}

	public void setBoughtPacks(List<Integer> bought_packs) {
		this.bought_packs = bought_packs;
	}

	public void setCash(float cash) {
		this.cash = cash;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFavouritePacks(List<Integer> favourite_packs) {
		this.favourite_packs = favourite_packs;
	}

	public void setFirebase_uid(String firebase_uid) {
		this.firebase_uid = firebase_uid;
	}

	public void setFollowers(long followers_count) {
		this.followers_count = followers_count;
	}

	public void setFollowing(long following_count) {
		this.following_count = following_count;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsBlockedByYou(boolean is_blocked_by_you) {
		this.is_blocked_by_you = is_blocked_by_you;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMuteUntil(String mute_until) {
		this.mute_until = mute_until;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProfileImage(String profile_image) {
		this.profile_image = profile_image;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setSubsciptions(List<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public void setSubscribed(boolean you_subscribed) {
		this.you_subscribed = you_subscribed;
	}

	public void setSubscriptionSettings(SubscribePost subscription_settings) {
		this.subscription_settings = subscription_settings;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setWatermarkDisabled(boolean watermark_disabled) {
		this.watermark_disabled = watermark_disabled;
	}
}
