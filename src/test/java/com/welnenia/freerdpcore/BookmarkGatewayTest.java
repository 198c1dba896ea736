package com.welnenia.freerdpcore;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import cn.com.prirarix.oa.bean.Performance;
import cn.com.prirarix.oa.bean.Screen;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.services.BookmarkBaseGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bookmark store's rules that the cloud login rests on, and the references that name a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkGatewayTest {
	static final String MINE = "'gateway:127.0.0.1:2443,username:demo_user'";

	static ManualBookmark bookmark(String host, String domain) {
		ManualBookmark bm = new ManualBookmark();
		bm.setLabel("云主机");
		bm.setHostname(host);
		bm.setUsername("alice");
		bm.setDomain(domain);
		return bm;
	}

	static String shown(String conRef) {
		BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class,
				new Intent().putExtra("conRef", conRef)).setup().get();
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/** The domain is matched as stored, quotes included: no other user's bookmark, no unquoted one. */
	@Test
	public void findByUserinfoMatchesTheWholeStoredText() {
		BookmarkBaseGateway gateway = GlobalApp.getManualBookmarkGateway();
		long id = gateway.insert(bookmark("10.0.0.1", MINE));
		gateway.insert(bookmark("10.0.0.2", "'gateway:127.0.0.1:2443,username:demo_user2'"));
		gateway.insert(bookmark("10.0.0.3", MINE.replace("'", "")));
		List<BookmarkBase> found = gateway.findByUserinfo(MINE);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getId());
		assertEquals("10.0.0.1", ((ManualBookmark) found.get(0)).getHostname());
		assertTrue(gateway.findByUserinfo("'gateway:127.0.0.1:2443,username:demo").isEmpty());
	}

	/** deletePerAndScreen drops every screen and performance row but keeps the bookmarks; delete drops those. */
	@Test
	public void deletePerAndScreenThenDelete() {
		BookmarkBaseGateway gateway = GlobalApp.getManualBookmarkGateway();
		ManualBookmark bm = bookmark("10.0.0.1", MINE);
		Screen screen = new Screen();
		screen.setWidth(1280);
		screen.setHeight(720);
		screen.setColors(24);
		bm.setScreenSettings(new BookmarkBase.ScreenSettings(screen));
		bm.setPerformanceFlags(new BookmarkBase.PerformanceFlags(new Performance()));
		long id = gateway.insert(bm);
		assertEquals(1280, ((ManualBookmark) gateway.findById(id)).getScreenSettings().getWidth());

		gateway.deletePerAndScreen();
		ManualBookmark kept = (ManualBookmark) gateway.findById(id);
		assertEquals("10.0.0.1", kept.getHostname());
		assertNotEquals(1280, kept.getScreenSettings().getWidth());
		assertNull(kept.getPerformanceFlags());

		gateway.delete();
		assertNull(gateway.findById(id));
		assertTrue(gateway.findByUserinfo(MINE).isEmpty());
	}

	/** "MBMID/<id>", as CloudServiceInfoActivity writes it, opens that bookmark; the other two forms name theirs. */
	@Test
	public void eachReferenceFormOpensWhatItNames() {
		long id = GlobalApp.getManualBookmarkGateway().insert(bookmark("10.0.0.1", MINE));
		assertEquals("MBMID/" + id, ConnectionReference.getManualBookmarkReference(id));
		assertTrue(shown("MBMID/" + id).contains("10.0.0.1"));
		assertEquals("desk.example", shown(ConnectionReference.getHostnameReference("desk.example")));
		assertEquals("later", shown(ConnectionReference.getPlaceholderReference("later")));
	}
}
