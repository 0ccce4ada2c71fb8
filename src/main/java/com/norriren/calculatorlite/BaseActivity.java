package com.norriren.calculatorlite;

import android.app.Activity;

/**
 * The activity that MainActivity builds on. Nothing beyond Activity is used of it.
 */
public class BaseActivity extends Activity {
}
