/*
 * Lets the signed-in user change their password. The three fields are checked locally, and the
 * first problem found is reported with a toast and by focusing that field. Once all checks pass,
 * Api.ChangePassword is called with the current account, and a progress dialog stays up until its
 * callback runs. On success the screen closes; on failure the server message, or a generic error,
 * is shown.
 */
package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;

public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while this form is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_changepassword);

        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onSubmitClicked(View view) {
        String oldPasswordText = ((EditText)findViewById(R.id.input_oldpwd)).getEditableText().toString();
        String newPasswordText = ((EditText)findViewById(R.id.input_newpwd)).getEditableText().toString();
        String confirmPasswordText = ((EditText)findViewById(R.id.input_confirmpwd)).getEditableText().toString();

        // Checks run old, new, then confirm for emptiness, and only then compare new with confirm,
        // so the user is sent to the first field that needs attention.
        if (TextUtils.isEmpty(oldPasswordText)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_oldpass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_oldpwd).requestFocus();
            return;
        } else if (TextUtils.isEmpty(newPasswordText)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_newpass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_newpwd).requestFocus();
            return;
        }  else if (TextUtils.isEmpty(confirmPasswordText)) {
            Toast.makeText(this, getString(R.string.resetpwd_error_repass), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        } else if(!newPasswordText.equals(confirmPasswordText)) {
            Toast.makeText(this, getString(R.string.str_error_comfirmerror), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        }

        final ProgressDialog prgDlg = ProgressDialog.show(this, null, getString(R.string.server_submiting));
        // The new password is passed before the old one, matching the order of
        // Api.ChangePassword's parameters.
        Api.ChangePassword(Api.GetUserAccount(),newPasswordText,oldPasswordText, new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                prgDlg.dismiss();
                if (success) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.str_resetpwd_sucess, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A failure without a message falls back to the generic server error text, so
                    // the toast is never empty.
                    if (message == null){
                        message = getString(R.string.server_error);
                    }
                    Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
