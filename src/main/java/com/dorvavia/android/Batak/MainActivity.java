/*
 * Starts the bidding table when the button is clicked, passing whatever is typed in the text field
 * as the intent's "name" extra.
 */
package com.dorvavia.android.Batak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

/**
 * The launcher: takes the player's name and opens the table with it.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.button1).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, IhaleliBatakActivity.class);
				// The table shows this "name" extra on its own name tag, so the key must match the
				// one the table reads.
				intent.putExtra("name", ((EditText) findViewById(R.id.editText1)).getText().toString());
				startActivity(intent);
			}
		});
	}
}
