/*
 * Applies the app's typefaces from Typefaces to text views and buttons. Only setFontTitle uses the
 * TITLE face. The other three methods all apply TEXT, so setTextViewFont and setFontText give the
 * same result.
 */
package com.calrador.talkjockey.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class FontUtils {

	public static void setTextViewFont(TextView txtHeader, Context ctx) {

		// Loading Font Face
		Typeface tf = Typefaces.get(ctx, Typefaces.TEXT);

		// Applying font

		txtHeader.setTypeface(tf);
	}

	public static void setButtonTextFont(Button btnTxt, Context ctx) {

		// Loading Font Face
		Typeface tf = Typefaces.get(ctx, Typefaces.TEXT);

		// Applying font

		btnTxt.setTypeface(tf);
	}

	public static void setFontTitle(TextView title, Context ctx) {
		title.setTypeface(Typefaces.get(ctx, Typefaces.TITLE));
	}

	public static void setFontText(TextView text, Context ctx) {
		text.setTypeface(Typefaces.get(ctx, Typefaces.TEXT));
	}

}
