/*
 * Base for activities that need the app's locale: the base context is passed through
 * LocaleManager.setLocale before it is attached.
 */
package com.melvelix.transunm;

import android.app.Activity;
import android.content.Context;

import com.melvelix.transunm.util.LocaleManager;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
