package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;

/**
 * Makes an account: the server sends a pin to the phone of a student's parent, and the pin
 * confirms the new account.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * Set by ResetpasswordActivity, whose pin is asked for an existing account's phone.
     */
    protected boolean reset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(reset ? R.layout.activity_resetpassword : R.layout.activity_register);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onGetPinClicked(View view) {
        Api.GetPin(text(R.id.input_rollno), text(R.id.input_phone), reset, new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                Toast.makeText(RegisterActivity.this, success ? getString(R.string.pin_sent) : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onSubmitClicked(View view) {
        if (!filled(R.id.input_rollno, R.id.input_phone, R.id.input_pin, R.id.input_name, R.id.input_pass)) return;
        Api.Register(text(R.id.input_name), text(R.id.input_pass), text(R.id.input_pin), text(R.id.input_phone), submitted(R.string.register_success));
    }

    protected String text(int id) {
        return ((EditText) findViewById(id)).getEditableText().toString();
    }

    /**
     * Fields are checked in screen order; the first empty one is named in a toast and gets the focus.
     */
    protected boolean filled(int... ids) {
        for (int id : ids) {
            if (TextUtils.isEmpty(text(id))) {
                Toast.makeText(this, getString(R.string.error_empty, ((TextView) findViewById(id)).getHint()), Toast.LENGTH_LONG).show();
                findViewById(id).requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the progress until the answer: success toasts and closes, else the server's message.
     */
    protected Api.IListener submitted(final int successText) {
        final ProgressDialog prgDlg = ProgressDialog.show(this, null, getString(R.string.server_submiting));
        return new Api.IListener() {
            @Override
            public void onResult(boolean success, String message, Object data) {
                prgDlg.dismiss();
                if (success) {
                    Toast.makeText(RegisterActivity.this, successText, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(RegisterActivity.this, message == null ? getString(R.string.server_error) : message, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
