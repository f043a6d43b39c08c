/*
 * Handles login, and sends a user who is already logged in straight to MainActivity. The name and
 * password fields are prefilled from the "login" preferences, with the save toggle on only when a
 * password was stored. onClick checks the input, calls Api.Login, and on success saves the
 * credentials as the toggle says, stores the user through Config.Save, sets the push alias and
 * switches screens. The activity also asks for runtime permissions and starts an update check.
 * onRequestPermissionsResult then routes the answers to the updater or to a device-info reload.
 */
package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.melvelix.libs.Updater;
import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.CheckRequestPermission;
import com.melvelix.transunm.util.Config;
import com.melvelix.transunm.util.LocaleManager;
import com.melvelix.transunm.util.ScreenSwitch;

import org.json.JSONObject;

public class LoginActivity extends InstrumentedActivity implements View.OnClickListener {

    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes before setContentView, so a logged-in user never sees the layout. The
        // launch extras are passed on to MainActivity.
        if(Api.IsLogined()) {
            ScreenSwitch.switchActivity(LoginActivity.this,MainActivity.class,getIntent().getExtras(),true);
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        ((EditText) findViewById(R.id.input_pass)).setTypeface(Typeface.DEFAULT);
        SharedPreferences sp = getSharedPreferences("login",MODE_PRIVATE);
        // The toggle is checked exactly when a non-empty password was saved. This stays in step
        // with onClick, which removes "pass" whenever the toggle is off.
        String savedPass = sp.getString("pass","");
        ((EditText) findViewById(R.id.input_pass)).setText(savedPass);
        ((EditText) findViewById(R.id.input_name)).setText(sp.getString("name",""));
        ((ToggleButton) findViewById(R.id.tb_savepass)).setChecked(!savedPass.isEmpty());

        ((EditText) findViewById(R.id.input_pass)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action on the password field, such as the keyboard's done key, takes
                // the same path as tapping the login button.
                onClick(findViewById(R.id.btnlogin));
                return true;
            }
        });
        ((Button) findViewById(R.id.btnlogin)).setOnClickListener(this);
        // Runtime permission requests exist only from API 23 upward; on older versions,
        // permissions come from the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //请求运行时权限
            CheckRequestPermission permission = new CheckRequestPermission(this);
            permission.requestAllPermission();//23及以上，则进行权限的申请
        }
        (new Updater(this,null,true,Config.LANGUAGE)).checkUpdateWithPermission();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onRegisterOnClick(View view) {
        Intent it=new Intent();
        it.setClass(this,RegisterActivity.class);
        startActivity(it);
    }

    public void onForgetPwdClicked(View view) {
        Intent it=new Intent();
        it.setClass(this,ResetpasswordActivity.class);
        startActivity(it);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext (LocaleManager.setLocale (context));
    }

    @Override
    public void onClick(View view) {
        final String mobile = ((EditText) findViewById(R.id.input_name)).getEditableText().toString();
        final String password = ((EditText) findViewById(R.id.input_pass)).getEditableText().toString();
        if (mobile == null || mobile.length() < 1) {
            Toast.makeText(this,getString(R.string.txt_error_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (password == null || password.length() < 1) {
            Toast.makeText(this,getString(R.string.txt_error_pwd), Toast.LENGTH_SHORT).show();
            return;
        }

        // The last argument makes the dialog non-cancelable, which blocks further taps until the
        // result arrives.
        prgDialog = ProgressDialog.show(this,null,getString(R.string.msg_logining),true,false);
        Api.Login(mobile, password, new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object obj) {
                prgDialog.dismiss();
                if(success) {
                    SharedPreferences.Editor spe = getSharedPreferences("login", MODE_PRIVATE).edit();
                    spe.putString("name",mobile);
                    // A checked toggle stores the password, and an unchecked one deletes any
                    // earlier password. The next launch then shows an empty field and an unchecked
                    // toggle.
                    if(((ToggleButton)findViewById(R.id.tb_savepass)).isChecked())
                        spe.putString("pass",password);
                    else
                        spe.remove("pass");
                    // commit writes synchronously, so the preferences are on disk before the
                    // activity finishes.
                    spe.commit();

                    JSONObject obUser = (JSONObject)obj;
                    Config.Save(LoginActivity.this,obUser);
                    Toast.makeText(LoginActivity.this,getString(R.string.txt_login_success),Toast.LENGTH_SHORT).show();
                    //设置别名
                    int sequence = Double.valueOf((System.currentTimeMillis() / 1000)).intValue();
                    JPushInterface.setAlias(getApplicationContext(), sequence, Api.GetAid());
                    //跳转
                    ScreenSwitch.switchActivity(LoginActivity.this,MainActivity.class,null,true);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this,getString(R.string.txt_login_fail)+message,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            // If every result is granted, the updater starts its normal install; otherwise it
            // falls back to its web-based path.
            case CheckRequestPermission.REQUEST_CODE_REQUEST_ALLINSTALL_PERMISSION: { //Activity中requestPermissions()方法的requestCode参数
                boolean isAllGranted = true;
                // 判断是否所有的权限都已经授予了
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }

                if (isAllGranted) {
                    //execute the task
                    (new Updater(this,null,true,Config.LANGUAGE)).start();
                } else {
                    // task not done
                    (new Updater(this,null,true,Config.LANGUAGE)).startForWeb();
                }
                break;
            }
            //这里是其他的权限申请
            case CheckRequestPermission.REQUEST_CODE_REQUEST_ALL_PERMISSION:
                // Permissions and results are paired by index, so both arrays must have the same
                // length. Device info is reloaded only when phone-state access is among the
                // grants.
                if (permissions != null && grantResults != null && permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (android.Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
                                && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Config.loadDeviceInfo(this);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
