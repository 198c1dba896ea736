/*
 * Stand-in for the RDP client library's connection references: the text that names a bookmark in an
 * intent's "conRef" extra.
 */
package com.welnenia.freerdpcore.domain;

public class ConnectionReference {
	public static final String PATH_MANUAL_BOOKMARK_ID = "MBMID/";
	public static final String PATH_HOSTNAME = "HOST/";
	public static final String PATH_PLACEHOLDER = "PLCHLD/";

	public static String getManualBookmarkReference(long bookmarkId) {
		return PATH_MANUAL_BOOKMARK_ID + bookmarkId;
	}

	public static String getHostnameReference(String hostname) {
		return PATH_HOSTNAME + hostname;
	}

	public static String getPlaceholderReference(String name) {
		return PATH_PLACEHOLDER + name;
	}

	public static boolean isManualBookmarkReference(String refStr) {
		return refStr.startsWith(PATH_MANUAL_BOOKMARK_ID);
	}

	public static long getManualBookmarkId(String refStr) {
		return Long.parseLong(refStr.substring(PATH_MANUAL_BOOKMARK_ID.length()));
	}
}
