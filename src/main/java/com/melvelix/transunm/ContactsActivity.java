package com.melvelix.transunm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bus commanders of the user's students, one row a line; a tap dials the commander.
 */
public class ContactsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_contacts);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Api.GetRealtimes(new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                if (!success) {
                    Toast.makeText(ContactsActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                LinearLayout l = (LinearLayout) findViewById(R.id.l_content);
                HashSet<String> lines = new HashSet<>();
                JSONArray realtimes = (JSONArray) data;
                for (int index = 0; index < realtimes.length(); index++) {
                    JSONArray busList = realtimes.optJSONObject(index).optJSONArray("bus");
                    for (int i = 0; busList != null && i < busList.length(); i++) {
                        JSONObject bus = busList.optJSONObject(i);
                        String line = bus.optJSONObject("line") != null ? bus.optJSONObject("line").optString("name") : "";
                        JSONObject commander = bus.optJSONObject("commander");
                        if (commander == null || !lines.add(line)) continue;

                        final String phone = commander.optString("phone");
                        View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, l, false);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(line);
                        ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.map_maker_commander, commander.optString("name"), phone));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                            }
                        });
                        l.addView(row);
                    }
                }
            }
        }, null);
    }
}
