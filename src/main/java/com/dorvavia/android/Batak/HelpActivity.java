/*
 * Shows the help page layout and scrolls its scroll view back to the top when the activity is
 * created.
 */
package com.dorvavia.android.Batak;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

public class HelpActivity  extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView ( R.layout.helppage);
        ScrollView w = (ScrollView) findViewById(R.id.scrollview);
        
        w.smoothScrollTo(0, 0);
	}
}
