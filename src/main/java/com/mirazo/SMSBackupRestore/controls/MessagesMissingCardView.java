/*
 * Shows a dismissable card about messages that are missing after a restore, with shortcuts to the
 * settings of a messaging app and to a help page. setupView inflates the layout and connects three
 * controls. The dismiss text asks the card holder to remove the card, the settings text opens the
 * app settings screen, and an overflow icon opens a popup menu whose only handled item opens the
 * help page. The card keeps no state, so updateDisplay, onShow and onHide do nothing.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class MessagesMissingCardView extends CustomCardView {

   /**
    * Help page opened by the learn more menu item.
    */
   private static final Uri HELP_URL = Uri.parse(
         "https://support.example/ufaqs/i-just-performed-a-restore-but-the-messages-app-does-not-show-any-messages-how-do-i-fix-this/");

   public MessagesMissingCardView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public MessagesMissingCardView(Context context) {
      super(context);
   }

   @Override
   public void updateDisplay() {
      // Do nothing
   }

   @Override
   void onHide() {
      // Do nothing
   }

   @Override
   void onShow() {
      // Do nothing
   }

   @Override
   protected void setupView(final Context context) {
      FrameLayout.inflate(context, R.layout.messages_missing_card_view, this);

      TextView dismiss = findViewById(R.id.messages_missing_dismiss_textView);
      dismiss.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            getCardHolder().dismissMessagesMissingCardView();
         }
      });

      TextView messagesSettings = findViewById(R.id.messages_missing_settings_textView);
      messagesSettings.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Context context = getContext();
            // Any failure to start the settings activity is logged and ignored, so the tap has no
            // effect instead of crashing.
            try {
               context.startActivity(Common.createSettingsIntent("com.google.android.apps.messaging"));
            } catch (Exception exception) {
               LogHelper.logError(context, "failed to open messages settings", exception);
            }
         }
      });

      ImageView imageView = findViewById(R.id.messages_missing_popup_menu_imageView);
      // The popup is created once here and shown again on each icon tap.
      final PopupMenu popup = new PopupMenu(context, imageView);
      popup.inflate(R.menu.messages_missing_items);
      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            popup.setOnMenuItemClickListener(mOnMenuItemClickListener);
            popup.show();
         }
      });
   }

   private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
         switch (item.getItemId()) {
            // Learn more opens the help page in a viewer; if starting it fails, the error is only
            // logged. The menu still reports the item as handled.
            case R.id.messages_missing_learn_more:
               Context context = getContext();
               try {
                  context.startActivity((new Intent(Intent.ACTION_VIEW, HELP_URL)));
               } catch (Exception exception) {
                  LogHelper.logError(context, "Could not open help", exception);
               }
               return true;
            default:
               // Returning false leaves any other item unhandled by this listener.
               return false;
         }
      }
   };
}
