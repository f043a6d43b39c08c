/*
 * Sets up process-wide services at startup: crash reporting, Config, and push messaging. Push
 * resumes under the stored account id as alias when one exists. The locale from LocaleManager is
 * applied to the base context and reapplied after each configuration change.
 */
package com.melvelix.transunm;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;
import com.melvelix.transunm.util.LocaleManager;
import com.xsj.crasheye.Crasheye;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
        // Errors in config or push setup are logged and swallowed, so the application still
        // starts.
        try {
            Config.Init(this);
            JPushInterface.setDebugMode(false);
            JPushInterface.init(this);
            // An alias is set only when a stored id exists, that is, after an earlier login; here
            // it uses the fixed sequence 1.
            if(Api.GetAid()!=null) {
                JPushInterface.setAlias(getApplicationContext(), 1, Api.GetAid());
                JPushInterface.resumePush(this);
            }
        } catch (Exception e) {
            Log.e("DIZ", "Error captured:", e);
        }

        super.onCreate();
    }

    @Override
    protected void attachBaseContext (Context base){
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale, so it is applied again.
        LocaleManager.setLocale(this);
    }
}
