/*
 * Drives the events screen through its UI under Robolectric. Each test starts the server with
 * App.server(), signs in as parent, opens EventActivity from the events tab and waits until its
 * list shows the one absence the server returns. The helpers read adapter rows as text lines,
 * switch tabs and wait for a row count, and fill AddEventActivity's date pickers and choice
 * dialogs, idling the main looper after each step so the screen is updated before the next check.
 * Dates are relative to today, so expected rows are built with day() rather than fixed strings.
 */
package com.melvelix.transunm;

import static com.melvelix.transunm.App.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
    /**
     * Set by setUp before each test; list is the ListView whose adapter rows the helpers read.
     */
    private EventActivity events;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server();
        signIn("parent", "123456").findViewById(R.id.tab_event).performClick();
        events = next(EventActivity.class);
        list = events.findViewById(R.id.l_list);
        // The list fills from a network answer on another thread, so waitFor idles the looper
        // until the first tab's single row arrives; every test starts from that state.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    private String row(int index) {
        // Builds a new row view from the adapter with no view to reuse and flattens its visible
        // texts, one per line, with empty fields shown as their hint in brackets.
        return texts(list.getAdapter().getView(index, null, list));
    }

    private void showTab(int index, int rows) throws Exception {
        ((TabLayout) events.findViewById(R.id.l_tab)).getTabAt(index).select();
        // Selecting a tab reloads the list from the server, so the helper waits for the expected
        // count instead of only idling.
        waitFor(() -> list.getAdapter().getCount() == rows);
    }

    private static String day(int days) {
        // LocalDate.toString gives the yyyy-MM-dd form that the rows show, so day(1) is tomorrow's
        // date in that form.
        return LocalDate.now().plusDays(days).toString();
    }

    private static void pickDate(AddEventActivity add, int id, int days) {
        ((View) add.findViewById(id).getParent()).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate date = LocalDate.now().plusDays(days);
        // DatePickerDialog months are zero-based while LocalDate's run from 1, hence the minus
        // one: a date in March is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's listener write the date back to the form before the next
        // submit.
        idle();
    }

    private static void choose(AddEventActivity add, int rowId, int index) {
        add.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing the index as both position and id selects that choice in the dialog's list; the
        // positive button then confirms it.
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void submitFails(AddEventActivity add, int error) {
        tap(add, R.string.submit);
        // The validation message is read from the latest toast, so each call must follow the
        // submit that raised it.
        assertEquals(add.getString(error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tab 0 lists absences as a date range with students and remark; tab 1 lists pickup changes
     * with one date, kind and service. Cancel asks first, and only the positive answer removes the
     * row.
     */
    @Test
    public void listsBothKindsAndCancelsAfterAsking() throws Exception {
        assertEquals("ABSENCES", texts(events.findViewById(R.id.tv_title)).trim());
        assertEquals(day(1) + " - " + day(2) + "\nCancel\nLi Lei,Li Na\nFamily trip\n", row(0));
        showTab(1, 2);
        assertEquals(day(3) + "\nCancel\nLi Tao\nKind\nPickup\nNo remark\n", row(0));
        assertEquals(day(4) + "\nCancel\nLi Na\nKind\nPickup and return\nNo remark\n", row(1));

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_cancel).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(events.getString(R.string.dlg_msg_cancel_confirm), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After cancelling the first pickup row, Li Tao's, one row is left and it is Li Na's.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(0).contains("Li Na"));
    }

    /**
     * Checks the order of the form's checks. Absences need a start date, then an end date, then an
     * end not before the start (day 9 against day 10 fails, day 11 passes), then a student.
     * Pickups hide the end date and need a date, a student and a service.
     */
    @Test
    public void addsAnAbsenceAndASelfPickupAfterTheChecks() throws Exception {
        events.findViewById(R.id.btn_op).performClick();
        AddEventActivity add = next(AddEventActivity.class);
        submitFails(add, R.string.event_err_startdate);
        pickDate(add, R.id.tv_startdate, 10);
        submitFails(add, R.string.event_err_enddate);
        pickDate(add, R.id.tv_enddate, 9);
        submitFails(add, R.string.event_err_daterange);
        pickDate(add, R.id.tv_enddate, 11);
        submitFails(add, R.string.event_err_student);
        choose(add, R.id.l_student, 1);
        type(add, R.id.et_comment, "Dentist");
        tap(add, R.string.submit);
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.event_save_succ), ShadowToast.getTextOfLatestToast());
        // The list does not reload by itself when the form finishes, so onResume is called to
        // fetch it again.
        events.onResume();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(day(10) + " - " + day(11) + "\nCancel\nLi Na\nDentist\n", row(1));

        showTab(1, 2);
        events.findViewById(R.id.btn_op).performClick();
        add = next(AddEventActivity.class);
        assertEquals(View.GONE, add.findViewById(R.id.l_enddate).getVisibility());
        submitFails(add, R.string.event_err_date);
        pickDate(add, R.id.tv_startdate, 5);
        submitFails(add, R.string.event_err_student);
        choose(add, R.id.l_student, 0);
        submitFails(add, R.string.event_err_pod);
        // Service choice 2 is the one that shows as Pickup and return in the row below.
        choose(add, R.id.l_pod, 2);
        type(add, R.id.et_comment, "Grandma");
        tap(add, R.string.submit);
        waitFor(add::isFinishing);
        events.onResume();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(day(5) + "\nCancel\nLi Lei\nKind\nPickup and return\nGrandma\n", row(2));
    }
}
