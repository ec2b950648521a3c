package com.calrador.talkjockey;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.talkjockey.backend.BackendStub;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start command (README): brings the backend stand-in up, starts the launcher activity in
 * Robolectric and prints its screen: the visible texts, fields and buttons.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendStub.start();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("=== " + activity.getClass().getName() + " ===");
		print(activity.getWindow().getDecorView());
	}

	static void print(View v) {
		// A view that is hidden, or has no visible area on screen, is skipped with its whole
		// subtree.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// EditText is itself a TextView, so it is checked first. Any other clickable text
			// counts as a button.
			String kind = v instanceof EditText ? "field" : v.isClickable() ? "button" : "text";
			String text = t.getText().length() > 0 ? t.getText().toString()
					: t.getHint() != null ? "(" + t.getHint() + ")" : "";
			// Empty plain texts are dropped. Fields and buttons print even when empty, so every
			// input shows.
			if (text.length() > 0 || !"text".equals(kind)) {
				System.out.println("[" + kind + "] " + text);
			}
		} else if (v.isClickable()) {
			System.out.println("[control] " + v.getClass().getSimpleName()
					+ (v.getContentDescription() != null ? " " + v.getContentDescription() : ""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
