package com.melvelix.transunm;

import android.view.View;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;

/**
 * Sets a new password for a forgotten one: the pin sent to the account's phone stands for the old
 * password.
 */
public class ResetpasswordActivity extends RegisterActivity {
    {
        reset = true;
    }

    @Override
    public void onSubmitClicked(View view) {
        if (!filled(R.id.input_name, R.id.input_rollno, R.id.input_phone, R.id.input_pin, R.id.input_newpwd, R.id.input_confirmpwd)) return;
        if (!text(R.id.input_newpwd).equals(text(R.id.input_confirmpwd))) {
            Toast.makeText(this, getString(R.string.str_error_comfirmerror), Toast.LENGTH_LONG).show();
            findViewById(R.id.input_confirmpwd).requestFocus();
            return;
        }
        Api.ResetPassword(text(R.id.input_name), text(R.id.input_newpwd), text(R.id.input_pin), submitted(R.string.str_resetpwd_sucess));
    }
}
