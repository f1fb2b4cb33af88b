package com.rallalin.ireappro.utils;

import android.app.Activity;

/**
 * The in-app subscription screen that the login's expiry notice opens. Only the class that the
 * login needs to compile; the screen itself belongs to the settings part.
 */
public class SubscribeInAppActivity extends Activity {
}
