package com.melvelix.transunm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvelix.libs.Utils;
import com.melvelix.transunm.util.Api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One student and its swipe records of the last 7 days; a record opens on the map.
 */
public class StudentActivity extends BaseActivity {
    private static final long DAY = 24L * 3600 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final String student = getIntent().getStringExtra("student");
        JSONObject obStudent;
        try {
            obStudent = new JSONObject(student);
        } catch (Exception e) {
            obStudent = new JSONObject();
        }
        ((TextView) findViewById(R.id.tv_title)).setText(obStudent.optString("name"));

        final LinearLayout l = (LinearLayout) findViewById(R.id.l_content);
        View header = getLayoutInflater().inflate(R.layout.list_student_item, l, false);
        Glide.with(this).load(Api.GetPhotoUrl(obStudent.optString("rollNo"))).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) header.findViewById(R.id.img_photo));
        ((ImageView) header.findViewById(R.id.iv_sex)).setImageResource(obStudent.optBoolean("male") ? R.drawable.ic_boy : R.drawable.ic_girl);
        ((TextView) header.findViewById(R.id.tv_name)).setText(obStudent.optString("name"));
        ((TextView) header.findViewById(R.id.tv_address)).setText(getString(R.string.setting_rollno, obStudent.optString("rollNo")));
        l.addView(header);

        long now = System.currentTimeMillis();
        Api.GetListSwipe(obStudent.optString("id"), Utils.Date2String("yyyy-MM-dd", now - 6 * DAY), Utils.Date2String("yyyy-MM-dd", now), new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                if (!success) {
                    Toast.makeText(StudentActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONArray records = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
                findViewById(R.id.empty).setVisibility(records.length() == 0 ? View.VISIBLE : View.GONE);
                for (int i = 0; i < records.length(); i++) {
                    final JSONObject record = records.optJSONObject(i);
                    View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, l, false);
                    TextView time = (TextView) row.findViewById(android.R.id.text1);
                    time.setText(Utils.Date2String("yyyy-MM-dd HH:mm", record.optLong("time")));
                    time.setCompoundDrawablesWithIntrinsicBounds(record.optBoolean("up") ? R.drawable.ic_up : R.drawable.ic_down, 0, 0, 0);
                    ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.map_maker_bus_line, record.optString("lineName")));
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(StudentActivity.this, RecordMapActivity.class)
                                    .putExtra(RecordMapActivity.EX_OBJ, record.toString())
                                    .putExtra(RecordMapActivity.EX_STU, student));
                        }
                    });
                    l.addView(row);
                }
            }
        });
    }
}
