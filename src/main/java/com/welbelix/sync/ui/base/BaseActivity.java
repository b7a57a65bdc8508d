/*
 * Common base for the app's activities; adds nothing beyond AppCompatActivity.
 */
package com.welbelix.sync.ui.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
