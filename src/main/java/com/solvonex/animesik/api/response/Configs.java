/*
 * Holds reward settings: daily likes, the reward for them, the registration reward and the reward
 * for watching an ad. getDisplayReward formats the registration reward for display.
 */
package com.solvonex.animesik.api.response;

public class Configs {

	private int daily_likes;
	private float daily_likes_reward;
	private float registration_reward;
	/**
	 * Starts at 5 unless a setter replaces it.
	 */
	private int watch_ad_reward = 5;

	public int getDaily_likes() {
		return daily_likes;
	}

	public float getDaily_likes_reward() {
		return daily_likes_reward;
	}

	/**
	 * Drops the decimal part only when the reward is whole. Example: 10.0 shows as "10", while 2.5
	 * fails the int comparison and shows as "2.5".
	 */
	public String getDisplayReward() {
		return registration_reward == (int)registration_reward ? "" + (int)registration_reward :
				"" +registration_reward;
	}

	public float getRegistrationReward() {
		return registration_reward;
	}

	public int getWatchAdReward() {
		return watch_ad_reward;
	}

	public void setDaily_likes(int daily_likes) {
		this.daily_likes = daily_likes;
	}

	public void setDaily_likes_reward(float daily_likes_reward) {
		this.daily_likes_reward = daily_likes_reward;
	}

	public void setRegistration_reward(float registration_reward) {
		this.registration_reward = registration_reward;
	}

	public void setWatchAdReward(int watch_ad_reward) {
		this.watch_ad_reward = watch_ad_reward;
	}
}
