/*
 * An empty Activity subclass that the app's screens extend; it adds no behaviour.
 */
package com.app.fcy.base;

import android.app.Activity;

public class BActivity extends Activity {
}
