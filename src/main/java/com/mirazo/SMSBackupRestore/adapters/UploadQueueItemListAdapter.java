/*
 * Draws upload queue items as rows: the date as title, the file path's last segment as subtitle,
 * an icon and record count by content type, the size, and a label for the target cloud service.
 * Each row shows either a selection checkbox or, when selection is off and error images are on, an
 * icon for the result of the last upload attempt. The two are kept apart: the constructor turns
 * error images on exactly when selection is off, and turning selection on turns error images off.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.text.DateFormat;
import java.util.List;

public class UploadQueueItemListAdapter extends ArrayAdapter<UploadQueueItem> {
    private int mViewResourceId;
    private LayoutInflater mInflater;
    private DateFormat mDateFormat;
    private boolean mAllowSelection;
    private boolean mShowErrorTypeImage;

    public UploadQueueItemListAdapter(final Context context,
                                      final List<UploadQueueItem> objects,
                                      final boolean allowSelection) {
        super(context, R.layout.upload_queue_item_row, objects);

        mInflater = LayoutInflater.from(context);
        mViewResourceId = R.layout.upload_queue_item_row;
        mDateFormat = Common.getDateTimeFormatToUse(context);
        mAllowSelection = allowSelection;
        // Error images start on only when selection is off, since the checkbox and the error image
        // take the same role in the row.
        mShowErrorTypeImage = !allowSelection;
    }

    /**
     * Turning selection on also turns error images off; turning it off leaves that flag unchanged,
     * so a caller that wants error images again must call setShowErrorTypeImage.
     */
    public void setAllowSelection(final boolean allowSelection) {
        mAllowSelection = allowSelection;

        if (allowSelection) {
            mShowErrorTypeImage = false;
        }
    }

    public void setShowErrorTypeImage(final boolean showErrorTypeImage) {
        mShowErrorTypeImage = showErrorTypeImage;
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, final @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.TitleTextView =
                    convertView.findViewById(R.id.upload_queue_item_row_title_textView);
            holder.SubTitleTextView =
                    convertView.findViewById(R.id.upload_queue_item_row_subtitle_textView);
            holder.CheckedTextView = convertView.findViewById(R.id.list_item_checkedTextView);
            holder.IconImageView = convertView.findViewById(R.id.upload_queue_item_row_imageView);
            holder.DetailsTextView =
                    convertView.findViewById(R.id.upload_queue_item_row_details_textView);
            holder.CloudTextView = convertView.findViewById(R.id.upload_queue_item_row_cloud_textView);
            holder.ErrorTypeImageView =
                    convertView.findViewById(R.id.upload_queue_item_row_error_type_imageView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UploadQueueItem item = getItem(position);

        if (item != null) {
            Context context = getContext();
            String cloudDetails;
            holder.TitleTextView.setText(mDateFormat.format(item.getDate()));

            // The path is parsed as a Uri only to take its last segment; "/a/b/backup.xml" shows
            // as "backup.xml".
            Uri uri = Uri.parse(item.getFilePath());
            holder.SubTitleTextView.setText(uri.getLastPathSegment());

            int records = item.getRecords();

            if (item.hasCalls()) {
                holder.IconImageView.setImageResource(R.drawable.ic_calls_complete);
                // The record count serves both as the plural selector and as the number placed
                // into the string.
                cloudDetails =
                        context.getResources()
                               .getQuantityString(R.plurals.number_of_calls,
                                                  records,
                                                  records);
            } else if (item.hasMessages()) {
                holder.IconImageView.setImageResource(R.drawable.ic_messages_complete);
                cloudDetails =
                        context.getResources()
                               .getQuantityString(R.plurals.number_of_messages,
                                                  records,
                                                  records);
            } else {
                holder.IconImageView.setImageDrawable(null);
                cloudDetails = null;
            }

            // With zero or fewer records only the size is shown; otherwise the count text and size
            // are joined through the one_dash_two format string.
            if (records <= 0) {
                holder.DetailsTextView.setText(StorageHelper.getSizeDisplay(item.getSize()));
            } else {
                holder.DetailsTextView.setText(context.getString(R.string.one_dash_two,
                                                                 cloudDetails,
                                                                 StorageHelper.getSizeDisplay(item
                                                                                                      .getSize())));
            }

            String cloud;

            // The stored cloud type name picks a localized label; any name not listed here shows
            // the email label.
            switch (item.getCloudType()) {
                case "Dropbox":
                    cloud = getContext().getString(R.string.dropbox);
                    break;
                case "OneDrive":
                    cloud = getContext().getString(R.string.one_drive);
                    break;
                case "WebDAV":
                    cloud = getContext().getString(R.string.web_dav);
                    break;
                case "GoogleDrive":
                    cloud = getContext().getString(R.string.google_drive);
                    break;
                default:
                    cloud = getContext().getString(R.string.email);
                    break;
            }

            // Selection wins over error images; with both off, the checkbox and the error image
            // are hidden.
            if (mAllowSelection) {
                holder.CheckedTextView.setVisibility(View.VISIBLE);
                holder.ErrorTypeImageView.setVisibility(View.GONE);
            } else if (mShowErrorTypeImage) {
                holder.CheckedTextView.setVisibility(View.GONE);
                final String lastTryResult = item.getLastTryResult();

                if (lastTryResult == null) {
                    holder.ErrorTypeImageView.setVisibility(View.GONE);
                } else {
                    holder.ErrorTypeImageView.setVisibility(View.VISIBLE);

                    // "network" shows the info icon, while "settings" and "unknown" show the error
                    // icon.
                    switch (lastTryResult) {
                        case "network":
                            holder.ErrorTypeImageView.setImageResource(Common.getThemeDrawable(getContext(),
                                                                                               R.attr.queueInfoIcon));
                            break;
                        case "settings":
                        case "unknown":
                            holder.ErrorTypeImageView.setImageResource(Common.getThemeDrawable(getContext(),
                                                                                               R.attr.queueErrorIcon));
                            break;
                    }
                }
            } else {
                holder.CheckedTextView.setVisibility(View.GONE);
                holder.ErrorTypeImageView.setVisibility(View.GONE);
            }

            holder.CloudTextView.setText(cloud);
        }
        return convertView;
    }

    /**
     * Row views found once per inflated row and kept in its tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        TextView SubTitleTextView;
        TextView DetailsTextView;
        TextView CloudTextView;
        TextView TitleTextView;
        ImageView ErrorTypeImageView;
        ImageView IconImageView;
        CheckedTextView CheckedTextView;
    }
}
