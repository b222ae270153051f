/*
 * Card view that explains auto-revoked permissions. It fills its layout in setupView with a
 * settings name chosen by Android version, and wires its links to the card holder found by the
 * base class. Dismiss and open-settings taps go to that holder, and a popup menu offers a help
 * page.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

public class AutoRevokeCardView extends CustomCardView {

    private static final Uri HELP_URL = Uri.parse("https://help.example/faqs/auto-revoke-permissions/");

    /**
     * Returns true only for the learn-more item, which consumes that click; other items return
     * false.
     */
    private final PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        if (item.getItemId() == R.id.messages_missing_learn_more) {
            var context = getContext();
            try {
                // Any failure to start a viewer, such as no app handling the link, is logged
                // instead of propagating.
                context.startActivity(new Intent(Intent.ACTION_VIEW, HELP_URL));
            } catch (Exception e) {
                LogHelper.logError(context, "Could not open help", e);
            }
            return true;
        }

        return false;
    };

    public AutoRevokeCardView(Context context) {
        super(context);
    }

    public AutoRevokeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No visibility or refresh work is needed because the card's content is fixed once it is set
     * up.
     */
    @Override
    void onShow() {
    }

    @Override
    void onHide() {
    }

    @Override
    public void updateDisplay() {
    }

    @Override
    protected void setupView(Context context) {
        // Runs from the base constructor, before this class's field initializers, so
        // mOnMenuItemClickListener is still null here.
        inflate(context, R.layout.auto_revoke_card_view, this);
        ((TextView) findViewById(R.id.auto_revoke_description_textView))
                .setText(context.getString(R.string.auto_revoke_card_description,
                        context.getString(SdkHelper.hasAndroid12() ?
                                R.string.auto_revoke_settings_name_12 : R.string.auto_revoke_settings_name_11)));
        findViewById(R.id.auto_revoke_dismiss_textView).setOnClickListener(
                view -> getCardHolder().dismissAutoRevokeCardView());
        findViewById(R.id.auto_revoke_settings_textView).setOnClickListener(
                view -> getCardHolder().openAutoRevokeSettings());

        var popupMenuImageView = findViewById(R.id.auto_revoke_popup_menu_imageView);
        var popupMenu = new PopupMenu(context, popupMenuImageView);
        popupMenu.inflate(R.menu.messages_missing_items);

        popupMenuImageView.setOnClickListener(view -> {
            // Attached at click time because the listener field is only assigned after setupView
            // returns.
            popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);

            popupMenu.show();
        });
    }
}
