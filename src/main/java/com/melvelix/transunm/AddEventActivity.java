/*
 * Shows a form for creating one absence or self-pick event and sends it with Api.SaveEvent. The
 * event type and a JSON array of students come in as intent extras. Form choices are kept in the
 * tags of their TextViews rather than in fields: dates as year*10000+month*100+day integers, and
 * the student and pickup/return choices as list indexes. onSubmitClicked reads those tags, checks
 * them in a fixed order and turns them into the arguments for the save call. On success the
 * activity closes.
 */
package com.melvelix.transunm;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.LocaleManager;

import java.util.Calendar;

import org.json.JSONArray;

public class AddEventActivity extends AppCompatActivity {
    /**
     * Extra key for the event type, one of EventActivity.TYPE_ABSE or TYPE_PICK.
     */
    public static final String EX_TYPE = "type";
    /**
     * Extra key for the students as a JSON array string; each entry is read for "name" to display
     * and "id" to submit.
     */
    public static final String EX_STUS = "stus";

    /**
     * Students in extra order; the student tag on tv_student is an index into this array.
     */
    private JSONArray stus;
    private int type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addevent);

        // A missing type extra falls back to an absence form.
        this.type = getIntent().getIntExtra(EX_TYPE, EventActivity.TYPE_ABSE);

        // If parsing throws, an empty list is used, so the student dialog shows no rows and submit
        // stops at the student check.
        try{
            this.stus = new JSONArray(getIntent().getStringExtra(EX_STUS));
        } catch (Exception e){
            this.stus = new JSONArray();
        }

        ((TextView)findViewById(R.id.tv_title)).setText(type==EventActivity.TYPE_ABSE?R.string.title_absence:R.string.title_selfpick);
        // Absence uses a start and end date with no pickup/return choice; self-pick hides the end
        // date and uses the start field as its only date.
        if(type==EventActivity.TYPE_ABSE) findViewById(R.id.l_pod).setVisibility(View.GONE);
        else {
            findViewById(R.id.l_enddate).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_lab_startdate)).setText(R.string.event_lab_date);
        }

        // With exactly one student the choice is fixed: the tag is set to index 0 so submit passes
        // the student check, and the row stops reacting to taps.
        if(stus.length()==1){
            findViewById(R.id.tv_student).setTag(0);
            ((TextView)findViewById(R.id.tv_student)).setCompoundDrawables(null, null, null, null);
            ((TextView)findViewById(R.id.tv_student)).setText(stus.optJSONObject(0).optString("name"));
            findViewById(R.id.l_student).setClickable(false);
        }

        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    public void onDateClicked(View view){
        TextView start = (TextView)view.findViewById(R.id.tv_startdate);
        // The tapped row holds either the start or the end date text; whichever is found receives
        // the picked date.
        final TextView dest = start!=null ? start : (TextView)view.findViewById(R.id.tv_enddate);

        int date = 0, month = 0, year = 0;

        // The dialog opens on today when no date was picked yet, otherwise on the stored one.
        if(dest.getTag()==null){
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH)+1; //in normal mode, month starts from 1
            date = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Peels the packed value from the right: d % 100 is the day, then after dividing by
            // 100 the next two digits are the month, and what remains is the year; for example a
            // value ending in 0731 gives day 31 and month 7.
            Integer d = (Integer)dest.getTag();
            date = d % 100; d /= 100;
            month = d % 100; d /= 100;
            year = d;
        }

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run from 0, so they are shifted to 1..12 before packing; the
                // packed form sorts chronologically, which lets submit compare start > end as
                // plain integers.
                month++;
                dest.setTag(year*10000+month*100+dayOfMonth);
                dest.setText(String.format("%d-%02d-%02d", year, month, dayOfMonth));
            }
        }, year, month-1, date).show();
    }

    public void onStudentClicked(View view){
        final TextView tv = (TextView)view.findViewById(R.id.tv_student);
        // A checked index of -1 opens the dialog with no row checked.
        int def = tv.getTag()==null?-1:(Integer)tv.getTag();

        String[] names = new String[stus.length()];
        for(int i=0; i<stus.length(); i++){
            names[i] = stus.optJSONObject(i).optString("name");
        }

        // One-element holder so the listener can write it. Pressing OK without tapping a row
        // keeps the choice shown before.
        final Integer[] selected = new Integer[]{(Integer)tv.getTag()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_sel_student)
                .setSingleChoiceItems(names, def, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no row was ever chosen, the tag stays null and the label is left
                        // unchanged.
                        tv.setTag(selected[0]);
                        if(selected[0]!=null) tv.setText(stus.optJSONObject(selected[0]).optString("name"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onPodClicked(View view){
        final TextView tv = (TextView)view.findViewById(R.id.tv_pod);
        // Choice indexes are 0 pickup, 1 return and 2 both; onSubmitClicked converts them to type
        // codes.
        int def = tv.getTag()==null?-1:(Integer)tv.getTag();

        final String[] names = new String[]{getString(R.string.type_pickup), getString(R.string.type_return),getString(R.string.type_both)};

        final Integer[] selected = new Integer[]{(Integer)tv.getTag()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.event_sel_pod)
                .setSingleChoiceItems(names, def, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tv.setTag(selected[0]);
                        if(selected[0]!=null) tv.setText(names[selected[0]]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onSubmitClicked(View view){
        // Each value is null until the user has made that choice; tv_student may already hold 0
        // from onCreate.
        Integer start = (Integer)((TextView)findViewById(R.id.tv_startdate)).getTag();
        Integer end = (Integer)((TextView)findViewById(R.id.tv_enddate)).getTag();
        Integer student = (Integer)((TextView)findViewById(R.id.tv_student)).getTag();
        Integer pod = (Integer)((TextView)findViewById(R.id.tv_pod)).getTag();
        Editable comment = ((EditText)findViewById(R.id.et_comment)).getText();

        // The checks run in this order and stop at the first failure with a toast; the end-date
        // checks apply only to absences.
        if(start==null){
            Toast.makeText(this, this.type==EventActivity.TYPE_ABSE?R.string.event_err_startdate:R.string.event_err_date, Toast.LENGTH_SHORT).show();
            return;
        }

        if(type==EventActivity.TYPE_ABSE && end==null){
            Toast.makeText(this, R.string.event_err_enddate, Toast.LENGTH_SHORT).show();
            return;
        }

        // Because both dates are packed as yyyymmdd integers, a larger number is always a later
        // day; equal start and end is accepted.
        if(type==EventActivity.TYPE_ABSE && start>end){
            Toast.makeText(this, R.string.event_err_daterange, Toast.LENGTH_SHORT).show();
            return;
        }

        if(student==null){
            Toast.makeText(this, R.string.event_err_student, Toast.LENGTH_SHORT).show();
            return;
        }

        if(type==EventActivity.TYPE_PICK && pod==null){
            Toast.makeText(this, R.string.event_err_pod, Toast.LENGTH_SHORT).show();
            return;
        }

        // Absences send null; for self-pick, index 0 maps to "1001", 1 to "1002", and 2 to both
        // codes joined by a comma. EventActivity maps these codes back to labels.
        String pod_str = null;
        if(type==EventActivity.TYPE_PICK){
            pod_str = "1001,1002";
            if(pod.intValue()==0) pod_str = "1001";
            else if(pod.intValue()==1) pod_str = "1002";
        }

        // An indeterminate, non-cancellable dialog blocks the form until the callback dismisses
        // it.
        final ProgressDialog diag = ProgressDialog.show(this, null, getString(R.string.msg_loading), true, false);
        // The chosen index is turned into the student's "id"; for self-pick, end is still null and
        // is passed as is.
        Api.SaveEvent(this.type,start, end, stus.optJSONObject(student).optString("id"),pod_str,comment==null?null:comment.toString(),new Api.IListener(){
            @Override
            public void onResult(boolean success, String message, Object data) {
                diag.dismiss();
                if(success){
                    Toast.makeText(AddEventActivity.this, getString(R.string.event_save_succ), Toast.LENGTH_SHORT).show();
                    // Closing returns to EventActivity, whose onResume reloads the list and so
                    // shows the new event.
                    finish();
                } else {
                    Toast.makeText(AddEventActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
