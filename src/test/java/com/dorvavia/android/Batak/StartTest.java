package com.dorvavia.android.Batak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each activity starts with its layout, images and strings; no server answers here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StartTest {

	@Before
	public void pointAtThisMachine() throws IOException {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("tutorial.host", "127.0.0.1");
		System.setProperty("tutorial.port", "" + closed.getLocalPort());
	}

	static int shownResource(ImageView view) {
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void tableShowsHandNameTagsAndSitButton() {
		IhaleliBatakActivity a = Robolectric.buildActivity(IhaleliBatakActivity.class,
				new Intent().putExtra("name", "ali")).setup().get();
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
	public void batakTableLaysOutThirteenHandCards() {
		BatakActivity b = Robolectric.buildActivity(BatakActivity.class).setup().get();
		assertEquals(13, b.cardson.size());
		for (int i = 0; i < 13; i++) {
			assertEquals(i * 36, b.xcards[i], 0);
			assertEquals(622, b.ycards[i], 0);
		}
	}

	@Test
	public void helpPageShowsTheRulesFromTheTop() {
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ScrollView page = h.findViewById(R.id.scrollview);
		assertEquals(0, page.getScrollY());
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().contains("13 cards"));
	}
}
