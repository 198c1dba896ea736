/*
 * Checks MyEditText's clear icon inside the real OA login layout. The right compound drawable
 * appears only while the field has focus and text, and a touch at its right edge empties the
 * field. A tap is a down and an up event sent straight to dispatchTouchEvent.
 */
package cn.com.prirarix.oa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import lanrira.android.MyEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The clearable field, as the OA login screen's layout uses it (drawableRight). */
@RunWith(RobolectricTestRunner.class)
public class MyEditTextTest {
	MyEditText user, password;

	@Before
	public void layout() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_cloud_service_info);
		// Idling the looper runs the layout pass, so the fields have real sizes before a tap is
		// aimed.
		shadowOf(Looper.getMainLooper()).idle();
		user = a.findViewById(R.id.metCloudUserName);
		password = a.findViewById(R.id.metCloudPassword);
	}

	static void tapRightEdge(MyEditText e) {
		long t = SystemClock.uptimeMillis();
		// The tap lands two pixels inside the right edge, for example at x 398 in a 400-wide
		// field, where the icon sits.
		assertTrue(e.getWidth() > 100);
		float x = e.getWidth() - 2, y = e.getHeight() / 2f;
		e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		e.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void iconShowsWhileFocusedWithTextAndATapOnItClears() {
		assertTrue(user.requestFocus());
		// Index 2 is the right drawable; focus alone, without text, shows none.
		assertNull(user.getCompoundDrawables()[2]);
		user.setText("demo_user");
		assertNotNull(user.getCompoundDrawables()[2]);
		tapRightEdge(user);
		assertEquals("", user.getText().toString());
		assertNull(user.getCompoundDrawables()[2]);
	}

	@Test
	public void unfocusedFieldHidesTheIconAndKeepsItsTextOnATap() {
		user.requestFocus();
		user.setText("demo_user");
		// Moving focus away hides the icon even though there is text, so the same tap clears
		// nothing.
		assertTrue(password.requestFocus());
		assertNull(user.getCompoundDrawables()[2]);
		tapRightEdge(user);
		assertEquals("demo_user", user.getText().toString());
	}
}
