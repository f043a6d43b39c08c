package com.melvelix.transunm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.MapsInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import sasapi0.StandInServer;

/**
 * Test helper: starts the stand-in server, waits for the looper and the network, reads screens.
 */
public class App {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Pauses the screens that earlier tests left open (the monitor refreshes until paused), and starts the stand-in. */
    public static StandInServer server() throws Exception {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause();
            } catch (RuntimeException alreadyPaused) {
            }
        }
        screens.clear();
        MapsInitializer.setNetworkEnable(false);
        return StandInServer.start();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the network answers on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** True once a screen showed the progress dialog that it shows while a call runs. */
    public static boolean called() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ProgressDialog) return true;
        return false;
    }

    /** Waits until the app starts an activity, and returns the intent. */
    public static Intent started() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            waitFor(() -> app.peekNextStartedActivity() != null);
            Intent intent = app.getNextStartedActivity();
            // the system's permission screen, which LoginActivity opens at every start
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return intent;
        }
    }

    /** Waits until the app starts an activity, and builds and shows it. */
    public static <T extends Activity> T next(Class<T> cls) throws Exception {
        Intent intent = started();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return show(cls, intent);
    }

    /** Builds and shows the activity as Android does; the next test's server() pauses it. */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Leaves the screen and comes back to it, as the home key and the recent apps do. */
    public static void pauseAndResume(Activity activity) {
        for (ActivityController<?> screen : screens) if (screen.get() == activity) screen.pause().resume();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view that shows the string, as a user does. */
    public static void tap(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Signs in on the launcher screen and returns the main screen it opens. */
    public static MainActivity signIn(String account, String password) throws Exception {
        LoginActivity login = show(LoginActivity.class, null);
        type(login, R.id.input_name, account);
        type(login, R.id.input_pass, password);
        login.findViewById(R.id.btnlogin).performClick();
        return next(MainActivity.class);
    }

    /** Signs in, taps the row of the Settings tab, and returns the screen that it opens. */
    public static <T extends Activity> T fromSettings(int rowId, Class<T> cls) throws Exception {
        MainActivity main = signIn("parent", "123456");
        main.findViewById(R.id.tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(rowId).performClick();
        return next(cls);
    }

    /** The texts of the visible views, a line each. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = "[" + ((TextView) view).getHint() + "]";
            sb.append(text).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
