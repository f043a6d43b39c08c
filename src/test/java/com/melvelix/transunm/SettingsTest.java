/*
 * Tests the Settings tab and the screens it opens: student list, version, push toggle, language
 * switch and logout; the feedback form's checks; a student's records and their map; the
 * commanders' contacts; and the update check at login and from Settings, with download and
 * install. Each test starts a fresh server through App.server() and keeps it in a field, so a test
 * can change its answers through server.version or read what it stored through server.feedback.
 * Sign-in and tab switching go through settings() or App.fromSettings, which wait for network
 * answers before any check.
 */
package com.melvelix.transunm;

import static com.melvelix.transunm.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvelix.libs.HttpUtils;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.CheckRequestPermission;
import com.melvelix.transunm.util.Config;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sasapi0.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Toast the app shows when the server reports no newer version; compared by text.
     */
    private static final String NEWEST = "This is the newest version.";
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signs in and shows the Settings tab with the students listed. */
    private MainActivity settings() throws Exception {
        MainActivity main = signIn("parent", "123456");
        main.findViewById(R.id.tab_setting).performClick();
        idle();
        // The student rows appear only after the server answers, and three children are expected.
        waitFor(() -> ((LinearLayout) main.findViewById(R.id.l_content)).getChildCount() == 3);
        return main;
    }

    private static int iconOf(TextView view) {
        // Returns the resource id of the left compound drawable, the up or down icon of a record
        // row.
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Runs through the tab's rows in order, ending with logout, since the language switch and
     * logout each replace the screen.
     */
    @Test
    public void studentsVersionPushLanguageAndLogout() throws Exception {
        MainActivity main = settings();
        assertTrue(texts(main.findViewById(R.id.l_content)).startsWith("Li Lei\nRoll no: S1003\nLi Na\nRoll no: S1005\n"));
        assertEquals("1.0", texts(main.findViewById(R.id.tv_version)).trim());
        assertEquals("English", texts(main.findViewById(R.id.tv_lang)).trim());

        ToggleButton push = main.findViewById(R.id.tBtn_receive);
        assertTrue(push.isChecked());
        // Each tap flips push, and the JPush state follows the toggle both ways.
        push.performClick();
        assertTrue(JPushInterface.isPushStopped(main));
        push.performClick();
        assertFalse(JPushInterface.isPushStopped(main));

        main.findViewById(R.id.l_lang).performClick();
        // Item 1 of the language dialog saves lang zh in setting.ason and restarts MainActivity,
        // so the old one is finishing and the new one is read below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("zh", Config.LoadInfo(app, "setting.ason").getString("lang"));
        assertTrue(main.isFinishing());
        MainActivity zh = next(MainActivity.class);
        assertEquals("监控", texts(zh.findViewById(R.id.txtTitle)).trim());

        zh.findViewById(R.id.tab_setting).performClick();
        idle();
        // Token kept from before logout, to query the server with it afterwards.
        String token = Api.GetToken();
        zh.findViewById(R.id.btnlogout).performClick();
        LoginActivity login = next(LoginActivity.class);
        // The logout reaches the server on another thread, so the students call is repeated with
        // the old token until its answer contains -999.
        waitFor(() -> new HttpUtils("test", -1, -1).doHttpPost(server.url + "monitor/students", null,
                new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("token", token))), true).getDataString().contains("-999"));
        assertTrue(texts(login.getWindow().getDecorView()).contains("记住密码"));
        // Logout clears Config.User and stops push for the whole app, not only the activity.
        assertNull(Config.User);
        assertTrue(JPushInterface.isPushStopped(app));
    }

    /**
     * Submit first needs a comment, then a mobile number: six digits are refused and put focus on
     * the field, seven digits pass and the form closes.
     */
    @Test
    public void feedbackChecksAndIsStored() throws Exception {
        FeedbackActivity feedback = fromSettings(R.id.ly_feedback, FeedbackActivity.class);
        tap(feedback, R.string.submit);
        assertEquals(feedback.getString(R.string.feedback_comment), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_comment, "The bus was late");
        type(feedback, R.id.et_mobile, "139000");
        tap(feedback, R.string.submit);
        assertEquals(feedback.getString(R.string.str_error_nophone), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.findViewById(R.id.et_mobile).isFocused());
        type(feedback, R.id.et_mobile, "1390000");
        tap(feedback, R.string.submit);
        waitFor(feedback::isFinishing);
        // The server keeps the form as JSON with account, contact and content in that order.
        assertEquals("{\"account\":\"parent\",\"contact\":\"1390000\",\"content\":\"The bus was late\"}", server.feedback.get(0).toString());
    }

    /**
     * The student screen has a header row with name and roll number, then three records; the
     * newest shows an up icon and the next a down icon with its line.
     */
    @Test
    public void studentRecordsOpenOnTheMap() throws Exception {
        MainActivity main = settings();
        ((LinearLayout) main.findViewById(R.id.l_content)).getChildAt(0).performClick();
        StudentActivity student = next(StudentActivity.class);
        LinearLayout rows = student.findViewById(R.id.l_content);
        waitFor(() -> rows.getChildCount() == 4);
        assertTrue(texts(rows).startsWith("Li Lei\nRoll no: S1003\n"));
        TextView newest = rows.getChildAt(1).findViewById(android.R.id.text1);
        // Record times show as yyyy-MM-dd HH:mm.
        assertTrue(newest.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_up, iconOf(newest));
        assertEquals(R.drawable.ic_down, iconOf(rows.getChildAt(2).findViewById(android.R.id.text1)));
        assertEquals("Line A1", texts(rows.getChildAt(2).findViewById(android.R.id.text2)).trim());

        rows.getChildAt(2).performClick();
        RecordMapActivity map = next(RecordMapActivity.class);
        assertEquals("Li Lei", texts(map.findViewById(R.id.tv_title)).trim());
        // getInfoWindow and busMarker are reached directly because the test shares the activity's
        // package; the window repeats name, line and the record's down icon.
        View window = map.getInfoWindow(map.busMarker);
        assertEquals("Li Lei\nLine A1", texts(window.findViewById(R.id.tv_title)).trim());
        assertEquals(R.drawable.ic_down, shadowOf(((ImageView) window.findViewById(R.id.iv_up)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Only lines with a commander are listed, a title line and a commander line each, so line C3
     * is absent. Tapping row 1 starts ACTION_DIAL with its number, which opens the dialer and
     * places no call.
     */
    @Test
    public void contactsAreTheCommandersOneALine() throws Exception {
        ContactsActivity contacts = fromSettings(R.id.l_contacts, ContactsActivity.class);
        LinearLayout rows = contacts.findViewById(R.id.l_content);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("A1\nCommander: Wang Fang 13800000001\nB2\nCommander: Zhao Lei 13800000002\n", texts(rows));
        rows.getChildAt(1).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }

    /**
     * At login the server offers 1.1; denying both install permissions (-1 is PERMISSION_DENIED)
     * leads to a dialog whose positive button opens the download URL in a browser. With the
     * permissions granted, the Settings check downloads update.apk into the app's Downloads folder
     * and starts the installer through the file provider's content URI.
     */
    @Test
    public void updateIsOfferedDownloadedAndInstalled() throws Exception {
        LoginActivity login = show(LoginActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("New version 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        login.onRequestPermissionsResult(CheckRequestPermission.REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION, CheckRequestPermission.INSTALL_PERMISSIONS, new int[]{-1, -1});
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url + "download/transunm-1.1.apk", browser.getDataString());

        MainActivity main = settings();
        // Forgets the login's offer, so the wait below sees only the dialog from Settings.
        ShadowAlertDialog.reset();
        // Granting before the tap lets the Settings check run without asking for permissions.
        shadowOf(app).grantPermissions(CheckRequestPermission.INSTALL_PERMISSIONS);
        main.findViewById(R.id.ly_update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.1", shadowOf(offer).getTitle().toString());
        assertEquals("Bus change calendar and faster maps.", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.melvelix.transunm.fileprovider/download/update.apk", install.getDataString());
        // The downloaded file is read back from the app's external Downloads directory to check
        // its bytes.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        assertEquals("stand-in package transunm-1.1.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    /**
     * With vercode set to 1 the server reports no newer version: login shows only progress dialogs
     * and no toast, while the Settings check asks for install permissions first and shows NEWEST
     * once they are granted.
     */
    @Test
    public void anUpToDateAnswerToastsFromSettingsOnly() throws Exception {
        server.version.put("vercode", 1);
        MainActivity main = settings();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertTrue("no offer at login", dialog instanceof ProgressDialog);
        assertFalse(ShadowToast.showedToast(NEWEST));
        main.findViewById(R.id.ly_update).performClick();
        assertEquals(CheckRequestPermission.REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CheckRequestPermission.INSTALL_PERMISSIONS);
        // The grant is delivered by hand, with 0 meaning PERMISSION_GRANTED, because Robolectric
        // does not answer permission requests itself.
        main.onRequestPermissionsResult(CheckRequestPermission.REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION, CheckRequestPermission.INSTALL_PERMISSIONS, new int[]{0, 0});
        waitFor(() -> ShadowToast.showedToast(NEWEST));
    }
}
