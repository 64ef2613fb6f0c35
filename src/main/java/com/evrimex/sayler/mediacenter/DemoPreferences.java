/*
 * Shows the demo settings screen and keeps each preference's summary showing its current value.
 * sValues pairs keys with default strings, and sListValues names list preferences whose summary is
 * their selected entry. invalidateSummary refreshes all of them, and onSharedPreferenceChanged
 * refreshes only the changed key, or everything when the key is null. The webserver password is
 * read and written through LibIMC in a dialog, and its summary stays masked.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;

@SuppressLint("ExportedPreferenceActivity")
public class DemoPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Flat key/default pairs: even indices are keys, odd ones their defaults, so the loops step by
	 * 2.
	 */
	static final String[] sValues = new String[] {
		"photo_interval", "3",
		"webserver_username", "admin",
		"webserver_port", "8081"
	};
	
	static final String[] sListValues = new String[] {
		"videoplayer",
		"quality",
		"scaling"
	};
	
	private SharedPreferences mShared;
	
	private void invalidateSummary() {
		for(int i=0; i<sValues.length; i+=2)
			findPreference(sValues[i]).setSummary(mShared.getString(sValues[i], sValues[i+1]));
		
		for(String key : sListValues) {
			ListPreference lp = (ListPreference) findPreference(key);
			lp.setSummary(lp.getEntry());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.demo);
		
		// The change listener registered here is removed in onDestroy.
		mShared = Mediacenter.getAppPreferences();
		mShared.registerOnSharedPreferenceChangeListener(this);
	
		final Preference password = findPreference("webserver_password");
		password.setSummary("**********");
		password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	         public boolean onPreferenceClick(Preference preference) {
	        	 String value = LibIMC.getprop("webserver_password", true);
	        	 
	             final EditText edit = new EditText(DemoPreferences.this);				 
	             edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	             // An empty or missing stored password is shown as "admin".
	             edit.setText(TextUtils.isEmpty(value) ? "admin" : value);

	             new AlertDialogBuilder(DemoPreferences.this)
					 .addDimBehind()
					 .setTitle(preference.getTitle())
					 .setIcon(R.drawable.ic_action_keyboard)
					 .setView(edit)
	 				 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
					     public void onClick(DialogInterface dialog, int which) {
					    	 // Saved only on OK; Cancel leaves the stored value as it was.
					    	 LibIMC.setprop("webserver_password", edit.getText() != null ? edit.getText().toString() : null, true);
					     }})
					 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					         dialog.cancel();
					     }
					 })
					 .show();
	             
	             return true;
	         }
	     });
		
		invalidateSummary();
	}

	@Override
	protected void onDestroy() {
		mShared.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A null key refreshes every summary; otherwise the first matching key is updated and the
		// method returns.
		if(key != null) {
			for(int i=0; i<sValues.length; i+=2)
				if(key.equals(sValues[i])) {
					findPreference(sValues[i]).setSummary(mShared.getString(sValues[i], sValues[i+1]));
					return;
				}
			for(String item : sListValues)
				if(key.equals(item)) {
					ListPreference lp = (ListPreference) findPreference(item);
					lp.setSummary(lp.getEntry());
					return;
				}
		} else
			invalidateSummary();
	}
}
