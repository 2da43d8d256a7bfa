/*
 * Shared AppCompat base for the app's activities; it adds nothing itself.
 */
package org.lanridex.app.ac.base;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
