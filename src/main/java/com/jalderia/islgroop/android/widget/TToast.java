/*
 * Toast factories that pass the text or string resource through Translations.t before handing it
 * to the platform Toast.makeText; the private constructor means the class is used only through
 * these static methods.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.widget.Toast;

import com.jalderia.islgroop.android.translations.Translations;

public final class TToast extends Toast {
	
	private TToast(Context context) {
		super(context);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, Translations.t(text), duration);
	}
	
	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, Translations.t(resId), duration);
	}
	
}
