package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatablePreference extends Preference implements TranslatedView {

	//TODO set text in constructor
	private CharSequence mOriginalText;
	
	public TranslatablePreference(Context context) {
		super(context);
	}
	
	public TranslatablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TranslatablePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onLanguageChanged() {
		// If no title came through setTitle, the current title is kept as the source text.
		if (mOriginalText == null) {
			mOriginalText = getTitle();
		}
		setTitle(mOriginalText);
	}

	@Override
	public void setTitle(CharSequence title) {
		// The untranslated title is kept so a language change translates from it again; getKey()
		// is passed with it to the lookup. A null title stays null.
		mOriginalText = title;
		title = mOriginalText == null ? null : Translations.t(getKey(), mOriginalText.toString());
		super.setTitle(title);
	}	
	
}
