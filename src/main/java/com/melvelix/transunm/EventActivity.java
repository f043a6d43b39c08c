/*
 * Shows the user's absence and self-pick events in two tabs and lets the user add or cancel them.
 * Selecting a tab, resuming the activity, or finishing a cancel all go through tabChanged. That
 * method fetches the events of the given type with Api.GetEvents and replaces both the student
 * list ("s") and the adapter's rows ("r"). The add button starts AddEventActivity with the type
 * currently loaded and the student list. Each row's cancel button is routed to this activity's
 * onClick with the event id in its tag. Rows show student names by matching the event's
 * comma-separated student ids against the student list.
 */
package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvelix.libs.Utils;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.LocaleManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These values serve as tab tags, AddEventActivity's type extra and the type argument to the
     * Api event calls.
     */
    public static final int TYPE_ABSE = 1;
    public static final int TYPE_PICK = 2;

    private EventAdapter adapter;
    /**
     * Null until the first successful load, so the add button does nothing before then.
     */
    private JSONArray stus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new EventAdapter(this);
        ((ListView)findViewById(R.id.l_list)).setAdapter(adapter);

        TabLayout tab = ((TabLayout)findViewById(R.id.l_tab));
        // The first tab is selected before the listener exists, so no load starts here; the first
        // load comes from onResume.
        tab.addTab(tab.newTab().setText(R.string.title_absence).setTag(TYPE_ABSE),true);
        tab.addTab(tab.newTab().setText(R.string.title_selfpick).setTag(TYPE_PICK));
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabChanged((Integer)tab.getTag(), tab.getText());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ((Button)findViewById(R.id.btn_op)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(stus==null) return;

                // Uses the adapter's type, which is the type of the last list that loaded
                // successfully.
                startActivity(new Intent(EventActivity.this, AddEventActivity.class).putExtra(AddEventActivity.EX_TYPE, adapter.type).putExtra(AddEventActivity.EX_STUS, stus.toString()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        TabLayout tab = ((TabLayout)findViewById(R.id.l_tab));
        // Reloads on every resume, which also refreshes the list after returning from
        // AddEventActivity.
        tabChanged((Integer)tab.getTabAt(tab.getSelectedTabPosition()).getTag(), tab.getTabAt(tab.getSelectedTabPosition()).getText());
    }

    private void tabChanged(final int type, CharSequence text){
        ((TextView)findViewById(R.id.tv_title)).setText(text.toString().toUpperCase());

        // On failure the dialog closes and the previous list, students and type remain shown.
        final ProgressDialog dlg = ProgressDialog.show(this, null, getString(R.string.msg_loading), true, false);
        Api.GetEvents(type, new Api.IListener(){
            @Override
            public void onResult(boolean success, String message, Object data) {
                dlg.dismiss();
                if(success && data!=null){
                    stus = ((JSONObject)data).optJSONArray("s");
                    adapter.refresh(type, ((JSONObject) data).optJSONArray("r"));
                }
            }
        });
    }

    /**
     * Turns a string such as "3,5" into a comma-separated list of names. An id with no match adds
     * an empty name, and a parse failure yields "". The leading comma is dropped by substring(1);
     * a result of length 1 (just ",") becomes "".
     */
    private String getStudents(String str){
        List<Integer> ids = null;
        try{
            ids = Utils.String2List(str,",",Integer.class,false);
        } catch (Exception e){

        }

        StringBuilder sb = new StringBuilder();
        for(int i=0; ids!=null && i< ids.size(); i++){
            sb.append(',');
            sb.append(getNameFromId(ids.get(i)));
        }
        return sb.length()>1?sb.substring(1):"";
    }

    /**
     * Linear search by "id" over the students from the last load; returns "" when no entry
     * matches.
     */
    private String getNameFromId(int id){
        for(int i=0; i<stus.length(); i++){
            JSONObject stu = stus.optJSONObject(i);
            if(stu.optInt("id")==id){
                return stu.optString("name");
            }
        }
        return "";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onClick(final View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_title_cancel_confirm)
                .setMessage(R.string.dlg_msg_cancel_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Api.CancelEvents(adapter.type, (Integer)view.getTag(), new Api.IListener(){
                            @Override
                            public void onResult(boolean success, String message, Object data) {
                                TabLayout tab = ((TabLayout)findViewById(R.id.l_tab));
                                // The current tab is reloaded whatever the cancel result, so the
                                // list always reflects the server.
                                tabChanged((Integer)tab.getTabAt(tab.getSelectedTabPosition()).getTag(), tab.getTabAt(tab.getSelectedTabPosition()).getText());
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    /**
     * Rows for the last loaded response; type decides how getView lays out each row, and is also
     * what the add button and cancel use.
     */
    private class EventAdapter extends BaseAdapter{
        private Context context;
        private JSONArray data;
        private int type = EventActivity.TYPE_ABSE;


        EventAdapter(Context context){
            this.context = context;
        }

        public void refresh(int type, JSONArray data){
            this.data = data;
            this.type = type;
            // Only rows and type are replaced here; tabChanged sets stus just before this call, so
            // names resolve against the matching student list.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return data==null? 0 : data.length();
        }

        @Override
        public Object getItem(int i) {
            return data.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return data.optJSONObject(i).optInt("id");
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view==null){
                // Child views are looked up once per inflated row and cached in its tag. The
                // cancel listener is attached once here, while the event id in the button's tag is
                // updated on each bind.
                view = LayoutInflater.from(context).inflate(R.layout.list_event_item, null);
                ItemViewCache cache = new ItemViewCache();
                cache.tv_title = (TextView)view.findViewById(R.id.tv_title);
                cache.btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
                cache.tv_student = (TextView)view.findViewById(R.id.tv_student);
                cache.l_pod = view.findViewById(R.id.l_pod);
                cache.tv_pod = (TextView)view.findViewById(R.id.tv_pod);
                cache.tv_comment = (TextView)view.findViewById(R.id.tv_comment);

                cache.btn_cancel.setOnClickListener(EventActivity.this);
                view.setTag(cache);
            }

            JSONObject item = data.optJSONObject(i);
            ItemViewCache cache = (ItemViewCache)view.getTag();
            cache.btn_cancel.setTag(item.optInt("id"));
            // A missing remark falls back to "no comment"; the next line handles a remark that is
            // present but empty.
            cache.tv_comment.setText(item.optString("remark", getString(R.string.no_comment)));
            if(cache.tv_comment.getText().length()==0) cache.tv_comment.setText(R.string.no_comment);
            cache.tv_student.setText(getStudents(item.optString("studentIds")));

            if(type==TYPE_ABSE){
                cache.l_pod.setVisibility(View.GONE);
                // A missing endDate, or one equal to beginDate, shows a single day; otherwise a
                // "start - end" range is shown.
                if(!item.has("endDate") || item.optLong("endDate")==item.optLong("beginDate")) cache.tv_title.setText(Utils.Date2String("yyyy-MM-dd",item.optLong("beginDate")));
                else cache.tv_title.setText(String.format("%s - %s", Utils.Date2String("yyyy-MM-dd",item.optLong("beginDate")), Utils.Date2String("yyyy-MM-dd",item.optLong("endDate"))));
            } else {
                cache.l_pod.setVisibility(View.VISIBLE);
                cache.tv_title.setText(Utils.Date2String("yyyy-MM-dd",item.optLong("beginDate")));

                // Reverses AddEventActivity's codes: "1001" is pickup, "1002" is return, and any
                // other value, including "1001,1002", is shown as both.
                int t = R.string.type_both;
                if("1001".equals(item.optString("type"))) t = R.string.type_pickup;
                else if("1002".equals(item.optString("type"))) t = R.string.type_return;
                cache.tv_pod.setText(t);
            }

            return view;
        }
    }

    /**
     * Holds the child views of one recycled row so getView does not look them up on every bind.
     */
    private static class ItemViewCache{
        public TextView tv_title;
        public Button btn_cancel;
        public TextView tv_student;
        public View l_pod;
        public TextView tv_pod;
        public TextView tv_comment;
    }
}
