/*
 * Tests the main screen after signing in as parent: the monitor tab with its student list, map
 * markers, one-student view and timed refresh; the bus change calendar page in EventwebActivity;
 * and the messages tab with its chat page. Robolectric runs no page script, so the tests call the
 * JavaScript bridge objects by reflection and raise page-load events on the WebViewClient by hand.
 * Server requests are counted from log lines with the tag test, which lets the monitor test check
 * how often data is fetched.
 */
package com.melvelix.transunm;

import static com.melvelix.transunm.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.melvelix.transunm.fragment.Message3Fragment;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server();
        main = signIn("parent", "123456");
    }

    /**
     * Reads the shared title bar, whose text follows the tab or the single student shown.
     */
    private String title() {
        return ((TextView) main.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** Calls a method of the object that a page's script reaches under the name. */
    private static Object callScript(WebView web, String name, String method, Object... args) throws Exception {
        // getJavascriptInterface returns the object the page registered under that name with
        // addJavascriptInterface.
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Every declared method with that name is invoked with the same arguments, private
            // ones too through setAccessible; results are discarded.
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Returning a value, even null, lets a lambda that calls this serve as a Callable for
        // ExecutorService.submit.
        return null;
    }

    /** The page events that the WebView gives its client when a page has loaded. */
    private static void loaded(WebView web, String url) {
        // Both callbacks are raised in the order a real load gives them, so the client records the
        // URL as the current page, which decides what back does.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** How many times the app has asked the server for the monitor's data. */
    private static int realtimesRequests() {
        int n = 0;
        // Counts log lines whose message is exactly request:monitor/realtimes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test")) if (item.msg.equals("request:monitor/realtimes")) n++;
        return n;
    }

    @Test
    public void monitorShowsStudentsAndBusesAndOneStudentUntilBack() throws Exception {
        LinearLayout students = main.findViewById(R.id.l_content);
        // The three student rows come from a network answer, so the test waits for them before
        // reading.
        waitFor(() -> students.getChildCount() == 3);
        String shown = texts(students);
        assertTrue(shown, shown.contains("Li Lei\n8 Park Avenue\nLine: A1\n"));
        assertTrue(shown, shown.contains("Li Na\n26 Lake Road\nLine: B2\n"));
        // Li Tao's swipe has no address of its own: his station's is shown
        assertTrue(shown, shown.contains("Li Tao\n3 Hill Street\nLine: C3\n"));
        // The photo URL joins the server base, StuPhoto/1 and the roll number with .jpg.
        assertEquals("http://127.0.0.1:18080/StuPhoto/1/S1003.jpg", Api.GetPhotoUrl("S1003"));
        ImageView photo = students.getChildAt(0).findViewById(R.id.img_photo);
        waitFor(() -> photo.getDrawable() != null);
        MapView map = main.findViewById(R.id.map);
        // Runs main-looper tasks posted up to one simulated second ahead, which the marker count
        // below depends on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the school has the id of Li Lei's station, and line C3 has no commander
        assertEquals("school, 3 homes, 3 buses", 7, map.getMap().getMapScreenMarkers().size());
        assertEquals(View.GONE, main.findViewById(R.id.empty).getVisibility());
        assertEquals("Monitor", title());

        // Tapping the second student switches to the one-student view by a fragment transaction,
        // run at once here so the later checks see it.
        students.getChildAt(1).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // the user leaves and comes back while the first answer is on its way
        pauseAndResume(main);
        // Waits for the loading dialog of the first load to close before taking counts.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Snapshots dialogs and requests, then sleeps real time past ten seconds: exactly one more
        // request must arrive and no new dialog, so the pause and resume must not have left two
        // refresh timers or shown a loading dialog again.
        int dialogs = ShadowDialog.getShownDialogs().size(), sent = realtimesRequests();
        Thread.sleep(10500);
        idle();
        assertEquals("one refresh in 10 s", 1, realtimesRequests() - sent);
        assertEquals("no loading dialog after the first load", dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("Li Na", title());
        assertEquals(View.GONE, main.findViewById(R.id.l_content).getVisibility());
        // Back from one student returns to the list, shows it again and hides the back button.
        main.onBackPressed();
        idle();
        assertEquals("Monitor", title());
        assertEquals(View.VISIBLE, main.findViewById(R.id.l_content).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());

        TextView badge = main.findViewById(R.id.tv_msgcount);
        // The message badge shows 2 and is visible.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.tab_event).performClick();
        next(EventActivity.class);
    }

    /**
     * The calendar URL carries the user id and the current token. The submit button is shown and
     * hidden only by the page's script calls, and tapping it runs saveChange in the page. Back on
     * the form returns to the calendar; back on the calendar finishes the activity.
     */
    @Test
    public void busChangeCalendar() throws Exception {
        main.findViewById(R.id.btn_op).performClick();
        EventwebActivity page = next(EventwebActivity.class);
        WebView web = page.findViewById(R.id.webview);
        String calendar = Config.SERVER_URL + "monitor/busChangeCalendar/en?uid=7&token=" + Api.GetToken();
        assertEquals(calendar, shadowOf(web).getLastLoadedUrl());
        loaded(web, calendar);

        View submit = page.findViewById(R.id.btn_op);
        assertEquals(View.GONE, submit.getVisibility());
        callScript(web, "busChangeService", "showSmtbtn");
        idle();
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        assertEquals("javascript:saveChange()", shadowOf(web).getLastLoadedUrl());
        callScript(web, "busChangeService", "hideSmtbtn");
        idle();
        assertEquals(View.GONE, submit.getVisibility());
        // a tel: link on a device with no app to take it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13800000001"));

        // Makes the form the current page, so back reloads the calendar instead of finishing.
        loaded(web, Config.SERVER_URL + "monitor/busChangeForm");
        page.findViewById(R.id.btnBack).performClick();
        assertEquals(calendar, shadowOf(web).getLastLoadedUrl());
        loaded(web, calendar);
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void messagesOpenTheChatPage() throws Exception {
        main.findViewById(R.id.tab_message).performClick();
        idle();
        assertEquals("Messages", title());
        WebView web = main.findViewById(R.id.webview);
        String query = "?uid=7&token=" + Api.GetToken() + "&aid=1007&p=ad&v=1";
        // The fragment's url field is private, so reflection reads it to check the query with uid,
        // token, aid, p and v.
        Field url = Message3Fragment.class.getDeclaredField("url");
        url.setAccessible(true);
        assertEquals(Config.SERVER_URL + "monitor/messages3/en" + query, url.get(main.getSupportFragmentManager().findFragmentById(R.id.flayout_content)));

        // gotoChat opens Message3Activity, whose page URL ends with the keyword passed.
        callScript(web, "TransunTMS", "gotoChat", "k42");
        Message3Activity chat = next(Message3Activity.class);
        WebView chatWeb = chat.findViewById(R.id.webview);
        assertTrue(shadowOf(chatWeb).getLastLoadedUrl().startsWith(Config.SERVER_URL + "monitor/messages3detail/en?uid=7&aid=1007&token="));
        assertTrue(shadowOf(chatWeb).getLastLoadedUrl().endsWith("&keyword=k42"));
        // setChatWith is called from a worker thread, as bridge calls from a page are; waitFor
        // then idles the looper until the title shows the name.
        Executors.newSingleThreadExecutor().submit(() -> callScript(chatWeb, "TransunTMS", "setChatWith", "Wang Fang")).get();
        waitFor(() -> "Wang Fang".equals(((TextView) chat.findViewById(R.id.txtTitle)).getText().toString()));

        // A link to the detail page loads in the same WebView, while any other URL leaves the app
        // as an ACTION_VIEW intent.
        shadowOf(chatWeb).getWebViewClient().shouldOverrideUrlLoading(chatWeb, Config.SERVER_URL + "monitor/messages3detail/en?keyword=k7");
        assertTrue(shadowOf(chatWeb).getLastLoadedUrl().endsWith("keyword=k7"));
        shadowOf(chatWeb).getWebViewClient().shouldOverrideUrlLoading(chatWeb, "https://www.example.org/notice");
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.org/notice", out.getDataString());
    }
}
