/*
 * Welcome screen with two ways to search a shop in the browser. Tapping the scanner area
 * highlights it and starts ScannerActivity for a result with request code 0. The search button
 * hides the keyboard and opens a search page for the typed text. When the scanner returns,
 * onActivityResult restores the normal background and, on success, opens the same search page for
 * the scanned text.
 */
package tw.com.dordalor.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvaza.barcodescanner.client.android.ScannerActivity;

/**
 * BookAppWelcome implements the initial activity displayed when the user
 * initially interacts with our Android Application module.
 */
public class BookAppWelcome extends Activity {
	
	
	public TextView img_submit;
	public AbsoluteLayout img_screen;
	public EditText txt_input;
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		txt_input = (EditText)findViewById(R.id.search_field);
		img_screen = (AbsoluteLayout)findViewById(R.id.scanner_touch);
		img_submit = (TextView)findViewById(R.id.search_action);
				
		
		
		img_screen.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {							
				Log.i("Debug","Event for Click");
				// Marks the area as active; onActivityResult sets it back whatever the scan
				// outcome.
				img_screen.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanner_active));
				Intent intent = new Intent();
				intent.setClass(BookAppWelcome.this, ScannerActivity.class);
				// Request code 0 is the only case onActivityResult handles.
				BookAppWelcome.this.startActivityForResult(intent,0);
				
			}
			
		});
		
		img_submit.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				Log.i("Debug","Event for Click");
				InputMethodManager inputManager = (InputMethodManager)BookAppWelcome.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(txt_input.getWindowToken(), 0);
				// Uri.encode percent-encodes the typed text, so spaces and symbols fit in the
				// query's key parameter.
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://m.shop.example/search?g=android&key="+Uri.encode(txt_input.getText().toString())));
				startActivity(browserIntent);
				
			}
				
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Restored before the result code is checked, so a cancelled scan also clears the
	    // highlight.
	    img_screen.setBackgroundDrawable(getResources().getDrawable(R.drawable.scanner_normal));
		if (resultCode == RESULT_OK ){
	        switch (requestCode) {
	        case 0:
	            {
                	// The scanned text comes from the SCAN_RESULT extra and is used directly as
                	// the search key.
                	String sISBN = intent.getExtras().getString("SCAN_RESULT");
            		Log.i("Debug", sISBN);
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://m.shop.example/search?g=android&key="+Uri.encode(sISBN)));
                    startActivity(browserIntent);
	                return;
	            }
    
	        }
	    }
	}
}
