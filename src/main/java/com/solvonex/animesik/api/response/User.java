/*
 * Holds a user's ban time text, rank, nickname, profile image, id and premium flag.
 */
package com.solvonex.animesik.api.response;

public class User {

    /**
     * Nothing in the class writes these fields, so a new instance reads null, 0 and false until
     * they are filled from outside.
     */
    private String ban_until;
    private int rank;
    private String nickname;
    private String profile_image;
    private int id;
    private boolean premium;


    public String getBanUntil() {
        return ban_until;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImage() {
        return profile_image;
    }

    public int getRank() {
        return rank;
    }

    public boolean isPremium() {
        return premium;
    }
}
