/*
 * Wraps a list of Sticker entries under favouritePosts, with a getter and a setter.
 */
package com.solvonex.animesik.api.response;

import java.util.List;

public class FavouritePosts {

	private List<Sticker> favouritePosts;

	public List<Sticker> getFavouritePosts() {
		return favouritePosts;
	}

	public void setFavouritePosts(List<Sticker> favouritePosts) {
		this.favouritePosts = favouritePosts;
	}
}
