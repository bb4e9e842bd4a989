package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's entry screen. A tap on the music notification opens it with the item's link as data.
 */
public class SplashscreenActivity extends Activity {
}
