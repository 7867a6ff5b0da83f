package com.dormeren.android;

import android.app.ListActivity;

/**
 * Base class of the list screens; the platform's own action bar shows their menus.
 */
public class ActionBarListActivity extends ListActivity {
}
