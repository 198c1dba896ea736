/*
 * Stand-in for the RDP client library's bookmark screen: shows the bookmark named by the "conRef" extra.
 */
package com.welnenia.freerdpcore.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;

public class BookmarkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String refStr = getIntent().getStringExtra("conRef");
		TextView text = new TextView(this);
		text.setText(describe(refStr));
		setContentView(text);
	}

	public static String describe(String refStr) {
		if (refStr == null) {
			return "";
		}
		if (!ConnectionReference.isManualBookmarkReference(refStr)) {
			return refStr.substring(refStr.indexOf('/') + 1);
		}
		BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway()
				.findById(ConnectionReference.getManualBookmarkId(refStr));
		if (bookmark == null) {
			return refStr;
		}
		ManualBookmark bm = (ManualBookmark) bookmark.get();
		BookmarkBase.ScreenSettings screen = bm.getScreenSettings();
		return bm.getLabel() + "\n" + bm.getHostname() + "\n" + bm.getUsername() + "\n"
				+ screen.getWidth() + "x" + screen.getHeight();
	}
}
