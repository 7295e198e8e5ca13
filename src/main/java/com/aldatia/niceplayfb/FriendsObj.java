/*
 * Mutable holder for one friend with no checks: every field is null until its setter runs, and
 * each setter stores exactly what it is given.
 */
package com.aldatia.niceplayfb;

/**
 * A friend handed to OnAldaTiaFBGetFriendsListListener: name, id and picture address.
 */
public class FriendsObj {

	private String name;
	private String id;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
