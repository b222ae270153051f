package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.List;

/**
 * Lists messages: the messages of one conversation, search results, or messages that a backup or
 * restore reported as invalid. Each row shows who sent the message (or to whom it went), its date,
 * its text, a hint when it has attachments and, when asked for, the backup file it comes from.
 */
public class MessageAdapter extends ArrayAdapter<Message> {
    private final LayoutInflater mInflater;
    private final DateFormat mDateFormat;
    private final String mContactName;
    private final boolean mInvalidMessages;
    private final boolean mShowFileName;

    /**
     * @param contactName     Name shown for received messages that carry no sender name (the
     *                        conversation's contact), or null to use each message's own name or
     *                        number; with a name, sent messages are only marked as sent.
     * @param invalidMessages The messages were rejected by a backup or restore: they are shown as
     *                        stored, without attachments and without a date when they have none.
     * @param showFileName    Rows name the backup file of their message, for lists that mix
     *                        several files.
     */
    public MessageAdapter(final Context context,
                          final List<Message> objects,
                          final String contactName,
                          final boolean invalidMessages,
                          final boolean showFileName) {
        super(context, R.layout.message_row, objects);

        mInflater = LayoutInflater.from(context);
        mDateFormat = Common.getDateTimeFormatToUse(context);
        mContactName = contactName;
        mInvalidMessages = invalidMessages;
        mShowFileName = showFileName;
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, final @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.message_row, parent, false);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.SenderTextView = convertView.findViewById(R.id.message_sender_textView);
            holder.DateTextView = convertView.findViewById(R.id.message_date_textView);
            holder.BodyTextView = convertView.findViewById(R.id.message_body_textView);
            holder.MmsTapTextView = convertView.findViewById(R.id.message_mms_tap_textView);
            holder.FileTextView = convertView.findViewById(R.id.message_file_textView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Message item = getItem(position);

        // Rows are recycled, so every view is set for every item.
        if (item != null) {
            holder.SenderTextView.setText(getSenderText(item));

            long date = item.getDate();
            if (mInvalidMessages && date <= 0) {
                holder.DateTextView.setText("");
            } else {
                holder.DateTextView.setText(mDateFormat.format(date));
            }

            holder.BodyTextView.setText(item.getBody() == null ? "" : item.getBody());

            holder.MmsTapTextView.setVisibility(!mInvalidMessages && item.hasAttachments() ? View.VISIBLE : View.GONE);

            BackupFile backupFile = item.getBackupFile();
            if (mShowFileName && backupFile != null) {
                holder.FileTextView.setText(backupFile.getFileName());
                holder.FileTextView.setVisibility(View.VISIBLE);
            } else {
                holder.FileTextView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Type "1" is received, "2" sent and "3" a draft, as in the backups.
     */
    private String getSenderText(final Message message) {
        Context context = getContext();
        String nameOrNumber = message.getNameOrNumber();

        if (mInvalidMessages) {
            return nameOrNumber;
        }

        if ("3".equals(message.getMessageType())) {
            return context.getString(R.string.message_type_draft);
        }

        if (message.isIncoming()) {
            // A name from the message itself (a group message's sender) wins over the contact.
            if (!TextUtils.isEmpty(message.getSenderName()) || TextUtils.isEmpty(mContactName)) {
                return nameOrNumber;
            }
            return mContactName;
        }

        if (!TextUtils.isEmpty(mContactName) || TextUtils.isEmpty(nameOrNumber)) {
            return context.getString(R.string.message_type_sent);
        }
        return context.getString(R.string.to_something, nameOrNumber);
    }

    private class ViewHolder {
        TextView SenderTextView;
        TextView DateTextView;
        TextView BodyTextView;
        TextView MmsTapTextView;
        TextView FileTextView;
    }
}
