/*
 * Feedback form that caps the text at 140 weighted characters, counting ASCII as half, and shows
 * how many remain. Its text watcher enables submit only for non-empty text, trims overflow at the
 * cursor and refreshes the counter. Submit sends the text through ApiService.submitFeedback, with
 * a loading dialog while the request runs and a Snackbar for the result.
 */
package com.belretra.traffic.view.activities;

import android.app.Dialog;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private EditText feedbackEdit;
    private TextView countView;
    private Button submitButton;

    private Dialog loadingDialog2;

    private TextWatcher textWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtils.isEmpty(feedbackEdit.getText().toString())) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
            selectionStart = feedbackEdit.getSelectionStart();
            selectionEnd = feedbackEdit.getSelectionEnd();
            // The watcher detaches itself so that its own delete and setText do not call it again,
            // and reattaches afterwards.
            feedbackEdit.removeTextChangedListener(textWatcher);
            // Removes the character just before the cursor until the text fits. Example: at 140
            // full characters, typing one more CJK character gives 141, and one delete brings it
            // back to 140.
            while (countChars(s.toString()) > 140) {
                s.delete(selectionStart - 1, selectionEnd);
                selectionStart--;
                selectionEnd--;
            }
            feedbackEdit.setText(s);
            // Restores the cursor, moved back by the number of characters removed.
            feedbackEdit.setSelection(selectionStart);
            feedbackEdit.addTextChangedListener(textWatcher);

            updateRemainingCount();
        }
    };

    // ASCII characters count as half a character
    private long countChars(CharSequence seq) {
        // Example: 3 ASCII letters sum to 1.5 and round to 2. 279 ASCII letters give 139.5, which
        // rounds to 140 and is allowed, while 281 give 140.5, which rounds to 141 and is trimmed.
        // Code 0, code 127 and each half of a surrogate pair count as a full character.
        double count = 0;
        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            if (0 < c && c < 127) {
                count += 0.5;
            } else {
                count++;
            }
        }
        return Math.round(count);
    }

    private void submitFeedback() {
        ApiService.submitFeedback(feedbackEdit.getText().toString(), new ApiCallback() {
            @Override
            public void onStart() {
                // Hiding this dialog is left to onFinish.
                showLoading("正在提交您的宝贵意见！");
            }

            @Override
            public void onSuccess(JSONObject rootData) {
                Snackbar.make(submitButton, "提交成功，非常感谢", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                dismissLoading();
            }

            @Override
            protected void onError() {
                // errorMsg is inherited from ApiCallback; both Snackbars anchor to the submit
                // button.
                Snackbar.make(submitButton, errorMsg, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("意见反馈");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        feedbackEdit = findView(R.id.edit_feedback_content);
        countView = findView(R.id.tv_count);
        submitButton = findView(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        feedbackEdit.addTextChangedListener(textWatcher);
        // Puts the cursor after any existing text.
        feedbackEdit.setSelection(feedbackEdit.length());

        countView = findViewById(R.id.tv_count);

        updateRemainingCount();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }
        super.onDestroy();
    }

    private void updateRemainingCount() {
        // Trimming keeps the count at or below 140, so this shows 0 or more.
        countView.setText(String.valueOf(140 - currentCharCount()));
    }

    private long currentCharCount() {
        return countChars(feedbackEdit.getText().toString());
    }
}
