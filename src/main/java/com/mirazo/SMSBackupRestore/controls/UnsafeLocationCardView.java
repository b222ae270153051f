/*
 * Card that warns about the backup location. Its action text asks the card holder to change the
 * backup location, and its overflow menu either dismisses the card through the holder or opens
 * help. onShow, onHide and updateDisplay do nothing, so the card's content is fixed once setupView
 * has run.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

public class UnsafeLocationCardView extends CustomCardView {

    /**
     * Returns true only for the two known items, so any other menu item is reported as not
     * handled.
     */
    private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.unsafe_location_menu_dismiss:
                    getCardHolder().dismissUnsafeLocationCard();
                    return true;
                case R.id.unsafe_location_menu_learn_more:
                    Common.openHelp(getContext());
                    return true;
            }

            return false;
        }
    };

    public UnsafeLocationCardView(Context context) {
        super(context);
    }

    public UnsafeLocationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupView(Context context) {
        // Inflates the layout straight into this card, so the findViewById calls below search the
        // card's own children.
        FrameLayout.inflate(context, R.layout.unsafe_location_card_view, this);

        TextView changeRepositoryActionTextView = findViewById(R.id.unsafe_location_action_textView);
        changeRepositoryActionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCardHolder().changeBackupLocation(true);
            }
        });

        ImageView popupMenuImageView = findViewById(R.id.unsafe_location_popup_menu_imageView);
        // The menu is built once per card and reused on each tap; the listener is set again before
        // every show.
        PopupMenu popupMenu = new PopupMenu(context, popupMenuImageView);
        popupMenu.inflate(R.menu.unsafe_location_items);

        popupMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupMenu.setOnMenuItemClickListener(mOnMenuItemClickListener);
                popupMenu.show();
            }
        });
    }

    /**
     * Nothing is shown that depends on state, so there is nothing to refresh or release.
     */
    @Override
    void onHide() {
        // Do nothing!

    }

    @Override
    void onShow() {
        // Do nothing!
    }

    @Override
    public void updateDisplay() {
        // Do nothing!
    }
}
