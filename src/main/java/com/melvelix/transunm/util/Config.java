/*
 * Holds app-wide static state (context, version, device ID, language, saved user and settings
 * JSON) and reads and writes it in app-private files. Init must run before SetLanguage or
 * _SetLanguage, since it sets APP_CONTEXT, which they use. Init reads the package version, the
 * device ID and both JSON files, then picks and applies a language. Save and Exit keep the User
 * field and its file in step, and SetLanguage does the same for Settings.
 */
package com.melvelix.transunm.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melvelix.libs.Updater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;

public class Config {

    private static final String settingfile="setting.ason";
    private static final String userfile="user.ason";
    /**
     * Both URLs can be replaced at launch through JVM system properties; the defaults apply only
     * when the property is unset.
     */
    public static final String SERVER_URL=System.getProperty("server.url", "http://api.example:8080/sasapi0/");
    public static final String PHOTO_URL=System.getProperty("photo.url", "http://api.example/StuPhoto/%d/%s.jpg");

    public static Context APP_CONTEXT = null;
    public static String APP_VERSION = "";
    public static String APP_VERCODE="";
    public static String TYPE = "T";

    /**
     * Stays "" unless loadDeviceInfo gets an ID from TelephonyManager.
     */
    public static String DEVICE_ID = "";
    public static String DEVICE_MODEL = android.os.Build.MODEL;
    public static String OS_VERSION = Integer.toString(Build.VERSION.SDK_INT);

    public static int message_count=0;
    public static String LANGUAGE = null;

    public static JSONObject User=null;
    public static JSONObject Settings=null;

    /**
     * Any failure to read package info is caught, leaving APP_VERSION and APP_VERCODE as "".
     */
    public static void Init(Context ctx) {
        APP_CONTEXT = ctx.getApplicationContext();

        Updater.UPDATE_SERVERURL=SERVER_URL+"update";

        try {
            PackageInfo pif = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0);
            APP_VERSION = pif.versionName;
            APP_VERCODE=Integer.toString(pif.versionCode);
        } catch (Exception e) {    }

        loadDeviceInfo(ctx);

        Settings=LoadInfo(ctx,settingfile);
        User=LoadInfo(ctx,userfile);

        // A saved "lang" wins. Without one, the system language is used if it is en or zh, else
        // "en": a French device gets "en", a Chinese one keeps "zh".
        String lang=null;
        if (Settings!=null)
            lang=Settings.optString("lang",null);

        if (lang!=null) {
            LANGUAGE=lang;
            LocaleManager.setNewLocale(APP_CONTEXT,lang);
        } else {
            LANGUAGE=APP_CONTEXT.getResources().getConfiguration().locale.getLanguage();
            if(!(LANGUAGE.equalsIgnoreCase("en") || LANGUAGE.equalsIgnoreCase("zh")))
                LANGUAGE = "en";
            LocaleManager.setNewLocale(APP_CONTEXT, LANGUAGE);
        }
    }

    public static void loadDeviceInfo(Context ctx){
        TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

        // From API 23 READ_PHONE_STATE is granted at runtime, so the ID is read only once it is
        // granted; otherwise DEVICE_ID keeps its prior value. Older releases grant it at install.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Config.DEVICE_ID=tm.getDeviceId();
            }
        } else {
            Config.DEVICE_ID=tm.getDeviceId();
        }
    }

    /**
     * Reads only the user file; unlike Init, it does not set User.
     */
    public static JSONObject Load(Context ctx) {
        try {
            FileInputStream fis = ctx.openFileInput(userfile);
            // available() is used as the file size, so the whole file is read in one buffer.
            byte[] buf=new byte[fis.available()];
            fis.read(buf);
            fis.close();

            // A missing file or bad JSON throws, and the catch turns that into null.
            return new JSONObject(new String(buf,"UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static void Save(Context ctx,JSONObject json) {
        try {
            // User is set before the write, so memory holds the new value even if writing fails.
            User=json;
            // Mode 0 is private mode, which replaces the whole file each time.
            FileOutputStream fos = ctx.openFileOutput(userfile, 0);
            try {
                fos.write(json.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns null when the file is absent or unreadable, so Init leaves Settings or User null on
     * first run.
     */
    public static JSONObject LoadInfo(Context ctx,String infofile) {
        try {
            FileInputStream fis = ctx.openFileInput(infofile);
            byte[] buf=new byte[fis.available()];
            fis.read(buf);
            fis.close();

            return new JSONObject(new String(buf,"UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exceptions are caught here, so callers get no sign that the write failed.
     */
    public static void SaveInfo(Context ctx,JSONObject json,String infofile) {
        try {
            FileOutputStream fos = ctx.openFileOutput(infofile, 0);
            try {
                fos.write(json.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes only the user data; Settings and the chosen language remain.
     */
    public static void Exit(Context ctx) {
        ctx.deleteFile(userfile);
        User=null;
    }

    private static void _SetLanguage(Locale locale) {
        Resources res = APP_CONTEXT.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Compares language codes only, so a locale that differs only in region leaves the
        // configuration unchanged.
        if (!locale.getLanguage().equals(config.locale.getLanguage())) {
            config.locale = locale;
            res.updateConfiguration(config, dm);
        }
        LANGUAGE = locale.getLanguage();
    }

    public static void SetLanguage(Locale locale) {
        LANGUAGE = locale.getLanguage();
        LocaleManager.setNewLocale(APP_CONTEXT, LANGUAGE);

        try {
            // Creates Settings on first use, then stores "lang" so the next Init restores this
            // language.
            if (Settings==null) Settings=new JSONObject();

            Settings.put("lang",locale.getLanguage());
            SaveInfo(APP_CONTEXT,Settings,settingfile);
        } catch (Exception e) {
            Log.e("DIZ","Failed SetLanguage to "+locale.getLanguage(),e);
        }
    }

}
