package com.calrador.talkjockey.ui.viewpager;

import android.support.v4.app.FragmentActivity;

/**
 * Activity host that declares no behaviour of its own beyond FragmentActivity.
 */
public class LoginActivity extends FragmentActivity {
}
