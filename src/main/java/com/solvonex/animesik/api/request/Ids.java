package com.solvonex.animesik.api.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Pack ids sent to add or remove favourites, as {"ids":[...]}.
 */
public class Ids {

	public List<Integer> ids;

	public Ids(int id) {
		this.ids = new ArrayList<>();
		this.ids.add(id);
	}

	public Ids(List<Integer> ids) {
		this.ids = ids;
	}
}
