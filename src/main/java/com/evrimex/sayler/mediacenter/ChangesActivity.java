/*
 * Displays the change log bundled in the assets, preferring a file for the device language over
 * the default one. The text between the body tags is kept, list items are turned into bullets with
 * line breaks, and the result is rendered as HTML in a scrollable TextView.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ChangesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changes);

        TextView view = (TextView)findViewById(R.id.changes_text);
        view.setMovementMethod(new ScrollingMovementMethod());

        String text = getChanges();
        // The start offset is advanced by 6, the length of "<body>", so the tag itself is
        // excluded.
        int start = text.indexOf("<body>");
        if (start >= 0) {
        	int end = text.indexOf("</body>");
        	if (end >= 0) {
        		text = text.substring(start + 6, end - 1);
        	}
        }
        view.setText(Html.fromHtml(text.replaceAll("<li>", "\u2022 ").replaceAll("</li>", "<br>")));
    }

    /**
     * Reads the whole asset with a single read into a buffer sized by available(). On IOException
     * it returns null, which getChanges() treats as a missing file.
     */
    private String readfile(String filename) {
    	String text = null;
		InputStream is;
		try {
			is = getAssets().open(filename);
			byte[] buf = new byte[is.available()];
			is.read(buf);
			is.close();
			text = new String(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
    }

    private String getChanges() {
    	String text = null;
		// A language of "de", for example, tries CHANGES-de.html first and falls back to
		// CHANGES.html when that read returns null.
		String lang = Locale.getDefault().getLanguage();
		if (lang != null) {
			text = readfile("CHANGES-" + lang + ".html");
		}
		if (text == null) {
			text = readfile("CHANGES.html");
		}
		return text;
    }

}
