/*
 * Checks, with no server reachable, what each activity shows right after setup and how the plain
 * table moves a dragged card. Before each test the client is pointed at a local port nobody
 * listens on. After each test the table activity is paused and stopped, if one was built. The
 * image and touch helpers here are also used by the table tests.
 */
package com.dorvavia.android.Batak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Each activity starts with its layout, images and strings; no server answers here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StartTest {
	ActivityController<IhaleliBatakActivity> table;

	@Before
	public void pointAtThisMachine() throws IOException {
		// Binding port 0 yields a free port, and closing it at once leaves a port where the
		// table's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("tutorial.host", "127.0.0.1");
		System.setProperty("tutorial.port", "" + closed.getLocalPort());
	}

	@After
	public void stopTable() {
		// table stays null in tests that build only other activities.
		if (table != null)
			table.pause().stop();
	}

	/**
	 * Reads back the resource an ImageView's bitmap was made from through Robolectric's bitmap
	 * shadow, so it only works on views that hold a BitmapDrawable.
	 */
	static int shownResource(ImageView view) {
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void tableShowsHandNameTagsAndSitButton() {
		table = Robolectric.buildActivity(IhaleliBatakActivity.class, new Intent().putExtra("name", "ali")).setup();
		IhaleliBatakActivity a = table.get();
		// Views with ids 1 to 13 are the hand slots, and before any deal each one shows the card
		// back.
		for (int i = 1; i <= 13; i++) {
			ImageView card = a.findViewById(i);
			assertEquals(View.VISIBLE, card.getVisibility());
			assertEquals(R.drawable.b2fv, shownResource(card));
		}
		assertEquals("ali", a.nametags[0].getText().toString());
		assertEquals("     Empty seat", a.nametags[2].getText().toString());
		assertEquals(R.drawable.question, shownResource(a.kozimage));
		Button sit = a.findViewById(190);
		assertEquals("Sit", sit.getText().toString());
		assertEquals(R.drawable.sit, shadowOf(sit.getBackground()).getCreatedFromResId());
		assertEquals("Tap to sit at a table", a.sitbuttontext.getText().toString());
	}

	@Test
	public void launcherOpensTheTableWithTheTypedName() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText field = m.findViewById(R.id.editText1);
		assertEquals("Player", field.getText().toString());
		field.setText("ayse");
		m.findViewById(R.id.button1).performClick();
		Intent opened = shadowOf(m).getNextStartedActivity();
		assertEquals(IhaleliBatakActivity.class.getName(), opened.getComponent().getClassName());
		table = Robolectric.buildActivity(IhaleliBatakActivity.class, opened).setup();
		IhaleliBatakActivity a = table.get();
		assertEquals("ayse", a.nametags[0].getText().toString());
	}

	static void touch(View view, int action, float x, float y) {
		// Builds an event with down time, event time and meta state all 0, and hands it to the
		// view as if it were a finger.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void draggedCardGoesToTheThrowSpotOrBackToItsSlot() {
		BatakActivity b = Robolectric.buildActivity(BatakActivity.class).setup().get();
		View table = ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
		// Pressing at (437, 630) grabs the last card (index 12, slot at 432, 622). Moving to (240,
		// 300) places it at (205, 240), a fixed 35 and 60 from the finger rather than the grab
		// point.
		touch(table, MotionEvent.ACTION_DOWN, 437, 630);
		touch(table, MotionEvent.ACTION_MOVE, 240, 300);
		assertEquals(205, b.xcards[12], 0);
		assertEquals(240, b.ycards[12], 0);
		touch(table, MotionEvent.ACTION_UP, 240, 300);
		assertEquals(b.xthrownbyzero, b.xcards[12], 0);
		assertEquals(b.ythrownbyzero, b.ycards[12], 0);

		// Releasing at (240, 700) with no move sends the card back to its slot.
		touch(table, MotionEvent.ACTION_DOWN, 437, 630);
		touch(table, MotionEvent.ACTION_UP, 240, 700);
		assertEquals(432, b.xcards[12], 0);
		assertEquals(622, b.ycards[12], 0);
	}

	@Test
	public void batakTableLaysOutThirteenHandCards() {
		BatakActivity b = Robolectric.buildActivity(BatakActivity.class).setup().get();
		assertEquals(13, b.cardson.size());
		for (int i = 0; i < 13; i++) {
			// Cards sit 36 apart from x 0 on row 622, so index 12 is at 432.
			assertEquals(i * 36, b.xcards[i], 0);
			assertEquals(622, b.ycards[i], 0);
		}
	}
}
