/*
 * Shows the text passed in the "exception_msg" extra in a single TextView.
 */
package com.belretra.traffic.view.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belretra.traffic.shareflow.R;

public class ExceptionMsgActivity extends AppCompatActivity {
    private TextView textView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_msg);
        textView = findViewById(R.id.textview);
        // A missing extra gives null, which the TextView shows as empty text.
        String msg = getIntent().getStringExtra("exception_msg");
        textView.setText(msg);
    }
}
