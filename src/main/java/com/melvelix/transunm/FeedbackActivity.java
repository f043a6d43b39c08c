/*
 * Collects a comment and a phone number, checks both locally, and sends them through Api.Feedback.
 * A progress dialog covers the request, and the screen closes only when the server reports
 * success.
 */
package com.melvelix.transunm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvelix.transunm.util.Api;

public class FeedbackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);
        // The screen stays on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Button btn=(Button)findViewById(R.id.btnBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public void onSubmitClicked(View view) {
        final String comment = ((EditText) findViewById(R.id.et_comment)).getEditableText().toString();
        String mobile = ((EditText) findViewById(R.id.et_mobile)).getEditableText().toString();

        // Fields are checked in order, so only the first field that fails gets focus. The comment
        // must be non-empty, and the phone needs at least 7 characters, so a 6-character entry is
        // rejected.
        if(comment==null||comment.length()<1) {
            Toast.makeText(this,getString(R.string.feedback_comment), Toast.LENGTH_LONG).show();
            findViewById(R.id.et_comment).requestFocus();
        } else if(mobile==null||mobile.length()<7) {
            Toast.makeText(this,getString(R.string.str_error_nophone), Toast.LENGTH_LONG).show();
            findViewById(R.id.et_mobile).requestFocus();
        } else {
            final ProgressDialog prgDlg = ProgressDialog.show(this,null,getString(R.string.server_submiting));

            Api.Feedback(mobile, comment, new Api.IListener() {
                @Override
                public void onResult(boolean success, String message, Object obj) {
                    // The dialog closes in both branches. On failure, a null server message is
                    // replaced with the generic server error text.
                    prgDlg.dismiss();
                    if (success) {
                        Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if(message==null) message=getString(R.string.server_error);
                        Toast.makeText(FeedbackActivity.this,message,Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
