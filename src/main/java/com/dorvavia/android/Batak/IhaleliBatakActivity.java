/*
 * Runs one seat of a four-player online card table. onCreate builds the whole table view in code
 * and picks a server from stored preferences. The inner Communicator logs in through SimpleClient
 * and turns each "COM -" message into field changes plus UI updates posted with runOnUiThread.
 * Absolute seats from the server pass through getRelativeSeat, so index 0 is this device at the
 * bottom, 1 is right, 2 is top and 3 is left, and the four-element view and score arrays follow
 * that order. Player actions go back as short digit-prefixed strings from the sit, bid, koz and
 * card listeners, while ConnectionChecker polls the connection between onStart and onStop.
 */
package com.dorvavia.android.Batak;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.sun.sgs.client.ClientChannel;
import com.sun.sgs.client.ClientChannelListener;
import com.sun.sgs.client.simple.SimpleClient;
import com.sun.sgs.client.simple.SimpleClientListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class IhaleliBatakActivity extends Activity {
	
	    /**
	     * The address of the server to connect to, specified as a host name and port.
	     */
	    
	    public static String DEFAULT_HOST = "203.0.113.10:1139";
	    
	    /**
	     * The system property used to change the default host.
	     */
	    public static final String HOST_PROPERTY = "tutorial.host";
	   
	    /**
	     * The default port of the server.
	     */
	    public static final String DEFAULT_PORT = "1139";
	    
	    /**
	     * The system property used to change the default port.
	     */
	    public static final String PORT_PROPERTY = "tutorial.port";   
	   
	    /**
	     * The character set to use for encoding messages.
	     */
	    public static final String MESSAGE_CHARSET = "UTF-8";
	    
	    /**
	     * processMessage acts only on messages that begin with command, and the single character
	     * right after it is the message code.
	     */
	    private static final String command = "COM -";
	    private static final String err = "ERR -";
	    private static final String info = "INFO -";
	    private static final String ok = "OK -";
			
	    /**
	     * Dialog ids for showDialog. They share values with the GET_ message codes below, but the
	     * two sets are only compared in different switches, so the overlap is harmless.
	     */
	    private static final int TAKE_BID = 0;
		private static final int TAKE_KOZ = 1;
		private static final int CONTINUE_PLAYING = 2;
		private static final int SIT_DIALOG = 3;
		private static final int WAITING = 4;
		
		/**
		 * Sent by sitSomewhere when the sit button is clicked.
		 */
		private static final String SIT_ME_SOMEWHERE = "05";
		
		/**
		 * Message codes for processMessage, which continue after GET_SEAT (4). A code is read from
		 * one character as char - 48, so codes 10 to 14 arrive as the characters that follow '9'.
		 */
		private static final int CARD_THROWN = 5;
		private static final int KOZ_INFORM=6;
		private static final int FLOORWON = 7;
		private static final int SET_POINT = 8;
		private static final int HANDEND = 9;
		private static final int BIDMADE = 10;
		private static final int GET_NAMES = 11;
		private static final int PUBLISH_POINTS = 12;
		private static final int PUBLISH_TURN=13;
		private static final int SET_IP=14;

		/**
		 * Static and shared by every CardView, so the touch marker is decoded once, when the first
		 * hand card is drawn, and scaled to a quarter of that card's width.
		 */
		static Bitmap decorator = null;
				
		private Communicator comm; 
		
			/**
			 * Card index last played from this seat. CardView.onClick sets it, and so does
			 * CARD_THROWN when a listed card belongs to relative seat 0; CARD_THROWN then compares
			 * it with hand values to hide the played card.
			 */
			private int lastthrown;
					
			/**
			 * Payload of the latest CARD_THROWN message. cleanGround reads it again after its
			 * delay to restore the cards of a trick that began in the meantime.
			 */
			private String lastmes;
			
			/**
			 * Relative seat (0-3) of the most recent thrower; the first card listed in lastmes
			 * belongs to this seat.
			 */
			private int lastthrower;
			
			/**
			 * Only one card timer runs at a time: each GET_CARD cancels the previous timer before
			 * starting a new one.
			 */
			private CountDownTimer cardthrowtimer;
			
			/**
			 * onPrepareDialog builds both again each time its dialog is shown.
			 */
			private CountDownTimer bidtimer, koztimer;
			
			/**
			 * Created and started in onStart, interrupted in onStop.
			 */
			private ConnectionChecker checker;
			
			/**
			 * bidclock and kozclock are swapped for views found in the dialog layouts in
			 * onCreateDialog; throwtimer sits above this seat's bid label.
			 */
			TextView bidclock,kozclock,throwtimer;

	 /**
	  * Highest bid so far, as sent with GET_BID. onPrepareDialog enables only bid buttons above
	  * it, and getHand resets it to 0 for a new hand.
	  */
	 int biggestbid;
	 int lastbidder;
	 int points;
	 
	 /**
	  * Countdown lengths in milliseconds: 20 s for a bid or a koz choice, 18 s to throw a card.
	  */
	 private long bidtime=20000;
	 private long koztime=20000;
	 private long cardtime= 18000;
	 
	 /**
	  * How long the hand-end dialog stays up before it dismisses itself.
	  */
	 private long NEWGAMECOUNTDOWN = 15000l;
	 
	int displaywidth;
	int displayheight;
	int cardwidth;
	int cardheight;
	/**
	 * Tricks won per relative seat in the current hand. FLOORWON adds one and HANDEND clears all
	 * four.
	 */
	private int[] winnings = new int[4];
	    /**
	     * Value from KOZ_INFORM; 0 to 3 choose the image shown in kozimage.
	     */
	    public int koz;
	    /**
	     * Relative seat whose turn it is, set by PUBLISH_TURN; that seat's name tag is painted
	     * red.
	     */
	    int turn;
	/**
	 * Latest bid text per relative seat. BIDMADE writes it and HANDEND resets it to empty.
	 */
	private String[] lastbid=new String[4];
	private AdView adView,alertAdView;
	AdView floatadd;
	RelativeLayout.LayoutParams floatparams;
	SitMeButton sitbutton;
	TextView sitbuttontext;
	/**
	 * Tokenizer over the '|'-separated names of the last GET_NAMES message, consumed later on the
	 * UI thread.
	 */
	StringTokenizer tablenames;
	RelativeLayout rl;
	KozView kozimage;
	RelativeLayout.LayoutParams sitParam;

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("oncreate invoked","oncreate invoked" );
        // Filled before any BIDMADE can arrive, so updateBidsAndWinnings shows empty text for
        // seats that have not bid instead of null.
        Arrays.fill(lastbid, "");
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        uuid = Installation.id(this);
        Random r =new Random();
        // The stored list comes from an earlier SET_IP message. When none is stored, the current
        // DEFAULT_HOST value is used.
        SharedPreferences settings=getPreferences(MODE_PRIVATE);
        DEFAULT_HOST =settings.getString("othip", DEFAULT_HOST);
        // the stored value may list several servers separated by commas; one is picked at random
        StringTokenizer st = new StringTokenizer(DEFAULT_HOST,",");
        ArrayList<String> ips = new ArrayList<String>();
        while (st.hasMoreTokens()){
        	ips.add(st.nextToken());
        }
        Log.v("ip",DEFAULT_HOST);
        // nextInt(size) returns 0 to size-1, so each listed server is equally likely. For example,
        // "a:1,b:2" yields either a:1 or b:2, and DEFAULT_HOST then holds only that entry for
        // login.
        DEFAULT_HOST = ips.get(r.nextInt(ips.size()));
        Log.v("ip",DEFAULT_HOST);
        // This also creates the SimpleClient but does not log in. The first login comes from
        // ConnectionChecker once onStart runs and finds no connection.
        comm = new Communicator("player","PASSWORD_PLACEHOLDER");
        
        // cardsadr must be filled before any hand arrives, because getHand and CARD_THROWN look up
        // card drawables in it.
        this.initializeMemory();
       
        Display display = getWindowManager().getDefaultDisplay();
        displayheight= display.getHeight();
        displaywidth = display.getWidth();
        rl = new RelativeLayout(this);
        rl.setBackgroundResource(R.drawable.background); //following lines arrange (sequential) items according to last item
        adView = new AdView(this,  AdSize.BANNER,"YOUR_AD_UNIT_ID");
        // Screens above 500 pixels in both directions get medium-rectangle ads; smaller screens
        // get banners.
        if (displayheight>500 && displaywidth>500){
        	alertAdView= new AdView(IhaleliBatakActivity.this, AdSize.IAB_MRECT,"YOUR_AD_UNIT_ID");
        	floatadd = new AdView (IhaleliBatakActivity.this, AdSize.IAB_MRECT,"YOUR_AD_UNIT_ID");
        }
       
        else{
        	alertAdView= new AdView(IhaleliBatakActivity.this, AdSize.BANNER,"YOUR_AD_UNIT_ID");
        	floatadd = new AdView (IhaleliBatakActivity.this, AdSize.BANNER,"YOUR_AD_UNIT_ID");
        }
        
       // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
       
        floatparams = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		floatparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.animator.adanimation);
       
    	floatadd.loadAd(new AdRequest());
        // On large screens the floating ad is pushed down a tenth of the height; on smaller ones,
        // a twelfth of the width.
        if(displayheight>500 && displaywidth>500){
        	floatparams.topMargin=displayheight/10;
        	floatparams.addRule(RelativeLayout.CENTER_HORIZONTAL);       
        }
        else{
        	
        	floatparams.addRule(RelativeLayout.CENTER_HORIZONTAL );
        	floatparams.topMargin = displaywidth/12;
        }
      
    	rl.addView(floatadd,floatparams);

    	Bitmap b;
        sitbutton = new SitMeButton(this);
        sitbutton.setId(190);
        sitbutton.setBackgroundResource(R.drawable.sit);
        sitbutton.setText(R.string.sit);
        // The sit button is a square, one sixth of the screen height on each side, at the top of
        // the table.
        sitParam = new RelativeLayout.LayoutParams(displayheight/6,displayheight/6);
        sitParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addView(sitbutton,sitParam);
        
        b= BitmapFactory.decodeResource(this.getResources(), R.drawable.b2fv);//cards layout
        // Cards are a ninth of the screen wide and 4:3 tall. Each card after the first is placed
        // RIGHT_OF the previous one with a negative left margin, so they overlap. For example,
        // with width 900: cardwidth is 100, 900/13 is 69, and the margin is -(100-69+5) = -36.
        // Cards therefore step 64 px, and 13 cards span 100+12*64 = 868 px.
        cardwidth = displaywidth/9;
        cardheight= cardwidth*4/3;
        for (int i = 0; i<13;i++){
       	 params[i] = new RelativeLayout.LayoutParams(
        	cardwidth, 
            cardheight);
        	 params[i].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	params[i].leftMargin=0;
        	params[i].topMargin=0;
        	
        	if (i!=0){
        		 params[i].addRule(RelativeLayout.RIGHT_OF,cards[i-1].getId());
        		 params[i].leftMargin = (cardwidth-displaywidth/13+5)*-1;
        	}
        	cards[i]= new CardView(this);
        	// Ids 1 to 13 let CardView.onClick recover the slot as id-1 and let CARD_THROWN find
        	// the view again with findViewById(1+i).
        	cards[i].setId(i+1);
        	cards[i].setFocusable(true);
        	// Even slots get their touch marker and accepted touch zone at the top, odd slots at
        	// the bottom, so overlapping neighbours answer to different halves.
        	if (i%2==0)
        		cards[i].up=true; 
           cards[i].hand=true;
           // Every slot shows the card back until getHand replaces the images.
           cards[i].setImageBitmap(b); 
           rl.addView(cards[i],params[i]);
        }
        
       // Ids from 2300 keep the table cards apart from the hand ids 1-13 that findViewById relies
       // on.
       ground = new CardView[4];
        for(int i = 0 ; i< 4;i++){
       	 ground[i]= new CardView(this);
       	 ground[i].setId(2300+i);
       	 ground[i].setVisibility(View.INVISIBLE);
       	 groundparams[i] = new RelativeLayout.LayoutParams(
      	cardwidth,
          cardheight);

        }
        
        // Slot 0 is centred and the others are placed around it to match relative seats: 1 to the
        // right, 2 above, 3 to the left. The side slots are lifted by a 50 px bottom margin.
        groundparams[0].addRule(RelativeLayout.CENTER_IN_PARENT);
        groundparams[1].addRule(RelativeLayout.RIGHT_OF, ground[0].getId());
        groundparams[1].addRule(RelativeLayout.ALIGN_BOTTOM,ground[0].getId());
        groundparams[1].bottomMargin=50;
        groundparams[2].addRule(RelativeLayout.ABOVE,ground[0].getId());
        groundparams[2].addRule(RelativeLayout.ALIGN_LEFT,ground[0].getId());
        groundparams[3].addRule(RelativeLayout.LEFT_OF,ground[0].getId());
        groundparams[3].addRule(RelativeLayout.ALIGN_BOTTOM,ground[0].getId());
        groundparams[3].bottomMargin=50;

        
        for (int i=0;i<4;i++){
        	rl.addView(ground[i],groundparams[i]);
        }

        bidclock = new TextView(this);
        // Shows a question mark until KOZ_INFORM sets a suit image; clicking it opens
        // HelpActivity.
        kozimage = new KozView(this);
        kozimage.setId(3287);
        kozimage.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.question));
        kozimagelayout= new RelativeLayout.LayoutParams(displayheight/7,displayheight/7);
        kozimagelayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        kozimagelayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        kozimagelayout.topMargin=displayheight/35;
        kozimagelayout.rightMargin=displayheight/25;
        TextView koztext = new TextView(this);
        koztext.setId(3218524);
        koztext.setText("  " +getString(R.string.koz));
        RelativeLayout.LayoutParams koztextparams=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        koztextparams.addRule(RelativeLayout.BELOW, kozimage.getId());
        koztextparams.addRule(RelativeLayout.ALIGN_LEFT,kozimage.getId());
        rl.addView(kozimage,kozimagelayout);
        rl.addView(koztext,koztextparams);
        
        // The rotation keeps its end state (fill after) and is applied only to the left-hand name
        // tag.
        RotateAnimation rotate2 = (RotateAnimation) AnimationUtils.loadAnimation(this, R.animator.nametag_animation);  
        rotate2.setFillAfter(true);
        for (int i=0;i<4;i++){
        nametags[i] = new TextView(this);
        
        	// Side seats 1 and 3 use a VerticalTextView that is thin and tall; top and bottom
        	// seats use a wide, thin TextView. Both are roughly a third of the screen height long.
        	if (i%2==1){
        		nametags[i]= new VerticalTextView(this, null);
        		nametags[i].setGravity(Gravity.TOP);
	        	nametagparams[i] = new RelativeLayout.LayoutParams(
	        			this.displaywidth/30,
	        			this.displayheight/3
	        	        );
	        	nametags[i].setGravity(Gravity.CENTER_VERTICAL);
        	}
        	else{
        		nametagparams[i]  = new RelativeLayout.LayoutParams(
        				this.displayheight/3,
        				displaywidth/30
        	        );
        		nametags[i].setGravity(Gravity.CENTER);
        	}
        	nametags[i].setId(31000+i);
        	nametags[i].setBackgroundResource(R.drawable.nametag_background);
        	nametags[i].setText("     "+getString(R.string.emptyseat));
        	nametags[i].setTypeface(Typeface.DEFAULT_BOLD);
        	nametags[i].setTextSize(13);
        	
        }
        // Seat 0 is always this device, so its tag shows the player's own name from the launching
        // intent.
        nametags[0].setText(name);
        nametags[3].setAnimation(rotate2);
        // Anchored above cards[1], which places this seat's tag just above the hand row.
        nametagparams[0].addRule(RelativeLayout.ABOVE,cards[1].getId());
        nametagparams[0].addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        nametagparams[1].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nametagparams[1].addRule(RelativeLayout.CENTER_VERTICAL);

        nametagparams[2].addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nametagparams[2].addRule(RelativeLayout.CENTER_HORIZONTAL);

        nametagparams[3].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nametagparams[3].addRule(RelativeLayout.CENTER_VERTICAL);
        for(int i=0;i<4;i++){
        	rl.addView(nametags[i], nametagparams[i]);
        }

        // Each bid label holds two lines, the bid and the tricks won, written by
        // updateBidsAndWinnings.
        for (int i=0;i<4;i++){
        	bids[i]= new TextView(this);
        	bids[i].setId(36600+i);
        	bids[i].setText("");
        	bids[i].setGravity(Gravity.CENTER);
        	bids[i].setTypeface(Typeface.DEFAULT_BOLD);
        	bids[i].setTextSize(13);
        	bids[i].setLines(2);
        	bidparams[i] = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        }
        // Each bid label sits on the table side of its seat's name tag.
        bidparams[0].addRule(RelativeLayout.ABOVE,nametags[0].getId());
        bidparams[0].addRule(RelativeLayout.CENTER_HORIZONTAL);
        bidparams[1].addRule(RelativeLayout.LEFT_OF,nametags[1].getId());
        bidparams[1].addRule(RelativeLayout.CENTER_VERTICAL);
        bidparams[2].addRule(RelativeLayout.BELOW,nametags[2].getId());
        bidparams[2].addRule(RelativeLayout.CENTER_HORIZONTAL);
        bidparams[3].addRule(RelativeLayout.RIGHT_OF,nametags[3].getId());
        bidparams[3].addRule(RelativeLayout.CENTER_VERTICAL);
        for (int i=0;i<4;i++)
        	rl.addView(bids[i], bidparams[i]);
        
        // Stays empty until the last 10 seconds of the card timer.
        throwtimer = new TextView(this);
        RelativeLayout.LayoutParams throwtimerparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        throwtimerparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        throwtimerparams.addRule(RelativeLayout.ABOVE,bids[0].getId());
        rl.addView(throwtimer,throwtimerparams);
        for (int i=0;i<4;i++){
        	// Each label shows points "?" until a SET_POINT or PUBLISH_POINTS value arrives for
        	// that seat.
        	generalpoints[i] = new TextView(this);
        	pointparams[i]  = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        	generalpoints[i].setText(getString(R.string.points)+" ?");
        	if(i==2)
        		pointparams[i].addRule(RelativeLayout.RIGHT_OF,nametags[i].getId());
        }
        pointparams[3].addRule(RelativeLayout.ABOVE,nametags[3].getId());
        pointparams[1].addRule(RelativeLayout.ABOVE,nametags[1].getId());
        pointparams[1].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pointparams[0].addRule(RelativeLayout.RIGHT_OF,nametags[0].getId());
        pointparams[0].addRule(RelativeLayout.ALIGN_BOTTOM,nametags[0].getId());
        for (int i=0;i<4;i++){
        	rl.addView(generalpoints[i],pointparams[i]);
        }

        // Prompt next to the sit button; GET_SEAT clears it once a seat is granted.
        sitbuttontext = new TextView(this);
        sitbuttontext.setText(R.string.clickhere);
        RelativeLayout.LayoutParams sitbuttontextparam=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        sitbuttontextparam.addRule(RelativeLayout.RIGHT_OF,sitbutton.getId());
        sitbuttontextparam.addRule(RelativeLayout.LEFT_OF,nametags[2].getId());
        
        rl.addView(sitbuttontext,sitbuttontextparam);
      
        // Rules that name another view use its getId(), which is why each id is set before the
        // rules that refer to it.
        setContentView(rl);
    		
    	}
    
    @Override
    public void onStart(){
    	super.onStart();
    	// A new checker is made on every start, because onStop interrupts the old one and a Java
    	// thread cannot be started twice.
    	checker = new ConnectionChecker();
    	checker.start();
    	
    }

    @Override
    public void onStop(){
    	// Interrupting ends the checker: sleep throws InterruptedException and run returns, and an
    	// interrupt during login is caught by the loop test.
    	checker.interrupt();
    	super.onStop();
    }
   
    /**
     * Polls the SimpleClient every 20 seconds and calls login whenever it reports no connection;
     * login therefore runs on this thread, not on the UI thread.
     */
    public class ConnectionChecker extends Thread{
    	@Override
    	public void run(){
    		while (!isInterrupted()){
    		if (!comm.simpleClient.isConnected()){
    			Log.v("the simple cliient disconnected tries to log back in","the simple cliient disconnected tries to log back in" );
    			comm.login();
    		}
    		else
    			Log.v("connection","OK -");

    		try {
				sleep(20000);
			} catch (InterruptedException e) {
				return;
			}
    		}
    	}
    }
	@Override
	protected Dialog onCreateDialog(int id){
		// showDialog calls this only once per id. Later showings reuse the same dialog and run
		// only onPrepareDialog, so per-showing work such as timers lives there.
		Dialog dialog = new Dialog(this);
		
		switch(id) {
		case TAKE_BID: {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			
			dialog.setContentView(R.layout.bidding);
			      
			dialog.setCancelable(true);
			
			(dialog.findViewById(R.id.button1)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button2)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button3)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button4)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button6)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button7)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button8)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button9)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button10)).setOnClickListener(new BiddingListener());
            (dialog.findViewById(R.id.button11)).setOnClickListener(new BiddingListener());
            // Every bid button gets a BiddingListener, which sends that button's own label as the
            // bid.
            bidclock=(TextView) dialog.findViewById(R.id.biddingtimer);
            
            bidclock.setBackgroundColor(Color.BLACK);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  
            // The window is transparent, undimmed, pinned to the top and moved up by a tenth of
            // the screen height, so the table stays visible during bidding.
            Window window = dialog.getWindow();
            android.view.WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.y-=displayheight/10;
            wlp.width=1024;
            window.setAttributes(wlp);

            // Kept so the listener and the timer can dismiss this same dialog later.
            biddialog=dialog;

						break;
		}
		case TAKE_KOZ: {
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.kozchoose);
            dialog.setCancelable(true);
			
            // Each suit view's tag must hold an integer, which KozChooseListener parses and sends.
            dialog.findViewById(R.id.maca).setOnClickListener(new KozChooseListener());
            dialog.findViewById(R.id.kupa).setOnClickListener(new KozChooseListener());
            dialog.findViewById(R.id.sinek).setOnClickListener(new KozChooseListener());
            dialog.findViewById(R.id.karo).setOnClickListener(new KozChooseListener());
            kozclock= (TextView) dialog.findViewById(R.id.kozclock);
            
            kozclock.setBackgroundColor(Color.BLACK);
            Window window = dialog.getWindow();
            android.view.WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.y-=displayheight/5;
            wlp.width=1024;
            
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setAttributes(wlp);
            kozdialog=dialog;

			break;
		}
			
		case CONTINUE_PLAYING: {
			// The hand-end dialog places four score boxes like the seats (0 bottom, 1 right, 2
			// top, 3 left), the ad under the top box and the countdown text under the ad.
			handendlayout = new RelativeLayout(this);
			countdown = new TextView(this);
			
			countdown.setGravity(Gravity.CENTER);
        	countdown.setTypeface(Typeface.DEFAULT_BOLD);
        	countdown.setTextSize(18);
        	countdown.setWidth(displayheight);
        	countdown.setMaxLines(2);
        	
			for (int i=0;i<4;i++){
				boxes[i] = new TextView(this);
				boxes[i].setId(6000+i);
            	boxes[i].setGravity(Gravity.CENTER);
            	boxes[i].setTypeface(Typeface.DEFAULT_BOLD);
            	boxes[i].setTextSize(18);
            	
            }
			
			RelativeLayout.LayoutParams left = new RelativeLayout.LayoutParams(displayheight/7,displayheight/7);
			left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        left.addRule(RelativeLayout.CENTER_VERTICAL);
	        
	        RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(displayheight/7,displayheight/7);
	        right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        right.addRule(RelativeLayout.CENTER_VERTICAL);
	        
	        RelativeLayout.LayoutParams top = new RelativeLayout.LayoutParams(displayheight/7,displayheight/7);
	        top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        top.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        
	        RelativeLayout.LayoutParams down = new RelativeLayout.LayoutParams(displayheight/7,displayheight/7);
	        down.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        down.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        
			handendlayout.addView(boxes[0], down);
			handendlayout.addView(boxes[1], right);
			handendlayout.addView(boxes[2], top);
			handendlayout.addView(boxes[3], left);
			
			alertAdView.loadAd(new AdRequest());
			alertAdView.setId(7777);
			
			RelativeLayout.LayoutParams adparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			adparam.addRule(RelativeLayout.BELOW,boxes[2].getId());
			adparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			center.addRule(RelativeLayout.CENTER_HORIZONTAL);
			center.addRule(RelativeLayout.BELOW,alertAdView.getId());
			handendlayout.addView(countdown,center);
			handendlayout.addView(alertAdView, adparam);
			Window window = dialog.getWindow();
			android.view.WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            wlp.y-=displayheight/5;
            wlp.width=1024;
            
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setAttributes(wlp);
            continuedialog=dialog;
            // leaving the hand-end dialog leaves the table and closes the activity
            continuedialog.setOnCancelListener(new OnCancelListener() {
				
				// Only a cancel, such as the back key, reaches this listener. The countdown's
				// dismiss does not call it, so letting the timer run out keeps the player seated.
				public void onCancel(DialogInterface dialog) {
					comm.send("06");
					finish();
				}
			});
            continuedialog.setContentView(handendlayout);

			break;
		}
		case SIT_DIALOG:
			// The sit dialog stays up until GET_SEAT dismisses it.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			dialog.setCancelable(true);
			loading = (ProgressDialog) dialog;
						break;
		case WAITING:
			// Dismissed when GET_HAND arrives.
			dialog= new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.waiting_others));
			dialog.setCancelable(true);
			waitingothers = (ProgressDialog)dialog;
			break;
			
		// Unknown ids return null.
		default:dialog=null;
		
		}
		return dialog;
		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id) {
			case TAKE_BID:
				// only bids above the current highest bid are enabled
				int now=5;
				if (now >biggestbid)
					dialog.findViewById(R.id.button1).setEnabled(true);
				else
					dialog.findViewById(R.id.button1).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button2).setEnabled(true);
				else
					dialog.findViewById(R.id.button2).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button3).setEnabled(true);
				else
					dialog.findViewById(R.id.button3).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button4).setEnabled(true);
				else
					dialog.findViewById(R.id.button4).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button6).setEnabled(true);
				else
					dialog.findViewById(R.id.button6).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button7).setEnabled(true);
				else
					dialog.findViewById(R.id.button7).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button8).setEnabled(true);
				else
					dialog.findViewById(R.id.button8).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button9).setEnabled(true);
				else
					dialog.findViewById(R.id.button9).setEnabled(false);
				now++;
				if (now >biggestbid)
					dialog.findViewById(R.id.button10).setEnabled(true);
				else
					dialog.findViewById(R.id.button10).setEnabled(false);
					
				// The old timer is cancelled first so its onFinish cannot dismiss the dialog now
				// being shown.
				if (bidtimer!=null)
					bidtimer.cancel();
				bidtimer = new CountDownTimer(bidtime, 1000) {

				     public void onTick(long millisUntilFinished) {
				    	 // Ticks every second, and /1000 drops the fraction, so 19,999 ms left
				    	 // shows as 19.
				    	 bidclock.setText(getString(R.string.biddingtimer1)+" "+millisUntilFinished/1000+" "+getString(R.string.biddingtimer2));	
				     }

				     public void onFinish() {
				         // When time runs out the dialog only closes; no bid is sent from here.
				         biddialog.dismiss();
				     }
				  };
				  bidtimer.start();
				  break;
			case TAKE_KOZ:
				if (koztimer!=null)
					koztimer.cancel();
				koztimer = new CountDownTimer(koztime, 1000) {

					    public void onTick(long millisUntilFinished) {
					    	kozclock.setText(getString(R.string.koztimer1)+" "+millisUntilFinished/1000+" "+getString(R.string.koztimer2));
					    }

					    public void onFinish() {
					        // Closing on timeout sends no koz choice.
					        kozdialog.dismiss();
					    }
					 };
					 koztimer.start();
					break;
					
					 case CONTINUE_PLAYING:
						for (int i=0;i<4;i++){
							// Positive hand points get a green box; zero or negative points get a
							// red one.
							boxes[i].setText(""+lastpoints[i]);
							if (lastpoints[i]>0)
								boxes[i].setBackgroundResource(R.drawable.greenbox);
							else
								boxes[i].setBackgroundResource(R.drawable.redbox);
							
						}
						 
						 // Each showing starts a fresh 15 s countdown, whose onFinish dismisses
						 // the dialog.
						 CountDownTimer continuetimer= new CountDownTimer(NEWGAMECOUNTDOWN,1000) {
							
							@Override
							public void onTick(long millisUntilFinished) {
								countdown.setText(getString(R.string.taptoexit1)+" "+millisUntilFinished/1000+" "+getString(R.string.taptoexit2));		
							}
							
							@Override
							public void onFinish() {
								continuedialog.dismiss();
							}
						};continuetimer.start();
						break;

				default:
					break;
		}
		
	}
	
	/**
	 * Table card views by relative seat, created in onCreate.
	 */
	CardView[] ground;
	
    /**
     * Card index per hand slot from getHand, with -1 for slots the message did not fill.
     */
    int[] hand = new int[13];
	TextView[] nametags = new TextView[4];
	RelativeLayout.LayoutParams[] nametagparams = new RelativeLayout.LayoutParams[4]; 
	
	/**
	 * Drawable ids for card indices 0-51, filled by initializeMemory. Code that reads it skips
	 * indices outside that range.
	 */
	int[] cardsadr = new int[52];
	private CardView[] cards = new CardView[13];
	RelativeLayout.LayoutParams[] params = new RelativeLayout.LayoutParams[13];
	
	/**
	 * This player's absolute seat (0-3) from GET_SEAT. getRelativeSeat and the turn and thrower
	 * arithmetic all shift server seats by it.
	 */
	int seat= 0;
	private static Dialog biddialog = null;
	
	private static Dialog kozdialog =null;
	RelativeLayout handendlayout;
	private static Dialog continuedialog=null;
    int[] gamehistory = new int[52];
	boolean[] groundchangedbeforedisappear = new boolean[4];
	RelativeLayout.LayoutParams[] groundparams=new RelativeLayout.LayoutParams[4];
	
	RelativeLayout.LayoutParams kozimagelayout;
	RelativeLayout.LayoutParams[] handendparams = new RelativeLayout.LayoutParams[7];
	
		TextView[] boxes=new TextView[4];
		TextView[] bids=new TextView[4];
		RelativeLayout.LayoutParams[] bidparams = new RelativeLayout.LayoutParams[4];

		TextView[] generalpoints=new TextView[4];
		RelativeLayout.LayoutParams[] pointparams = new RelativeLayout.LayoutParams[4];
		/**
		 * Points of the finished hand by relative seat, shown in the CONTINUE_PLAYING boxes.
		 */
		int[] lastpoints=new int[4];
		/**
		 * Running totals as text by relative seat; null entries leave the "?" label as it is.
		 */
		private String[] totalpoints = new String[4];
		/**
		 * Built with the activity, so cleanGround's delayed runnables run on that thread's looper.
		 */
		final Handler handler = new Handler();
		TextView countdown;
		private static ProgressDialog loading= null;
	
	    private static ProgressDialog waitingothers=null;
	   
	    /**
	     * Message codes matched against the digit after the command prefix; the list continues
	     * with CARD_THROWN and the codes above.
	     */
	    private static final int GET_HAND = 0;
		private static final int GET_BID = 1;
		private static final int GET_KOZ = 2;
		private static final int GET_CARD = 3;
		private static final int GET_SEAT = 4;

		/**
		 * Player name from the launching intent, shown on seat 0 and sent once a seat is granted.
		 */
		private String name;
		/**
		 * Used as the login user name in getPasswordAuthentication.
		 */
		private String uuid;
		
