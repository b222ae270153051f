package com.mirazo.SMSBackupRestore.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.core.os.ConfigurationCompat;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.adapters.SelectionListAdapter;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the user pick the language of the app among the languages its resources are available in,
 * or the phone's own language ("Default"). The language tag is stored under "selected_language" and
 * its name, in that language, under "selected_language_name"; the default removes both.
 */
public class LanguageSelectionActivity extends ActionBarListActivity {
	/**
	 * Entry 0 is the default; the others hold a language tag.
	 */
	private final List<String> mLanguageTags = new ArrayList<>();
	private final List<String> mTitles = new ArrayList<>();
	private final List<String> mSubtitles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.language_selection_activity);
		setGoBackOnUp(true);

		Locale phoneLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
		mLanguageTags.add("");
		mTitles.add("Default");
		mSubtitles.add(phoneLocale == null ? "" : phoneLocale.getDisplayName());

		// Sorted by the name each language has in itself; one entry per tag.
		Map<String, Locale> locales = new LinkedHashMap<>();
		for (String tag : getAssets().getLocales()) {
			if (!TextUtils.isEmpty(tag)) {
				Locale locale = Locale.forLanguageTag(tag);
				if (!TextUtils.isEmpty(locale.getLanguage())) {
					locales.put(locale.toLanguageTag(), locale);
				}
			}
		}

		List<Locale> sortedLocales = new ArrayList<>(locales.values());
		Collections.sort(sortedLocales, (first, second) -> getOwnName(first).compareToIgnoreCase(getOwnName(second)));

		for (Locale locale : sortedLocales) {
			mLanguageTags.add(locale.toLanguageTag());
			mTitles.add(getOwnName(locale));
			mSubtitles.add(locale.getDisplayName());
		}

		String selectedLanguage = PreferenceHelper.getStringPreference(this, PreferenceKeys.SelectedLanguage);
		int selectedPosition = mLanguageTags.indexOf(TextUtils.isEmpty(selectedLanguage) ? "" : selectedLanguage);

		setListAdapter(new SelectionListAdapter(this, mTitles, mSubtitles, selectedPosition));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			PreferenceHelper.removePreference(this, PreferenceKeys.SelectedLanguage);
			PreferenceHelper.removePreference(this, PreferenceKeys.SelectedLanguageName);
		} else {
			PreferenceHelper.setStringPreference(this, PreferenceKeys.SelectedLanguage, mLanguageTags.get(position));
			PreferenceHelper.setStringPreference(this, PreferenceKeys.SelectedLanguageName, mTitles.get(position));
		}

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The name of the language in that language, starting with a capital letter ("Deutsch",
	 * "Español").
	 */
	private static String getOwnName(Locale locale) {
		String name = locale.getDisplayName(locale);
		if (name.isEmpty()) {
			return name;
		}

		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}
}
