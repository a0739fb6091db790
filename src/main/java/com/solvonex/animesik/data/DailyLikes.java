/*
 * Tracks a like count and a time in epoch milliseconds, where a time still in the future means the
 * daily reward is reached.
 */
package com.solvonex.animesik.data;

import com.solvonex.animesik.util.PostFormatter;

import java.util.concurrent.TimeUnit;

public class DailyLikes {

    private long time;
    private int liked;

    public DailyLikes(long time, int liked) {
        this.time = time;
        this.liked = liked;
    }

    public DailyLikes() {
    }

    public int getLiked() {
        return liked;
    }

    public long getTime() {
        return time;
    }

    /**
     * True only while now is before time; with the no-argument constructor time stays 0, which
     * reads false.
     */
    public boolean isRewardReached() {
        return System.currentTimeMillis() < time;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public void setRewardReached() {
        // Moves time to the start of the next day, so isRewardReached stays true for the rest of
        // today.
        this.time = PostFormatter.startOfToday() + TimeUnit.DAYS.toMillis(1);
    }

    public void setTime(long time) {
        this.time = time;
    }
}
