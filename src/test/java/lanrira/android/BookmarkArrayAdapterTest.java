/*
 * Checks the rows that BookmarkArrayAdapter builds from the button_preference layout: which view
 * holds the label, which holds the host, which icon is shown, the tag set for each bookmark type,
 * and the activity the icon opens. The first test goes through GlobalApp's manual bookmark
 * gateway, inserting a bookmark and reading it back with findByUserinfo, then builds
 * BookmarkActivity from the intent the click started. The second test builds the item list
 * directly and passes one row view back as convertView for all three positions. Each getView call
 * must therefore overwrite what the previous bookmark type set.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ManualBookmark;
import com.welnenia.freerdpcore.domain.PlaceholderBookmark;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.utils.BookmarkArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bookmark rows, as the README example shows them in a ListView over the stored bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkArrayAdapterTest {
	/**
	 * Serves as both the domain of the inserted bookmark and the key passed to findByUserinfo, so
	 * the list holds the bookmark stored with it.
	 */
	static final String MINE = "'gateway:127.0.0.1:2443,username:demo_user'";
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Reads the text of a TextView in the row. The assertions show that editTextUsername holds the
	 * label and editTextPassword holds the host.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static ImageView icon(View row) {
		// In this layout the row's icon is the ImageView with the id editTextDomain.
		return (ImageView) row.findViewById(R.id.editTextDomain);
	}

	static int iconRes(View row) {
		// Gives the resource id Robolectric recorded when it created the drawable, so it can be
		// compared with R.drawable ids.
		return shadowOf(icon(row).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowShowsTheBookmarkAndItsIconOpensIt() {
		ManualBookmark bm = new ManualBookmark();
		bm.setLabel("云主机");
		bm.setHostname("127.0.0.1");
		bm.setUsername("alice");
		bm.setDomain(MINE);
		GlobalApp.getManualBookmarkGateway().insert(bm);

		// the README example
		ListView list = new ListView(activity);
		list.setAdapter(new BookmarkArrayAdapter(activity, R.layout.button_preference,
				GlobalApp.getManualBookmarkGateway().findByUserinfo(MINE)));
		activity.setContentView(list);

		// A null convertView makes the adapter inflate a new row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("云主机", text(row, R.id.editTextUsername));
		assertEquals("127.0.0.1", text(row, R.id.editTextPassword));
		assertEquals(R.drawable.ico_connect, iconRes(row));
		icon(row).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), opened.getComponent().getClassName());
		// Building the activity with the intent that was started shows what it received. The first
		// child of its content view is a TextView whose text must name the host and the user.
		BookmarkActivity shown = Robolectric.buildActivity(BookmarkActivity.class, opened).setup().get();
		String s = ((TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(s, s.contains("127.0.0.1") && s.contains("alice"));
	}

	/** Each type has its row; one row view reused for all three shows each as it is. */
	@Test
	public void eachTypeHasItsRowInAReusedView() {
		// The instance initializer sets the type field directly, giving a hostname-type bookmark
		// that has a label but no host.
		BookmarkBase host = new BookmarkBase() {
			{
				type = TYPE_HOSTNAME;
				setLabel("desk.example");
			}
		};
		ManualBookmark manual = new ManualBookmark();
		manual.setId(7);
		manual.setLabel("云主机");
		manual.setHostname("10.0.0.1");
		List<BookmarkBase> items = Arrays.asList(host, new PlaceholderBookmark("later"), manual);
		BookmarkArrayAdapter adapter = new BookmarkArrayAdapter(activity, R.layout.button_preference, items);
		ListView parent = new ListView(activity);

		View row = adapter.getView(0, null, parent);
		assertEquals("desk.example", text(row, R.id.editTextUsername));
		// Hostname and placeholder rows show a single space where a manual bookmark shows its
		// host.
		assertEquals(" ", text(row, R.id.editTextPassword));
		assertEquals(R.drawable.ic_lanrira, iconRes(row));
		// The tag joins a type prefix and the label with a slash.
		assertEquals("HOST/desk.example", row.getTag());

		// The same view comes back, so this row must replace the label and tag from position 0 and
		// hide the icon.
		assertSame(row, adapter.getView(1, row, parent));
		assertEquals("later", text(row, R.id.editTextUsername));
		assertEquals(" ", text(row, R.id.editTextPassword));
		assertEquals(View.GONE, icon(row).getVisibility());
		assertEquals("PLCHLD/later", row.getTag());

		adapter.getView(2, row, parent);
		assertEquals("10.0.0.1", text(row, R.id.editTextPassword));
		// The manual row must make the icon visible again after the placeholder hid it.
		assertEquals(View.VISIBLE, icon(row).getVisibility());
		assertEquals(R.drawable.ico_connect, iconRes(row));
		icon(row).performClick();
		// conRef is "MBMID/" followed by the id, so setId(7) gives "MBMID/7".
		assertEquals("MBMID/7", shadowOf(activity).getNextStartedActivity().getStringExtra("conRef"));
	}
}
