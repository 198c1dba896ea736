/*
 * Stand-in for the RDP client library's placeholder bookmark: a named entry without a connection yet.
 */
package com.welnenia.freerdpcore.domain;

public class PlaceholderBookmark extends BookmarkBase {
	private String name;

	public PlaceholderBookmark(String name) {
		this.name = name;
		type = TYPE_PLACEHOLDER;
		setLabel(name);
	}

	public String getName() {
		return name;
	}
}
