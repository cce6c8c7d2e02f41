/*
 * Empty Activity subclass; it adds no fields or behavior of its own.
 */
package com.dorrovio.ereturn;

import android.app.Activity;

public class BaseActivity extends Activity {
}
