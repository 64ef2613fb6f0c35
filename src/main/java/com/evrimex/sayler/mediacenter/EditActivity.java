package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class EditActivity extends Activity {

	private EditText mUrl;
	private EditText mTitle;
	private String   mImage;
	private String   mDescr;

	/**
	 * 0 means a new entry; a nonzero id from the intent loads and overwrites that stored entry on
	 * save.
	 */
	private long mID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.edit);

    	mUrl = (EditText)findViewById(R.id.edit_path);
    	mTitle = (EditText)findViewById(R.id.edit_title);

    	mID = getIntent().getLongExtra("id", 0);
    	mUrl.setText(getIntent().getStringExtra("url"));
    	mTitle.setText(getIntent().getStringExtra("title"));
    	mImage = getIntent().getStringExtra("image");
    	mDescr = getIntent().getStringExtra("description");

    	// Fires on both gaining and losing focus, so an empty title is filled from the URL as soon
    	// as the user touches the title field.
    	mTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				createTitle();
			}
    	});

    	((Button)findViewById(R.id.edit_save)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A type of 0 rejects the URL with a toast and saves nothing.
				int type = LibIMC.getType(mUrl.getText().toString());
				if (type != 0) {
					createTitle();
					HashMap<String, String> values = new HashMap<String, String>();
					values.put("url", mUrl.getText().toString());
					values.put("title", mTitle.getText().toString());
					// Image and description have no input fields here; they pass through unchanged
					// from the intent or the stored entry.
					values.put("image", mImage);
					values.put("description", mDescr);
					LibIMC.set("services://", mID, values);
					setResult(Activity.RESULT_OK);
					finish();
				}
				else {
					showToast(getString(R.string.url_unsupported));
				}
			}
    	});

    	((Button)findViewById(R.id.edit_cancel)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
    	});

    	// Runs after the intent prefill, so stored values take precedence over intent extras for
    	// an existing id.
    	if (mID != 0) {
    		TextView label = (TextView)findViewById(R.id.edit_label);
    		label.setText(R.string.link_edit);
    		HashMap<String, String> values = LibIMC.get("services://", mID);
    		if (values != null) {
    			mUrl.setText(values.get("url"));
    	    	mTitle.setText(values.get("title"));
    	    	mImage = values.get("image");
    	    	mDescr = values.get("description");
    		}
    	}

    	String url = mUrl.getText().toString();
    	// Hides the URL row and its summary when the URL contains "/IMC/", starts with '#', or,
    	// for a new entry, contains "://"; in those cases only the title can be edited.
    	if (url.contains("/IMC/") || (url.length() > 0 && url.charAt(0) == '#') || (mID == 0 && url.contains("://"))) {
    		TextView label = (TextView)findViewById(R.id.edit_summary);
    		label.setVisibility(View.GONE);
    		findViewById(R.id.edit_row_url).setVisibility(View.GONE);
    	}
    }

    /**
     * Fills the title only when it is empty. "a/b/song.mp3" gives "song.mp3", while a URL ending
     * in '/' or containing no '/' is copied whole.
     */
    private void createTitle() {
    	if (mTitle.length() == 0) {
    		String text = mUrl.getText().toString();
    		if (text.length() > 0) {
    			if (text.charAt(text.length() - 1) != '/') {
    				int i;
    				for (i = text.length() - 1; i >= 0; i--) {
    					if (text.charAt(i) == '/') {
    						mTitle.setText(text.substring(i + 1, text.length()));
    						break;
    					}
    				}
    				if (i < 0) {
    					mTitle.setText(mUrl.getText());
    				}
    			}
    			else {
    				mTitle.setText(mUrl.getText());
    			}
    		}
    	}
    }

	/**
	 * Posts the toast through runOnUiThread, so it can be called from any thread.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(EditActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
