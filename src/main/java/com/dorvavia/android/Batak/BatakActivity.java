/*
 * Runs a card-table screen: a background thread draws the table and thirteen hand cards on a
 * SurfaceView, and touch events let the user drag one card onto the table or back to its slot.
 * onCreate derives every rectangle and draw position from the screen size, then fills cardson,
 * xcards and ycards, which onTouch rewrites on the UI thread and the render loop reads each frame.
 * onResume starts the render thread and onPause stops it, so the pair must alternate. A nested
 * Communicator logs in to a game server through SimpleClient when the activity is created.
 */
package com.dorvavia.android.Batak;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.sgs.client.ClientChannel;
import com.sun.sgs.client.ClientChannelListener;
import com.sun.sgs.client.simple.SimpleClient;
import com.sun.sgs.client.simple.SimpleClientListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

public class BatakActivity extends Activity implements View.OnTouchListener {
	/**
	 * The render loop reads outer fields (text, groundarea, the card bitmaps, cardson, xcards,
	 * ycards, width, height), so all of them must be set before resume starts the thread; onCreate
	 * does this before constructing the view.
	 */
	public class BackgroundView extends SurfaceView implements Runnable {

		Thread t;
		/**
		 * Volatile so the render thread sees the false written by pause and leaves its loop.
		 */
		volatile boolean running = false;
		ImageView cardimage;
		SurfaceHolder holder;
		Paint paint;
		Paint groundpaint;

		public BackgroundView(Context con) {
			super(con);
			cardimage = new CardImage(con);
			cardimage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.b2pb));
			cardimage.setEnabled(true);
			cardimage.setVisibility(View.VISIBLE);

