/*
 * Shows a fixed privacy notice card whose two links hand off to the card holder: one dismisses the
 * card and the other opens the privacy policy. The card keeps no state of its own, so its display
 * and visibility hooks do nothing.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mirazo.SMSBackupRestore.R;

public class PrivacyPolicyCardView extends CustomCardView {
    public PrivacyPolicyCardView(Context context) {
        super(context);
    }

    public PrivacyPolicyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The card has no fields that change, so there is nothing to refresh.
     */
    @Override
    public void updateDisplay() {

    }

    @Override
    protected void setupView(Context context) {
        FrameLayout.inflate(context, R.layout.privacy_policy_card_view, this);
        findViewById(R.id.privacy_card_dismiss_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardHolder().dismissPrivacyCardView();
            }
        });
        findViewById(R.id.privacy_card_learn_more_textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardHolder().openPrivacyPolicy();
            }
        });
    }

    @Override
    void onShow() {

    }

    @Override
    void onHide() {

    }
}
