package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.List;

/**
 * Lists call log records: the calls of one contact, search results, or calls that a restore
 * reported as invalid. Each row shows the call type icon, the number (or contact), the date, the
 * duration and, when asked for, the backup file it comes from.
 */
public class CallsAdapter extends ArrayAdapter<CallDetail> {
    private final LayoutInflater mInflater;
    private final DateFormat mDateFormat;
    private final boolean mShowContactName;
    private final boolean mUnknownNumbers;
    private final boolean mShowFileName;

    /**
     * @param showContactName Rows name the contact of their call, for lists that mix contacts.
     * @param unknownNumbers  The calls may have no usable number; rows without one show the kind
     *                        of call instead.
     * @param showFileName    Rows name the backup file of their call, for lists that mix several
     *                        files.
     */
    public CallsAdapter(final Context context,
                        final List<CallDetail> objects,
                        final boolean showContactName,
                        final boolean unknownNumbers,
                        final boolean showFileName) {
        super(context, R.layout.calls_details_row, objects);

        mInflater = LayoutInflater.from(context);
        mDateFormat = Common.getDateTimeFormatToUse(context);
        mShowContactName = showContactName;
        mUnknownNumbers = unknownNumbers;
        mShowFileName = showFileName;
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, final @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.calls_details_row, parent, false);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.TypeImageView = convertView.findViewById(R.id.call_details_type_imageView);
            holder.NumberTextView = convertView.findViewById(R.id.call_details_number_textView);
            holder.DateTextView = convertView.findViewById(R.id.call_details_date_textView);
            holder.DurationTextView = convertView.findViewById(R.id.call_details_duration_textView);
            holder.FileTextView = convertView.findViewById(R.id.call_details_file_textView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CallDetail item = getItem(position);

        // Rows are recycled, so every view is set for every item.
        if (item != null) {
            Context context = getContext();

            // Only incoming, outgoing and missed calls have an icon.
            switch (item.getCallType()) {
                case CallLog.Calls.INCOMING_TYPE:
                    holder.TypeImageView.setImageResource(R.drawable.ic_call_received_black);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    holder.TypeImageView.setImageResource(R.drawable.ic_call_made_black);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    holder.TypeImageView.setImageResource(R.drawable.ic_call_missed_black);
                    break;
                default:
                    holder.TypeImageView.setImageDrawable(null);
                    break;
            }

            if (mUnknownNumbers && Common.isUnknownNumber(item.getNumber())) {
                holder.NumberTextView.setText(getCallTypeText(context, item.getCallType()));
            } else if (mShowContactName && !TextUtils.isEmpty(item.getName())
                    && !item.getName().equals("(Unknown)")) {
                // "(Unknown)" is the name ContactsHelper gives a number that has no contact.
                holder.NumberTextView.setText(item.getName());
            } else {
                holder.NumberTextView.setText(item.getNumberForDisplay(context));
            }

            holder.DateTextView.setText(mDateFormat.format(item.getDate()));

            int duration = (int) item.getDuration();
            holder.DurationTextView.setText(context.getResources().getQuantityString(
                    R.plurals.number_of_seconds, duration, duration));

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

    private static String getCallTypeText(final Context context, final int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                return context.getString(R.string.incoming_call);
            case CallLog.Calls.OUTGOING_TYPE:
                return context.getString(R.string.outgoing_call);
            case CallLog.Calls.MISSED_TYPE:
                return context.getString(R.string.missed_call);
            default:
                return context.getString(R.string.unknown);
        }
    }

    private class ViewHolder {
        ImageView TypeImageView;
        TextView NumberTextView;
        TextView DateTextView;
        TextView DurationTextView;
        TextView FileTextView;
    }
}
