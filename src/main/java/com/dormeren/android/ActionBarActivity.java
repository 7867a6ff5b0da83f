package com.dormeren.android;

import android.app.Activity;

/**
 * Base class of the screens; the platform's own action bar shows their menus.
 */
public class ActionBarActivity extends Activity {
}
