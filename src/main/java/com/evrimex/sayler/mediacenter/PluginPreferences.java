/*
 * Settings screen for one plugin, whose address arrives in the "url" extra. onCreate creates an
 * empty PreferenceScreen, passes this activity to LibIMC.addPreferences for that address, then
 * shows the screen and listens to the default SharedPreferences. After every stored change,
 * refresh rewrites the summaries from the stored values.
 */
package com.evrimex.sayler.mediacenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;

public class PluginPreferences extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final static String TAG = "PluginPreferences";

	private PreferenceScreen mScreen = null;

	private SharedPreferences mShared = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		String title = LibIMC.getLabel(url);
		setTitle(getString(R.string.settings) + " / " + title);
		mScreen = getPreferenceManager().createPreferenceScreen(this);
		// Runs after mScreen exists, because each add method appends to it.
		LibIMC.addPreferences(url, this);
		setPreferenceScreen(mScreen);
		mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mShared.registerOnSharedPreferenceChangeListener(this);
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate, so changes stop reaching a destroyed activity.
		mShared.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * An input of "password" masks the text and "number" gives numeric input; other values keep
	 * the default input type. refresh replaces the summary given here with the stored value or the
	 * mask.
	 */
	protected void addEditText(String key, String title, String input, String def, String summary) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setKey(key);
		pref.setDialogTitle(title);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		if ("password".equals(input)) {
			pref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else
		if ("number".equals(input)) {
			pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		pref.setSummary(summary);
		mScreen.addPreference(pref);
	}

	protected void addCheckBox(String key, String title, boolean def, String summary) {
		CheckBoxPreference pref = new CheckBoxPreference(this);
		pref.setKey(key);
		pref.setTitle(title);
		pref.setDefaultValue(def);
		pref.setSummary(summary);
		mScreen.addPreference(pref);
	}

	protected void addListPreference(String key, String title, String[] labels, String[] values, String def, String summary) {
		ListPreference pref = new ListPreference(this);
		pref.setKey(key);
		pref.setDialogTitle(title);
		pref.setTitle(title);
		pref.setEntries(labels);
		pref.setEntryValues(values);
		pref.setDefaultValue(def);
		pref.setSummary(summary);
		mScreen.addPreference(pref);
	}

	/**
	 * The checks compare exact classes, so subclasses of these preference types, and all check
	 * boxes, keep the summaries they were given.
	 */
	private void refresh() {
		for (int i = 0; i < mScreen.getPreferenceCount(); i++) {
			Preference pref = mScreen.getPreference(i);
			Log.i(TAG, "Preference " + pref.getKey());
			if (EditTextPreference.class.equals(pref.getClass())) {
				EditTextPreference pedit = (EditTextPreference)pref;
				// Password fields show a fixed mask instead of the stored value.
				if ((pedit.getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD)
					== InputType.TYPE_TEXT_VARIATION_PASSWORD) {
					pedit.setSummary("**********");
				} else {
					// Null when nothing is stored yet, which clears the summary.
					pedit.setSummary(mShared.getString(pedit.getKey(), null));
				}
			} else
			if (ListPreference.class.equals(pref.getClass())) {
				ListPreference plist = (ListPreference)pref;
				String val = mShared.getString(plist.getKey(), null);
				// Shows the label whose entry value equals the stored value; with no stored value
				// or no match, the summary given to addListPreference stays.
				if (val != null) {
					CharSequence[] labels = plist.getEntries();
					CharSequence[] values = plist.getEntryValues();
					for (int l = 0; l < labels.length; l++) {
						if (val.equals(values[l])) {
							plist.setSummary(labels[l]);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		refresh();
	}

}
