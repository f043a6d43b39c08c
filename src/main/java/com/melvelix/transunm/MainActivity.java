package com.melvelix.transunm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.melvelix.libs.Updater;
import com.melvelix.transunm.fragment.AllStudentsFragment;
import com.melvelix.transunm.fragment.Message3Fragment;
import com.melvelix.transunm.fragment.SettingFragment;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.CheckRequestPermission;
import com.melvelix.transunm.util.Config;
import com.melvelix.transunm.util.LocaleManager;

/**
 * The main screen: a title bar, the content of the chosen tab, and the bottom bar (monitor,
 * messages with the unread count, absences and self-pickups, settings).
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private boolean select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tab_monitor).setOnClickListener(this);
        findViewById(R.id.tab_message).setOnClickListener(this);
        findViewById(R.id.tab_event).setOnClickListener(this);
        findViewById(R.id.tab_setting).setOnClickListener(this);

        onClick(findViewById(R.id.tab_monitor));
        refreshMessageCount();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tab_event) {
            startActivity(new Intent(this, EventActivity.class));
            return;
        }
        Fragment fragment = new AllStudentsFragment();
        int title = R.string.tab_monitor;
        if (view.getId() == R.id.tab_message) {
            fragment = new Message3Fragment();
            title = R.string.title_message;
        } else if (view.getId() == R.id.tab_setting) {
            fragment = new SettingFragment();
            title = R.string.tab_setting;
        }
        findViewById(R.id.btn_op).setVisibility(view.getId() == R.id.tab_monitor ? View.VISIBLE : View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.flayout_content, fragment).commitAllowingStateLoss();
        ((TextView) findViewById(R.id.txtTitle)).setText(title);
        setSelect(false);
    }

    /**
     * Settings' update check asks for the storage permissions with code 101; the check goes on
     * with the answer, as at login.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CheckRequestPermission.REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION) return;
        Updater updater = new Updater(this, null, false, Config.LANGUAGE);
        if (new CheckRequestPermission(this).checkInstallPermission()) updater.start();
        else updater.startForWeb();
    }

    /**
     * True while the monitor shows one student: back then returns to all students.
     */
    public void setSelect(boolean select) {
        this.select = select;
        findViewById(R.id.btnBack).setVisibility(select ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (select) onClick(findViewById(R.id.tab_monitor));
        else super.onBackPressed();
    }

    public void refreshMessageCount() {
        Api.CountMessage(new Api.IListener() {
            @Override
            public void onResult(boolean success, String msg, Object data) {
                if (!success || !(data instanceof Number)) return;
                Config.message_count = ((Number) data).intValue();
                TextView badge = (TextView) findViewById(R.id.tv_msgcount);
                badge.setText(String.valueOf(Config.message_count));
                badge.setVisibility(Config.message_count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