			holder = getHolder();
			paint = new Paint();
			groundpaint = new Paint();
			groundpaint.setStyle(Paint.Style.STROKE);
			groundpaint.setStrokeWidth(3);
			groundpaint.setColor(Color.YELLOW);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);

		}

		/**
		 * Clearing the flag and then joining waits for the current frame to finish, so no canvas
		 * stays locked once the activity is paused. It needs a prior resume, since it joins t; an
		 * interrupt is only logged, and t is still cleared.
		 */
		public void pause() {
			running = false;
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			t = null;
		}

		/**
		 * A new Thread is made on each resume because a finished Thread cannot be started again;
		 * pause drops the old one.
		 */
		public void resume() {
			running = true;
			t = new Thread(this);
			t.start();
		}

		/**
		 * Redraws as fast as lockCanvas allows, and skips a pass whenever the surface is not valid
		 * yet or has been destroyed.
		 */
		public void run() {
			while (running) {
				if (holder.getSurface().isValid()) {
					Canvas c = holder.lockCanvas();
					// The opaque fill covers the whole canvas, which erases the previous frame
					// before anything else is drawn.
					c.drawARGB(255, 20, 80, 10);
					c.drawText(text, 50f, 50f, paint);
					c.drawRect(groundarea, groundpaint);

					// The same left bitmap is drawn at both sides, partly off-screen: with width
					// 480, x is -72 on the left and 456 on the right.
					c.drawBitmap(leftcards, -3*width/20, height / 5, null);
					c.drawBitmap(leftcards, 19*width / 20, height / 5, null);
					c.drawBitmap(topcards, width / 4, -3 * height / 20, null);
					int index = 0;

					// index pairs the i-th bitmap with xcards[i] and ycards[i]; cardson holds 13
					// entries, matching the arrays' length.
					for (Bitmap b : cardson) {
						c.drawBitmap(b, xcards[index], ycards[index], null);
						index++;
					}
					cardimage.invalidate();
					// Each lockCanvas must be matched by this call, which both posts the frame and
					// releases the lock.
					holder.unlockCanvasAndPost(c);
				}
			}
		}

	}

	public class CardGroup extends ViewGroup {
		public CardGroup(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

		}
	}

	public class CardImage extends ImageView {

		public CardImage(Context context) {
			super(context);
		}

	}

	private BackgroundView table;
	public ViewGroup group;
	ViewGroup v;
	public Bitmap card;
	Bitmap leftcards;
	Bitmap rightcards;
	Bitmap topcards;
	/**
	 * Index of the card being dragged; only meaningful while cardmoving is true.
	 */
	int cardonmove;
	ArrayList<Bitmap> cardson;
	boolean cardmoving = false;
	Rect[] touchareas;
	int height;
	int width;
	Rect handarea;
	Rect groundarea;
	Rect leftopponentscards;
	Rect rightopponentscards;
	Rect topopponentscards;
	/**
	 * Top-left draw position of each hand card, written by onTouch and read by the render thread
	 * on every frame.
	 */
	float[] xcards = new float[13];
	float[] ycards = new float[13];
	/**
	 * Drop positions for players zero to three; onTouch only uses the zero pair.
	 */
	int xthrownbyzero;
	int xthrownbyone;
	int xthrownbytwo;
	int xthrownbythree;
	int ythrownbyzero;
	int ythrownbyone;
	int ythrownbytwo;
	int ythrownbythree;

	private Communicator comm;
	String text = "";

	/**
	 * Drawable ids for all 52 cards, filled by initializeMemory; onCreate decodes only indexes 0
	 * to 12.
	 */
	int[] cardsadr = new int[52];



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comm = new Communicator("sample_user", "YOUR_PASSWORD");
		comm.login();

		// Must run before the hand loop below reads cardsadr.
		initializeMemory();
		cardson = new ArrayList<Bitmap>();
		Display display = getWindowManager().getDefaultDisplay();
		height = display.getHeight();
		width = display.getWidth();
		// Central table area; on a 480x800 screen it is (120,160)-(360,480), and a drop inside it
		// counts as a play.
		groundarea = new Rect(width / 4, height / 5, 3 * width / 4, 3 * height / 5);

		xthrownbyone = 3 * height / 7;
		ythrownbyone = width/4;

		// Own throw spot: 5*480/11 = 218 and 800/2 = 400 on a 480x800 screen.
		xthrownbyzero = 5 * width / 11;
		ythrownbyzero = height / 2;

		xthrownbytwo = 5 * width / 11;
		ythrownbytwo = height / 5;

		xthrownbythree = 3 * height / 7;
		ythrownbythree = 3 * width/4;

		touchareas = new Rect[13];

		// handarea only sizes the card bitmaps: each card is handarea.width()/9 wide and
		// handarea.height() tall, so on 480x800 a card is 51x177 while a slot is 36 wide, and
		// neighbouring cards overlap.
		handarea = new Rect(20, 0, width, 2 * height / 9);
		leftopponentscards = new Rect(0, height / 5, width / 5, 3 * height / 5);
		leftcards = BitmapFactory.decodeResource(getResources(),
				R.drawable.backred13);
		leftcards = Bitmap.createScaledBitmap(leftcards, width / 5,
				2 * height / 5, false);

		rightopponentscards = new Rect(0, height / 5, 4 * width / 5,
				3 * height / 5);
		rightcards = BitmapFactory.decodeResource(getResources(),
				R.drawable.backred13);
		rightcards = Bitmap.createScaledBitmap(rightcards, width / 5,
				2 * height / 5, false);

		topopponentscards = new Rect(width / 4, 0, 3 * width / 4, height / 5);
		topcards = BitmapFactory.decodeResource(getResources(),
				R.drawable.backredtop13);
		topcards = Bitmap.createScaledBitmap(topcards, 2 * width / 4,
				height / 5, false);
		int drawpoint = 7 * height / 9;
		int m = 0;
		// m grows by the integer width/13, so slot i starts at i*(width/13); ACTION_UP uses the
		// same expression, so a returned card lands exactly where it started (width 480 puts slot
		// 3 at 108).
		for (int i = 0; i < 13; i++) {

			touchareas[i] = new Rect(m, 7 * height / 9, m + width / 13, height);
			Bitmap bb = BitmapFactory.decodeResource(getResources(),
					cardsadr[i]);
			xcards[i] = m;
			m = m + width / 13;
			ycards[i] = drawpoint;
			cardson.add(Bitmap.createScaledBitmap(bb, handarea.width() / 9,
					handarea.height(), false));
			// Frees the full-size decoded bitmap once its scaled copy is in cardson.
			bb.recycle();
		}

		// Created only after every field above is set, because its render thread reads them once
		// resumed.
		table = new BackgroundView(this);

		table.setOnTouchListener(this);

		CardGroup cc = new CardGroup(this);
		cc.setAlwaysDrawnWithCacheEnabled(true);

		cc.setBackgroundResource(R.drawable.ic_launcher);

		BitmapDrawable bd;

		ImageView ff = new ImageView(this);

		Bitmap bmp = BitmapFactory
				.decodeResource(getResources(), R.drawable.b1pt);

		bd = new BitmapDrawable(bmp);

		cc.addView(ff, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(table);

	}

	/**
	 * Fills indexes 0 to 51 in order, so index i holds the card resource with the same two-digit
	 * number.
	 */
	private void initializeMemory() {
		int i = 0;

		cardsadr[i] = R.drawable.card00;
		i++;
		cardsadr[i] = R.drawable.card01;
		i++;
		cardsadr[i] = R.drawable.card02;
		i++;
		cardsadr[i] = R.drawable.card03;
		i++;
		cardsadr[i] = R.drawable.card04;
		i++;
		cardsadr[i] = R.drawable.card05;
		i++;
		cardsadr[i] = R.drawable.card06;
		i++;
		cardsadr[i] = R.drawable.card07;
		i++;
		cardsadr[i] = R.drawable.card08;
		i++;
		cardsadr[i] = R.drawable.card09;
		i++;
		cardsadr[i] = R.drawable.card10;
		i++;
		cardsadr[i] = R.drawable.card11;
		i++;
		cardsadr[i] = R.drawable.card12;
		i++;
		cardsadr[i] = R.drawable.card13;
		i++;
		cardsadr[i] = R.drawable.card14;
		i++;
		cardsadr[i] = R.drawable.card15;
		i++;
		cardsadr[i] = R.drawable.card16;
		i++;
		cardsadr[i] = R.drawable.card17;
		i++;
		cardsadr[i] = R.drawable.card18;
		i++;
		cardsadr[i] = R.drawable.card19;
		i++;
		cardsadr[i] = R.drawable.card20;
		i++;
		cardsadr[i] = R.drawable.card21;
		i++;
		cardsadr[i] = R.drawable.card22;
		i++;
		cardsadr[i] = R.drawable.card23;
		i++;
		cardsadr[i] = R.drawable.card24;
		i++;
		cardsadr[i] = R.drawable.card25;
		i++;
		cardsadr[i] = R.drawable.card26;
		i++;
		cardsadr[i] = R.drawable.card27;
		i++;
		cardsadr[i] = R.drawable.card28;
		i++;
		cardsadr[i] = R.drawable.card29;
		i++;
		cardsadr[i] = R.drawable.card30;
		i++;
		cardsadr[i] = R.drawable.card31;
		i++;
		cardsadr[i] = R.drawable.card32;
		i++;
		cardsadr[i] = R.drawable.card33;
		i++;
		cardsadr[i] = R.drawable.card34;
		i++;
		cardsadr[i] = R.drawable.card35;
		i++;
		cardsadr[i] = R.drawable.card36;
		i++;
		cardsadr[i] = R.drawable.card37;
		i++;
		cardsadr[i] = R.drawable.card38;
		i++;
		cardsadr[i] = R.drawable.card39;
		i++;
		cardsadr[i] = R.drawable.card40;
		i++;
		cardsadr[i] = R.drawable.card41;
		i++;
		cardsadr[i] = R.drawable.card42;
		i++;
		cardsadr[i] = R.drawable.card43;
		i++;
		cardsadr[i] = R.drawable.card44;
		i++;
		cardsadr[i] = R.drawable.card45;
		i++;
		cardsadr[i] = R.drawable.card46;
		i++;
		cardsadr[i] = R.drawable.card47;
		i++;
		cardsadr[i] = R.drawable.card48;
		i++;
		cardsadr[i] = R.drawable.card49;
		i++;
		cardsadr[i] = R.drawable.card50;
		i++;
		cardsadr[i] = R.drawable.card51;
		i++;
	}

	@Override
	protected void onResume() {
		super.onResume();

		table.resume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Blocks the UI thread until the render loop has finished its current frame.
		table.pause();

	}

	/**
	 * Implements the drag: DOWN picks the hand slot under the finger, MOVE keeps the card under
	 * the finger, and UP either places it on the own throw spot or returns it to its slot. A
	 * gesture that does not start on a slot leaves cardmoving false, so its MOVE and UP events
	 * only clear the flag.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		try {
			// Blocks the UI thread for 30 ms before every touch event is handled.
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		float x1;
		float y1;
		x1 = event.getX();
		y1 = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			int i = 0;
			for (i = 0; i < 13; i++) {
				Log.v("here", "imhere");
				// Rect.contains excludes the right edge, and the slots touch without overlapping,
				// so at most one slot matches a point.
				if (touchareas[i].contains((int) x1, (int) y1)) {
					Log.v("in ", "yes");
					cardonmove = i;
					cardmoving = true;
					// Offsets the card's top-left corner from the finger so the card sits under
					// it.
					xcards[i] = x1 - 35;
					ycards[i] = y1 - 45;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {

			if (  cardmoving == true) {
				// Dropped on the table: put it on the own throw spot, otherwise back to its hand slot
				if (groundarea.contains((int) x1, (int) y1)) {


					xcards[cardonmove] = xthrownbyzero;
					ycards[cardonmove] = ythrownbyzero;
				} else {
          // Example: card 3 with width 480 and height 800 returns to (108, 622).
          xcards[cardonmove] = cardonmove * (width/13);
          ycards[cardonmove] = 7 * height/9;
				}
			}
			// Cleared on every UP, so the next drag must start on a hand slot again.
			cardmoving = false;

			break;
		}

		case MotionEvent.ACTION_MOVE: {

			if (cardmoving == true) {
				xcards[cardonmove] = x1 - 35;
				ycards[cardonmove] = y1 - 60;
			}

			break;
		}

		default:
			break;
		}
		// Returning true consumes the event, so this listener keeps receiving the gesture's MOVE
		// and UP events.
		return true;
	}
	/**
	 * SimpleClient drives this listener: login starts the connection, getPasswordAuthentication
	 * supplies credentials, and joinedChannel keeps the channel and sends a greeting.
	 */
	public class Communicator implements SimpleClientListener,
	        ClientChannelListener {

			/** The serialVersionUID */
			private static final long serialVersionUID = 1L;

			/** The default host. */
		    public static final String DEFAULT_HOST = "192.168.1.70";

		    /** The default port. */
		    public static final String DEFAULT_PORT = "1139";

		    /** The property name for the host. */
		    public static final String HOST_PROPERTY = "tutorial.host";

		    /** The property name for the port. */
		    public static final String PORT_PROPERTY = "tutorial.port";

		    /** The character set used for messages. */
		    public static final String MESSAGE_CHARSET = "UTF-8";

		    private ClientChannel channel;

		    /** The handler for all {@link SimpleClient} events. */
		    protected final SimpleClient simpleClient;

		    private final Random random = new Random();

		    private int user = 1;

		    public Communicator(String username, String password) {


		    	// setStatus has an empty body, so every status update is dropped.
		    	setStatus("Not Started");
		        simpleClient = new SimpleClient(this);


		    }


		    protected void login() {



		        // System properties override the defaults; the port stays a string inside the
		        // connection properties.
		        String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
		        String port = System.getProperty(PORT_PROPERTY, DEFAULT_PORT);

		        try {
		            Properties connectProps = new Properties();
		            connectProps.put("host", host);
		            connectProps.put("port", port);


		            simpleClient.login(connectProps);



		        } catch (Exception e) {
		            e.printStackTrace();
		            // A failed login is reported as an ungraceful disconnect, which only updates
		            // the status.
		            disconnected(false, e.getMessage());
		            return;
		        }

		    }

		    protected void setStatus(String status) {

		    }




		    /**
		     * Every Java platform must support UTF-8, so the checked exception is turned into an
		     * Error rather than handled.
		     */
		    protected ByteBuffer encodeString(String s) {
		        try {
		            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
		        } catch (UnsupportedEncodingException e) {
		            throw new Error("Required character set " + MESSAGE_CHARSET +
		                            " not found", e);
		        }
		    }

		    /**
		     * Reads all remaining bytes, leaving the buffer's position at its limit.
		     */
		    protected String decodeString(ByteBuffer buf) {
		        try {
		            byte[] bytes = new byte[buf.remaining()];
		            buf.get(bytes);
		            return new String(bytes, MESSAGE_CHARSET);
		        } catch (UnsupportedEncodingException e) {
		            throw new Error("Required character set " + MESSAGE_CHARSET +
		                            " not found", e);
		        }
		    }

		    /* -- Implement SimpleClientListener -- */

		    /** {@inheritDoc} */
		    public PasswordAuthentication getPasswordAuthentication() {
		        // The name is "user" plus a random 0 to 999, so two clients can pick the same
		        // name.
		        String player = "user" + random.nextInt(1000);

		        setStatus("Logging in as " + player);


		        String password ="guest";

		        return new PasswordAuthentication(player, password.toCharArray());
		    }

		    /** {@inheritDoc} */
		    public void loggedIn() {

		    }

		    /** {@inheritDoc} */
		    public void loginFailed(String reason) {
		        setStatus("Login failed: " + reason);

		    }

		    /** {@inheritDoc} */
		    public void disconnected(boolean graceful, String reason) {
		        setStatus("Disconnected: " + reason);

		    }



		    /** {@inheritDoc} */
		    public ClientChannelListener joinedChannel(final ClientChannel chan) {
		        System.out.println("joined");
		        channel = chan;
		        try {
		            // Sends a fixed greeting encoded as UTF-8; an IOException is only logged, and
		            // the listener is still returned.
		            chan.send(encodeString("meraba gen\u00e7ler"));
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        // Returning this routes the channel's messages to the channel-aware
		        // receivedMessage.
		        return this;
		    }

	    /** {@inheritDoc} */
	    public void leftChannel(ClientChannel chan) {

	    }

	    /** {@inheritDoc} */
	    public void receivedMessage(ClientChannel chan, ByteBuffer message) {
	    }

	    public void reconnected() {
	    	setStatus("reconnected");

	    }

	    public void reconnecting() {
		setStatus("reconnecting");

	    }

	    /** {@inheritDoc} */
	    public void receivedMessage(ByteBuffer message) {
	        // Decodes session messages and discards the resulting text.
	        decodeString(message);
	    }
	    /**
	     * Sends to the session through simpleClient, not to the stored channel; any exception is
	     * logged.
	     */
	    protected void send(String text) {
		try {
			ByteBuffer message = encodeString(text);

			simpleClient.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    }

	}
}