/**
 * Sends "22" plus the clicked button's label, so label 9 gives "229". The label "pas" is sent as
 * 0, giving "220". The bid dialog is dismissed in both cases.
 */
public class BiddingListener implements OnClickListener{

	public void onClick(View v) {
	String text = ((Button)v).getText().toString();
	if (text.equals("pas"))
		comm.send("220");
	else
		comm.send("22"+text);
		biddialog.dismiss();
	}
	
}
/**
 * Sends "20" plus the clicked suit view's integer tag and closes the koz dialog. A non-numeric tag
 * throws NumberFormatException before anything is sent.
 */
public class KozChooseListener implements OnClickListener{

	public void onClick(View v) {
		int id = Integer.parseInt(v.getTag().toString());
		comm.send("20"+id);
		kozdialog.dismiss();
	}

}

	    @Override
	    protected void onDestroy() {
	    	// Sends the same "06" as cancelling the hand-end dialog, then logs out.
	    	comm.send("06");
	    	Log.v("ondestroy","ondestroy called");
	    	comm.logout(true);
	        super.onDestroy();
	    }
	   
	    /**
	     * Decodes one card per character as char - 48, so '0' is 0 and 'c' (99) is 51; slots
	     * beyond the string's length become -1. The posted runnable then shows each slot with a
	     * valid index and leaves the others unchanged.
	     */
	    public void getHand(String s){
	           hand = new int[13];
	    	   for (int i=0;i<13;i++){
	    		   hand[i]= i<s.length() ? s.charAt(i)-48 : -1;
	    		   
	    	   }
	    	   // A new hand starts bidding from zero.
	    	   biggestbid=0;
	    	   runOnUiThread(new Runnable() {

					public void run() {
						for (int i =0;i<13;i++){
								   if (hand[i]<0 || hand[i]>=cardsadr.length)
									   continue;
								   cards[i].setImageBitmap(BitmapFactory.decodeResource(getResources(), cardsadr[hand[i]]));
								   cards[i].setVisibility(View.VISIBLE);
						   }
					}
	    		   
	    	   });

	    }
	    
	    /**
	     * Only opens the koz dialog on the UI thread; its timer starts in onPrepareDialog.
	     */
	    public void getKoz(){
	    	Log.v("asked for koz","se");
	    	runOnUiThread(new Runnable() {

				public void run() {
					
					showDialog(TAKE_KOZ);
				}
			});
	    }
	    
	    /**
	     * Stores the highest bid before opening the dialog, because onPrepareDialog reads it to
	     * enable buttons. A non-numeric payload throws here.
	     */
	    public void getBid(String mes){
	    	biggestbid=Integer.parseInt(mes);
	    	Log.v("asked for bid",""+biggestbid);
	    	runOnUiThread(new Runnable() {

				public void run() {
					showDialog(TAKE_BID);
				}
			});
	    }
	    public void setName (String name){
	    	// Sends "60" followed by the given name.
	    	comm.send("60"+name);
	    }
	   private void sitSomewhere(){
		   /*
		    * requests from server to sit somewhere in a game.
		    */
		   comm.send(SIT_ME_SOMEWHERE);
		   
	   }
	   
	   /**
	    * Maps card index n to drawable card00..card51 in order, so cardsadr[0] is card00 and
	    * cardsadr[51] is card51.
	    */
	   private void initializeMemory(){
		   int i=0;
		   cardsadr[i++] = R.drawable.card00;
		   cardsadr[i++] = R.drawable.card01;
		   cardsadr[i++] = R.drawable.card02;
		   cardsadr[i++] = R.drawable.card03;
		   cardsadr[i++] = R.drawable.card04;
		   cardsadr[i++] = R.drawable.card05;
		   cardsadr[i++] = R.drawable.card06;
		   cardsadr[i++] = R.drawable.card07;
		   cardsadr[i++] = R.drawable.card08;
		   cardsadr[i++] = R.drawable.card09;
		   cardsadr[i++] = R.drawable.card10;
		   cardsadr[i++] = R.drawable.card11;
		   cardsadr[i++] = R.drawable.card12;
		   cardsadr[i++] = R.drawable.card13;
		   cardsadr[i++] = R.drawable.card14;
		   cardsadr[i++] = R.drawable.card15;
		   cardsadr[i++] = R.drawable.card16;
		   cardsadr[i++] = R.drawable.card17;
		   cardsadr[i++] = R.drawable.card18;
		   cardsadr[i++] = R.drawable.card19;
		   cardsadr[i++] = R.drawable.card20;
		   cardsadr[i++] = R.drawable.card21;
		   cardsadr[i++] = R.drawable.card22;
		   cardsadr[i++] = R.drawable.card23;
		   cardsadr[i++] = R.drawable.card24;
		   cardsadr[i++] = R.drawable.card25;
		   cardsadr[i++] = R.drawable.card26;
		   cardsadr[i++] = R.drawable.card27;
		   cardsadr[i++] = R.drawable.card28;
		   cardsadr[i++] = R.drawable.card29;
		   cardsadr[i++] = R.drawable.card30;
		   cardsadr[i++] = R.drawable.card31;
		   cardsadr[i++] = R.drawable.card32;
		   cardsadr[i++] = R.drawable.card33;
		   cardsadr[i++] = R.drawable.card34;
		   cardsadr[i++] = R.drawable.card35;
		   cardsadr[i++] = R.drawable.card36;
		   cardsadr[i++] = R.drawable.card37;
		   cardsadr[i++] = R.drawable.card38;
		   cardsadr[i++] = R.drawable.card39;
		   cardsadr[i++] = R.drawable.card40;
		   cardsadr[i++] = R.drawable.card41;
		   cardsadr[i++] = R.drawable.card42;
		   cardsadr[i++] = R.drawable.card43;
		   cardsadr[i++] = R.drawable.card44;
		   cardsadr[i++] = R.drawable.card45;
		   cardsadr[i++] = R.drawable.card46;
		   cardsadr[i++] = R.drawable.card47;
		   cardsadr[i++] = R.drawable.card48;
		   cardsadr[i++] = R.drawable.card49;
		   cardsadr[i++] = R.drawable.card50;
		   cardsadr[i++] = R.drawable.card51;
		   
	   }
	   
		   /**
		    * Waits delay ms on handler, hides all four table cards, then posts a pass that
		    * re-reads lastmes. If lastmes holds other than four cards, as when a throw for the
		    * next trick arrived during the delay, those slots are shown again. It walks seats
		    * backwards from lastthrower as CARD_THROWN does, and the slots keep the images
		    * CARD_THROWN set.
		    */
		   public void cleanGround(int delay){
			   
			   handler.postDelayed(new Runnable() {

				public void run() {
					for(int i =0;i<4;i++){
						   ground[i].setVisibility(View.INVISIBLE);
					   }
					   runOnUiThread(

							  new Runnable() {

								public void run() {
									if (lastmes!=null){
										StringTokenizer st = new StringTokenizer( lastmes.substring(1));
										int lt=lastthrower;
										// a full trick stays cleared; otherwise the cards of the new trick are shown again
										if (st.countTokens()!=4)
											while (st.hasMoreTokens()){
												int t =Integer.parseInt(st.nextToken());
												if (lt==0) 
													lastthrown=t;
												Log.v("player"+lt+" processed as throwing ",""+lt);
												ground[lt].setVisibility(View.VISIBLE);
													
												if (lt==0)
													lt=3;
												else
													lt--;
											}
									}
									
								}
							  }
							
						   );

				}
				
			}, delay);

		   }   
	   
	    /**
	     * SimpleClient listener for both the session and any joined channel. Messages from either
	     * path go through processMessage, which posts all its UI work with runOnUiThread.
	     */
	    public class Communicator implements   SimpleClientListener, ClientChannelListener {
	    
		  private final Random random = new Random();

		    /**
		     * The Simple client connection to the server.
		     */
		    protected final SimpleClient simpleClient = new SimpleClient(this);
		    
		    /**
		     * Set by joinedChannel from the channel's name prefix.
		     */
		    private ClientChannel roomchannel;
		    private ClientChannel tablechannel;

					public Communicator(String username, String password) {
				
					}
					
					/**
					 * For example, "COM -3" gives co 3 (GET_CARD) with s empty, and "COM -52 13
					 * 40" gives co 5 with s "2 13 40". Messages without the prefix are only
					 * logged.
					 */
					public void processMessage(String mes){
						Log.v("message taken",mes);
						if (mes.startsWith(command)){
							final int co =mes.substring(command.length()).charAt(0)-48;
							Log.v("co",""+co);
							final String s =mes.substring(command.length()+1);
							switch(co){
							
							// Closes the waiting dialog, then lays out the new hand.
							case GET_HAND :
							runOnUiThread(new Runnable() {

								public void run() {
									waitingothers.dismiss();
									
								}
							});
							
								getHand(s);
								
								break;
								
							case GET_BID :
								
								getBid(s);
								
								break;
								
							case GET_KOZ:
								
								getKoz();
								break;
								
							case HANDEND
							
							: {
								// s carries the points of the finished hand, one per seat
								StringTokenizer st = new StringTokenizer(s);
								// Tokens come in absolute seat order 0-3 and are stored by
								// relative seat. For example, with seat 2 the first token goes to
								// lastpoints[2].
								for (int i=0;i<4;i++)
									lastpoints[getRelativeSeat(i)]=Integer.parseInt(st.nextToken());
								
								// reset the table and show the hand-end dialog
								runOnUiThread(	
										  new Runnable() {
											
											public void run() {
								    			   // Puts the card back on all 13 slots, so played
								    			   // cards reappear face down until the next GET_HAND.
								    			   Bitmap b= BitmapFactory.decodeResource(getResources(), R.drawable.b2fv);
												   int i;
		                                           for (i = 0; i<13;i++){

		                                        	   cards[i].setImageBitmap(b);
		                                        	   cards[i].setVisibility(View.VISIBLE);
												   }
														 
												   for( i= 0 ; i<4;i++){
													   winnings[i]=0;
													   lastbid[i]="";
												   }
												// onPrepareDialog reads lastpoints, which is already
												// filled above before this runnable is posted.
												showDialog(CONTINUE_PLAYING);
											}
										}
										);
								// Clears any red turn highlight left from the finished hand.
								runOnUiThread(

										  new Runnable() {
											
											public void run() {
												
												for (int i=0;i<4;i++){
										    		   nametags[i].setBackgroundResource(R.drawable.nametag_background);
										    	   }
											}
										}
										);
							
								break;
							}
							case GET_CARD:
								// Asks this player to throw by restarting the 18 s card timer. The
								// timer shows nothing for its first 8 seconds, then counts down
								// the last ten.
								runOnUiThread(new Runnable() {

									public void run() {
										if (cardthrowtimer!=null)
											cardthrowtimer.cancel();
										cardthrowtimer = new CountDownTimer(cardtime, 1000) {

											public void onTick(long millisUntilFinished) {
												if (millisUntilFinished<10000)
													throwtimer.setText(getString(R.string.cardtimer1)+" "+millisUntilFinished/1000+" "+getString(R.string.cardtimer2));
												else
													throwtimer.setText("");
											}

											public void onFinish() {
												throwtimer.setText(getString(R.string.systemcankickyou));
											}
										}.start();
									}
								});
							break;
							
							case GET_SEAT:
								// Reads the seat digit as char - 48. It must be set before later
								// messages pass through getRelativeSeat.
								seat=s.charAt(0)-48;
								runOnUiThread(new Runnable() {
									
									public void run() {
										loading.dismiss();
										sitbuttontext.setText("");
										showDialog(WAITING);
									}
								});
								// Once seated, sends "14" followed by the player's name.
								send("14"+name);
							break;
							
							case SET_POINT:
								// Stores this seat's own total directly under relative seat 0.
								totalpoints[0]=s;
								runOnUiThread(new Runnable() {

									public void run() {
										updatePoints();
									}
								});
							break;
							case CARD_THROWN:
								// The absolute thrower comes from the first character and is made
								// relative to this seat. For example, seat 2 and '1' give (1-2)%4
								// = -1, which is raised to 3, the left seat.
								lastthrower=(s.charAt(0)-48-seat)%4;
								lastthrower = lastthrower<0 ?  lastthrower+4 : lastthrower;
								lastmes=s;
								// A new player is created per throw and released when playback
								// completes.
								MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.throwcard);
							     mp.setOnCompletionListener(new OnCompletionListener() {

									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
							     mp.start();

								runOnUiThread(

											  new Runnable() {

												public void run() {
													  
													   // After the thrower digit come card indices. The
													   // first belongs to lastthrower and each next one to
													   // the seat before it, wrapping from 0 to 3. For
													   // example, lastthrower 3 with "1 13 40" puts card 13
													   // on slot 3 and card 40 on slot 2.
													   StringTokenizer st = new StringTokenizer( lastmes.substring(1));
														Log.v("cardordered",""+lastmes.substring(1));
														int lt=lastthrower;
														while (st.hasMoreTokens()){
															int t =Integer.parseInt(st.nextToken());
															if (lt==0) 
																lastthrown=t;
															Log.v("player"+lt+" processed as throwing ",""+lt);
															ground[lt].setVisibility(View.VISIBLE);
															if (t>=0 && t<cardsadr.length)
																ground[lt].setImageBitmap(BitmapFactory.decodeResource(getResources(), cardsadr[t]));
																
															if (lt==0)
																lt=3;
															else
																lt--;
														}
														// When this device threw, its card timer stops and
														// the hand slot holding the played card is hidden;
														// view ids are slot+1.
														if(lastthrower==0){
															if (cardthrowtimer!=null)
																cardthrowtimer.cancel();
															for(int i = 0 ; i<13;i++){
																if (hand[i]==lastthrown)
																	findViewById(1+i).setVisibility(View.INVISIBLE);
															}
															throwtimer.setText("");
														}

												}
											  }
											
										   );
							break;
							
							case KOZ_INFORM:
								koz=s.charAt(0)-48;
								runOnUiThread(new Runnable() {

									public void run() {
										// 0 to 3 select the spade, diamond, clubs and hearts
										// images; any other value keeps the current image.
										switch(koz){
										case 0:
											kozimage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.spade));
											break;
										case 1:
											kozimage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.diamond));
											break;
										case 2:
											kozimage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.clubs));
											break;
										case 3:
											kozimage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hearts));
											break;
										default:
											break;
										}
									}
								});
							break;
							
							case BIDMADE: 
										// The first character is the bidder's absolute seat and
										// the rest is the bid text, stored under the relative
										// seat.
										final int lastbidder=getRelativeSeat(s.charAt(0)-48);
										
										lastbid[lastbidder]=s.substring(1);
										runOnUiThread(new Runnable() {

											public void run() {
										updateBidsAndWinnings();
											}
										});
							break;
							
							case FLOORWON:
								// clears the table after a short delay
								cleanGround(700);
								final int winnerseat = (s.charAt(0)-4-seat)%4 ;
								final int winner = winnerseat<0 ? winnerseat+4 : winnerseat;
								// The winner's trick count rises by one, and the labels are
								// redrawn on the UI thread.
								winnings[winner]= winnings[winner]+1;
								runOnUiThread(

										  new Runnable() {

											public void run() {
										updateBidsAndWinnings();
											}

										  }
								);
							break;
							case GET_NAMES:
								// Names are '|'-separated in absolute seat order.
								tablenames=new  StringTokenizer(s,"|");
								runOnUiThread( new Runnable() {

									public void run() {
									for(int i=0;i<4;i++){
										// A missing or bad name only skips that seat: the
										// exception is printed and the loop moves on.
										try{
										String s = tablenames.nextToken();
										// Left-pads each name with spaces to 13 characters, so a
										// 3-letter name gets 10 spaces. Longer names stay as they
										// are, because g is then zero or negative.
										int g =13-s.length();
										for (int j = 0;j<g;j++)	
											s=" "+s;
										nametags[getRelativeSeat(i)].setText(s);
										}
										catch(Exception e)
										{
											e.printStackTrace();
											
										}
									}
								}
								});
							break;
							
							case SET_IP:
								// Saves the server list for the next onCreate; it does not change
								// the current connection.
								SharedPreferences p = getPreferences(MODE_PRIVATE);
								Editor ed = p.edit();
								ed.putString("othip", s);
								ed.commit();
							break;
						
							case PUBLISH_POINTS:
								// Expects four '|' groups, each holding a seat and points
								// separated by a space, e.g. "0 12|1 -3|2 5|3 0". The seat is made
								// relative and the points are kept as text.
								StringTokenizer st = new StringTokenizer(s,"|");
								for(int i=0;i<4;i++)
								{
									StringTokenizer seatpoints = new StringTokenizer(st.nextToken());

									totalpoints[getRelativeSeat(Integer.parseInt(seatpoints.nextToken()))]=seatpoints.nextToken();										
								}
								runOnUiThread( new Runnable() {

									public void run() {
										updatePoints();
										
									}
								});
								break;
							
							case PUBLISH_TURN:
								
								turn = Integer.parseInt(s);
								
								// Makes the turn relative; for example, turn 1 with seat 3 gives
								// -2 + 4 = 2, the top seat.
								turn = ((turn-seat)>-1) ? (turn-seat) : (turn-seat)+4;
								runOnUiThread(new Runnable() {	
									public void run() {
									for(int i = 0;i<4; i++){
										if (i==turn)
										nametags[i].setBackgroundColor(Color.RED);
										else
											nametags[i].setBackgroundResource(R.drawable.nametag_background);
									}
									
								}});
								break;
							default:
								Log.v("unknown command",s);
							}
						}
					}
					public void logout( boolean force)  {
							// Exceptions are printed and swallowed, so onDestroy can still reach
							// super.onDestroy.
							try {
								simpleClient.logout(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					    
					    protected void login() {
					    	
					    	Log.v("log","logini denendi");
					    	
					    	// System properties override the host and port; otherwise they come
					    	// from DEFAULT_HOST split at the first ':', so "h:1139" gives host h
					    	// and port 1139.
					    	String host = System.getProperty(
		                            HOST_PROPERTY, DEFAULT_HOST.substring(0,DEFAULT_HOST.indexOf(':')));
	                        String port = System.getProperty(
	                            PORT_PROPERTY, DEFAULT_HOST.substring(DEFAULT_HOST.indexOf(':')+1));
	                        Log.v("lklk", host+":"+port);
	                      
	                        try {
								Properties connectProps = new Properties();
								
								connectProps.put("host",host);
								connectProps.put("port",port);
								Log.v("err","reached here");
								// A connected client is logged out first so the login starts a new
								// session. Failures are only logged, and ConnectionChecker tries
								// again on its next pass.
								if(simpleClient.isConnected()){
									simpleClient.logout(false);
								}
								simpleClient.login(connectProps);
								Log.v("err","reached here too");
							} catch (Exception e) {
								e.printStackTrace();
								Log.v("err",e.toString());
							}
					    }
					   /**
					     * Translate a string into a byte buffer.
					     */
					    protected ByteBuffer encodeString(String s) {
					        try {
					            return ByteBuffer.wrap(s.getBytes(MESSAGE_CHARSET));
					        } catch (UnsupportedEncodingException e) {
					            // UTF-8 is a charset every Java platform must support, so this
					            // branch is not expected to run.
					            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
					        }
					    }
					    /**
					     * Translate a byte buffer into a string.
					     */
					    protected String decodeString(ByteBuffer buf) {
					        try {
					            // Copies from the current position to the limit, which leaves the
					            // buffer's position at its limit.
					            byte[] bytes = new byte[buf.remaining()];
					            buf.get(bytes);
					            return new String(bytes, MESSAGE_CHARSET);
					        } catch (UnsupportedEncodingException e) {
					            throw new Error("Required character set " + MESSAGE_CHARSET + " not found", e);
					        }
					    }
					    
					    /**
					     * Request password authentication. Note that this method is
					     * invoked on a special thread created by the SimpleClient
					     * and not on the GUI thread.
					     */
					    public PasswordAuthentication getPasswordAuthentication() {
					        // The installation id read in onCreate serves as the login name.
					        String name = uuid;
					        String password = "guest";
					        return new PasswordAuthentication(name, password.toCharArray());
					    }
					    
					    /**
					     * Handle an unsuccessful login.  Note that this method is invoked on
					     * a special thread created by the SimpleClient and not on the GUI
					     * thread.
					     */
					    public void loginFailed(String reason) {
					    	Log.v("connection","login failed");
					        // Logs the failure and starts a new login attempt right away.
					        login();
					    }
					    
					    /**
					     * Handle disconnection from the server.
					     */
					    public void disconnected(boolean graceful, String reason) {
					     	// Only logged here; ConnectionChecker notices the lost connection on
					     	// its next pass and logs in again.
					     	Log.v("connection","disconnected");
					    }
					    
					    /**
					     * Remember the room or table channel that has been joined and greet it.
					     */
					    public ClientChannelListener joinedChannel(final ClientChannel chan) {
					    System.out.println("joined");
			                // Channels are told apart by name prefix; a channel with any other
			                // name is greeted but not stored.
			                if (chan.getName().startsWith("room")){
			                	roomchannel = chan;
			                }
			                else if (chan.getName().startsWith("table")){
			                	tablechannel= chan;
			                }
			                try {
								chan.send(encodeString("meraba gençler"));
							} catch (IOException e) {
								e.printStackTrace();
							}
				            // Returning this routes the channel's messages to
				            // receivedMessage(ClientChannel, ByteBuffer).
				            return this;
					    }

					    public void loggedIn() {
					        // Sends "15" as soon as the session is established.
					        send("15");
					    }
					    
					    public void receivedMessage(ByteBuffer message) {
					        String mes = this.decodeString(message);
					        
					        // Session messages and channel messages both go through the same
					        // parser.
					        processMessage(mes);
					    }
					  
						public void leftChannel(ClientChannel channel) {
							
						}
//						Method to send a message.
						  protected void send(String text) {
					        try {
					            ByteBuffer message = this.encodeString(text);
					            // Sent over the session, not over a channel. Failures are printed
					            // and the message is dropped.
					            simpleClient.send(message);
					        } catch (Exception e) {
					            e.printStackTrace();
					        }
					    }
						 
						   @Override
							public void reconnecting() {
							}
						
							public void reconnected() {
							}
							@Override
							public void receivedMessage(ClientChannel arg0,
									ByteBuffer arg1) {
								String mes = this.decodeString(arg1);
		                        
		                        processMessage(mes);
							}

	    }
	    /**
	     * Java's % keeps the sign of the dividend, so negative results are raised by 4. For
	     * example, seat 3 and i 1 give (1-3)%4 = -2, returned as 2, and i equal to seat gives 0.
	     */
	    public int getRelativeSeat(int i){
	    	return ((i-seat)%4)>-1 ? (i-seat)%4 : ((i-seat)%4)+4;
	    }

/**
 * TextView drawn turned by 90 degrees, used for the side name tags.
 */
public class VerticalTextView extends TextView {
    boolean topDown;

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final int gravity = getGravity();
        // Bottom vertical gravity becomes top with topDown false, so the text reads upward; any
        // other gravity reads downward.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else
            topDown = true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures with the two specs swapped and then swaps the result, so a view laid out thin
        // and tall measures its text as if it were wide and short.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        // Turning clockwise needs the origin at the right edge first, and turning
        // counter-clockwise needs it at the bottom edge, so the rotated text lands inside the
        // view.
        if (topDown) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Draws the text layout itself, offset by the padding, without calling super.onDraw, so
        // only the rotated copy appears.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}

public void updateBidsAndWinnings(){
	// Writes the bid and the tricks won as two lines for each relative seat.
	for (int i =0 ;i<4 ;i++){
			bids[i].setText(getString(R.string.bid)+" "+lastbid[i]+"\n"+getString(R.string.winning)+" "+winnings[i]);	
	}
}

public void updatePoints(){
	// Skips seats with no total yet, which keeps their initial "?" label.
	for(int i = 0;i<4;i++){
		if (totalpoints[i]!=null)
			generalpoints[i].setText(getString(R.string.points)+" "+totalpoints[i]);
	}
}
/**
 * Card image for a hand slot or a table slot. Cards with hand set draw the touch marker, and every
 * click may send a throw built from the view id.
 */
public class CardView extends ImageView implements OnTouchListener,OnClickListener{
	float lasttouched;
	boolean up = false, hand = false;
	
	public CardView(Context context){
		super(context);
		this.setOnClickListener(this);
		this.setOnTouchListener(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The marker sits near the top of up cards and three quarters down on others, marking the
		// half that onClick accepts.
		if (hand){
			if (decorator==null){
				decorator = BitmapFactory.decodeResource(getResources(), R.drawable.touch_here);
				decorator = Bitmap.createScaledBitmap(decorator,this.getWidth()/4,this.getWidth()/4,false);

			}
			if(up)
				canvas.drawBitmap(decorator,this.getWidth()/4,this.getHeight()/8,null);
			else
				canvas.drawBitmap(decorator,this.getWidth()/4,this.getHeight()*6/8,null);
		}
			}

	public void onClick(View v) {
		// '>' binds tighter than '^', so the test is (touch in lower half) XOR up: an up card
		// accepts upper-half touches and a down card lower-half ones. It sends "21" plus the slot
		// index, so id 5 sends "214".
		Log.v(""+lasttouched,""+v.getHeight()+"   "+up);
		// only the visible half of an overlapped card counts as a throw
		if (lasttouched>v.getHeight()/2 ^ up)
		{
			 comm.send("21"+(v.getId()-1));
			 lastthrown=v.getId()-1;
			 
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only records y for the click that follows; returning false lets the click still fire.
		float y = event.getY();
		lasttouched=y;
		Log.v("touched",""+y+"  "+event.getY());

		return false;
	}
}

public class KozView extends ImageView implements  OnClickListener{
	
	public KozView(Context context){
		super(context);
		this.setOnClickListener(this);
	}
	public void onClick(View v) {
		
        // Opens HelpActivity on top of the table.
        Intent intent=new Intent();
        intent.setClass(getApplicationContext(), HelpActivity.class);
		        
        IhaleliBatakActivity.this.startActivity(intent);

	}

}

public class SitMeButton extends Button implements OnClickListener,OnTouchListener{

	public SitMeButton(Context context) {
		super(context);
		this.setOnClickListener(this);
		this.setOnTouchListener(this);
		this.setBackgroundColor(Color.RED);
	}

	public void onClick(View v) {
		// Shows the loading dialog before sending the sit request, so GET_SEAT finds a dialog to
		// dismiss.
		Log.i(info, "requesting to sit some game");
		
		showDialog(SIT_DIALOG);
		sitSomewhere();
		
	}
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps to the pressed image on down and back on up; returning false keeps normal click
		// handling.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN : setBackgroundResource(R.drawable.sit2); break;
		case MotionEvent.ACTION_UP: setBackgroundResource(R.drawable.sit);break;
		}
		return false;
	}
	
}
}
