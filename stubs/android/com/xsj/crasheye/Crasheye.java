/*
 * Stand-in for the Crasheye crash reporter (its service can't be had here): it reports nothing.
 */
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

public class Crasheye {
    public static void init(Context context, String appKey) {
        Log.i("Crasheye", "stand-in: crash reports are not sent");
    }
}
