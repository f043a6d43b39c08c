package com.melvelix.transunm.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScreenSwitch {
    /**
     * Starts the class with the extras, with a fade between the screens when animate is set.
     */
    public static void switchActivity(Activity activity, Class<?> cls, Bundle extras, boolean animate) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) intent.putExtras(extras);
        activity.startActivity(intent);
        if (animate) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
