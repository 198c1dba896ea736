/*
 * Stand-in for the RDP client library's Application class (the library can't be had here): it opens
 * the bookmark database that both apps share.
 */
package com.welnenia.freerdpcore.application;

import android.app.Application;

import com.welnenia.freerdpcore.services.BookmarkBaseGateway;

public class GlobalApp extends Application {
	private static BookmarkBaseGateway manualBookmarkGateway;

	@Override
	public void onCreate() {
		super.onCreate();
		manualBookmarkGateway = new BookmarkBaseGateway(this);
	}

	public static BookmarkBaseGateway getManualBookmarkGateway() {
		return manualBookmarkGateway;
	}
}
