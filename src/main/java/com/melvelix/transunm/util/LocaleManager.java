package com.melvelix.transunm.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleManager {
    /**
     * A context whose resources use Config.LANGUAGE; the context itself while Config.Init has not set it.
     */
    public static Context setLocale(Context context) {
        return Config.LANGUAGE == null ? context : setNewLocale(context, Config.LANGUAGE);
    }

    /**
     * Applies the language to the resources of the context, and returns a context that keeps it.
     */
    public static Context setNewLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
