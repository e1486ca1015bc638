/*
 * Plays the bidding table against a local GameServer through the real client. Each report the
 * server makes is queued for expect(). until() polls while running the main looper, because
 * replies arrive on network threads. later() advances the looper clock for timers. open(), sit()
 * and deal() must be called in that order to reach the state each game test needs.
 */
package com.dorvavia.android.Batak;

import static com.dorvavia.android.Batak.StartTest.shownResource;
import static com.dorvavia.android.Batak.StartTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import gameserver.GameServer;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the table does on each server command and user action, played against the game-server
 * stand-in through the real client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class TableTest {
	/**
	 * Lines arrive in order and expect takes one at a time, so an unexpected extra line fails a
	 * later expectation.
	 */
	final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	GameServer server;
	ActivityController<IhaleliBatakActivity> table;
	IhaleliBatakActivity a;
	String me;

	@Before
	public void startStandIn() throws Exception {
		server = new GameServer(0, sent::add);
		System.setProperty("tutorial.host", "127.0.0.1");
		System.setProperty("tutorial.port", "" + server.port());
		// Robolectric has no media decoder: the sound gets the media info a device would read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void stopStandIn() throws Exception {
		// The check skips pausing an activity that a test has already destroyed. close() then
		// waits for the accept thread, so the port is freed.
		if (a != null && !a.isDestroyed())
			table.pause().stop();
		server.close();
	}

	void open() throws Exception {
		table = Robolectric.buildActivity(IhaleliBatakActivity.class, new Intent().putExtra("name", "ali")).setup();
		a = table.get();
		// The client logs in under this installation's id with "guest", then sends 15 as its first
		// session message.
		me = Installation.id(a);
		expect("login " + me + " guest");
		expectSent("15");
	}

	void expect(String line) throws InterruptedException {
		// A 10-second timeout yields null, which fails the comparison.
		assertEquals(line, sent.poll(10, TimeUnit.SECONDS));
	}

	void expectSent(String message) throws InterruptedException {
		expect("session " + me + " " + message);
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Sleeps 10 ms and drains the main looper so that messages posted from the network thread
		// get handled, failing after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	static Dialog dialogWith(int viewId) throws InterruptedException {
		// Waiting for a view inside the dialog tells the bid dialog (button1) from the trump
		// dialog (karo) and from progress dialogs.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	void sit(int seat) throws Exception {
		a.sitbutton.performClick();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Finding you a seat…", shadowOf(loading).getMessage().toString());
		expectSent("05");
		// -4 plus the seat swaps the loading dialog for a waiting one, and the client then sends
		// 14 with its name.
		server.command("COM -4" + seat);
		until(() -> !loading.isShowing() && ShadowDialog.getLatestDialog() != loading);
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals("Waiting for the other players…", shadowOf(waiting).getMessage().toString());
		expectSent("14ali");
	}

	void deal() throws Exception {
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Slot 13 showing card12 means the hand is laid out. With seat 0, the next test expects
		// slot i+1 to show card00 + i.
		server.command("COM -00123456789:;<");
		until(() -> !waiting.isShowing() && shownResource(a.findViewById(13)) == R.drawable.card12);
	}

	@Test
	public void logsInAsThisInstallationSitsAndGetsNamesTurnedToItsSeat() throws Exception {
		open();
		sit(1);
		assertEquals("", text(a.sitbuttontext));
		// Names come in seat order and are rotated so this player (seat 1) is tag 0, which puts
		// ana at seat 0 on tag 3 and can on tag 1.
		server.command("COM -;ana|ali|can|ece");
		until(() -> text(a.nametags[3]).trim().equals("ana"));
		assertEquals("          ali", text(a.nametags[0]));
		assertEquals("can", text(a.nametags[1]).trim());
		assertEquals("ece", text(a.nametags[2]).trim());

		// From seat 1, seat 3 is tag 2, so -=3 reddens tag 2 and -=1 moves the red to tag 0.
		server.command("COM -=3");
		until(() -> a.nametags[2].getBackground() instanceof ColorDrawable);
		assertEquals(Color.RED, ((ColorDrawable) a.nametags[2].getBackground()).getColor());
		for (int i : new int[] { 0, 1, 3 })
			assertEquals(R.drawable.nametag_background, shadowOf(a.nametags[i].getBackground()).getCreatedFromResId());
		server.command("COM -=1");
		until(() -> !(a.nametags[2].getBackground() instanceof ColorDrawable));
		assertEquals(Color.RED, ((ColorDrawable) a.nametags[0].getBackground()).getColor());
	}

	@Test
	public void dealsTheHandThenBidsOnlyAboveTheHighestAndChoosesTrump() throws Exception {
		open();
		sit(0);
		deal();
		for (int i = 0; i < 13; i++)
			assertEquals(R.drawable.card00 + i, shownResource(a.findViewById(i + 1)));

		server.command("COM -17");
		Dialog bid = dialogWith(R.id.button1);
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button6, R.id.button7,
				R.id.button8, R.id.button9, R.id.button10, R.id.button11 };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(i >= 3, bid.findViewById(buttons[i]).isEnabled());
		// The countdown starts at 19 and drops by one per second of looper time.
		assertEquals("Bid within 19 seconds", text(bid.findViewById(R.id.biddingtimer)));
		later(1000);
		assertEquals("Bid within 18 seconds", text(bid.findViewById(R.id.biddingtimer)));
		bid.findViewById(R.id.button6).performClick();
		expectSent("229");
		assertFalse(bid.isShowing());

		server.command("COM -10");
		until(() -> bid.isShowing());
		// A device prepares the dialog on every showing, Robolectric only on the first.
		a.onPrepareDialog(0, bid);
		// After 19.5 seconds the dialog is still showing with 1 second left.
		later(19500);
		assertTrue(bid.isShowing());
		assertEquals("Bid within 1 seconds", text(bid.findViewById(R.id.biddingtimer)));
		bid.findViewById(R.id.button11).performClick();
		expectSent("220");

		server.command("COM -:212");
		// In seat 0, tags match seats.
		until(() -> text(a.bids[2]).equals("Bid: 12\nWon: 0"));

		server.command("COM -2");
		Dialog trump = dialogWith(R.id.karo);
		assertEquals("Choose the trump within 19 seconds", text(trump.findViewById(R.id.kozclock)));
		// Karo sends 201 and closes the dialog. A second -2 reopens the same dialog, which is then
		// prepared by hand.
		trump.findViewById(R.id.karo).performClick();
		expectSent("201");
		assertFalse(trump.isShowing());
		later(1000);
		server.command("COM -2");
		until(() -> trump.isShowing());
		a.onPrepareDialog(1, trump);
		later(19500);
		assertTrue(trump.isShowing());

		server.command("COM -63");
		until(() -> shownResource(a.kozimage) == R.drawable.hearts);
	}

	@Test
	public void playsAVisibleHalfThenShowsTheTrickAndClearsItWhenWon() throws Exception {
		open();
		sit(1);
		deal();
		server.command("COM -3");
		// Moves the clock one second per check until 9 seconds are left.
		until(() -> {
			later(1000);
			return text(a.throwtimer).matches("Play a card within 9 seconds");
		});
		View card = a.findViewById(4); // hand index 3: its lower half shows, index 2's upper half
		// Both taps hit the shown lower half of card 4, and only one 213 is expected next.
		for (View tapped : new View[] { a.findViewById(3), card }) {
			touch(tapped, MotionEvent.ACTION_DOWN, 5, card.getHeight() * 3 / 4);
			touch(tapped, MotionEvent.ACTION_UP, 5, card.getHeight() * 3 / 4);
		}
		shadowOf(Looper.getMainLooper()).idle();
		expectSent("213");

		server.command("COM -51 3 7 9 11");
		// ground[i] is the spot for tag i, and the throw timer clears once the trick is shown.
		until(() -> card.getVisibility() == View.INVISIBLE);
		int[] shown = { 3, 11, 9, 7 };
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, a.ground[i].getVisibility());
			assertEquals(R.drawable.card00 + shown[i], shownResource(a.ground[i]));
		}
		assertEquals("", text(a.throwtimer));

		server.command("COM -73");
		until(() -> text(a.bids[2]).equals("Bid: \nWon: 1"));
		// The trick stays visible at 600 ms and is cleared by 700 ms.
		later(600);
		assertEquals(View.VISIBLE, a.ground[0].getVisibility());
		later(100);
		for (int i = 0; i < 4; i++)
			assertEquals(View.INVISIBLE, a.ground[i].getVisibility());
	}

	@Test
	public void showsPointsThenTheHandEndAndLeavesOnCancel() throws Exception {
		open();
		sit(1);
		deal();
		server.command("COM -842");
		until(() -> text(a.generalpoints[0]).equals("Points: 42"));
		// Points are rotated like names: seat 1's 20 goes to tag 0 and seat 0's 10 goes to tag 3.
		server.command("COM -<0 10|1 20|2 30|3 -40");
		until(() -> text(a.generalpoints[0]).equals("Points: 20"));
		assertEquals("Points: 30", text(a.generalpoints[1]));
		assertEquals("Points: -40", text(a.generalpoints[2]));
		assertEquals("Points: 10", text(a.generalpoints[3]));

		server.command("COM -91 -2 3 -4");
		until(() -> a.countdown != null);
		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(end.isShowing());
		// The totals are rotated the same way. Here the negative ones get red boxes and the
		// positive ones green.
		String[] points = { "-2", "3", "-4", "1" };
		for (int i = 0; i < 4; i++) {
			assertEquals(points[i], text(a.boxes[i]));
			assertEquals(i % 2 == 0 ? R.drawable.redbox : R.drawable.greenbox,
					shadowOf(a.boxes[i].getBackground()).getCreatedFromResId());
		}
		assertEquals("Press back to leave the table. Next hand in 14 seconds", text(a.countdown));
		for (int i = 1; i <= 13; i++)
			assertEquals(R.drawable.b2fv, shownResource(a.findViewById(i)));
		// Cancelling the dialog sends 06 and finishes the activity.
		end.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		expectSent("06");
		assertTrue(a.isFinishing());
	}

	@Test
	public void storesTheServerListAndTheNextStartPicksFromIt() throws Exception {
		open();
		String list = "127.0.0.1:" + server.port() + ",127.0.0.1:" + server.port();
		server.command("COM ->" + list);
		until(() -> list.equals(a.getPreferences(Context.MODE_PRIVATE).getString("othip", null)));
		table.pause().stop().destroy();
		expectSent("06");
		expect("logout " + me);
		// With the properties cleared, the second open can only reach the server through an
		// address from the stored list.
		System.clearProperty("tutorial.host");
		System.clearProperty("tutorial.port");
		open();
	}

	@Test
	public void logsInAgainWhenTheConnectionDrops() throws Exception {
		open();
		int port = server.port();
		server.close();
		server = new GameServer(port, sent::add);
		// The client logs in again on its own under the same name. The wait here is 30 seconds
		// instead of 10.
		assertEquals("login " + me + " guest", sent.poll(30, TimeUnit.SECONDS));
		expectSent("15");
	}

	@Test
	public void tapOnTrumpOpensHelpAtTheTop() throws Exception {
		open();
		a.kozimage.performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		ScrollView page = h.findViewById(R.id.scrollview);
		assertEquals(0, page.getScrollY());
		assertTrue(text((TextView) page.getChildAt(0)).contains("13 cards"));
	}

	@Test
	public void renamesAndLeavesWhenDestroyed() throws Exception {
		open();
		a.setName("veli");
		expectSent("60veli");
		table.pause().stop().destroy();
		expectSent("06");
		expect("logout " + me);
	}

	@Test
	public void greetsAJoinedChannelAndTakesItsCommandsButLogsUnknownOnes() throws Exception {
		open();
		server.command("/join room1");
		// Channel messages are handled like session ones. The unknown -?x is only logged with its
		// text, and nothing is sent.
		expect("channel room1 " + me + " meraba gençler");
		server.command("/room1 COM -87");
		until(() -> text(a.generalpoints[0]).equals("Points: 7"));
		server.command("COM -?x");
		until(() -> !ShadowLog.getLogsForTag("unknown command").isEmpty());
		assertEquals("x", ShadowLog.getLogsForTag("unknown command").get(0).msg);
		assertNull(sent.poll());
	}

	@Test
	public void batakTableLogsInAndGreetsAJoinedChannel() throws Exception {
		Robolectric.buildActivity(BatakActivity.class).setup();
		String login = sent.poll(10, TimeUnit.SECONDS);
		// The plain table logs in as "user" plus digits, not as the installation id.
		assertTrue(login, login.matches("login user\\d+ guest"));
		server.command("/join table3");
		expect("channel table3 " + login.split(" ")[1] + " meraba gençler");
	}
}
