/*
 * Draws backup files and folders as list rows, reusing each inflated row through a view holder
 * stored in its tag. Folders show a folder icon and a "folder" subtitle, with details, checkbox
 * and highlight hidden. Files show the backup date as title, the file name as subtitle, an icon
 * chosen by content, the record count and size, a checkbox in MULTIPLE mode, and a highlight label
 * and background on the row at the position given to setLatestFilePosition when highlighting is
 * on. In search mode, files with a wrong password or no backup mode are disabled both through
 * isEnabled and on their checkbox. Because rows are recycled between folders and files, each
 * branch resets the views the other branch changes.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.util.List;

public class BackupFileListAdapter extends ArrayAdapter<BackupFile> {
    /**
     * Selection modes passed to the constructor; only MULTIPLE and DISABLED change how rows are
     * drawn here.
     */
    public static final int NONE = 0;
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;
    public static final int DISABLED = 3;

    @IntDef({NONE, SINGLE, MULTIPLE, DISABLED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FileSelectionMode {
    }


    private int mViewResourceId;

    private LayoutInflater mInflater;

    private @FileSelectionMode
    int mSelectionMode;
    private boolean mHighlightLatest;
    private @ColorInt int mHighlightBackgroundColor;
    private DateFormat mDateFormat;
    private boolean mForSearch;
    /**
     * INVALID_POSITION until setLatestFilePosition is called, so no row is highlighted before a
     * caller supplies the position.
     */
    private int mLatestFilePosition = AdapterView.INVALID_POSITION;


    public BackupFileListAdapter(final Context context,
                                 final int textViewResourceId,
                                 final List<BackupFile> objects,
                                 final @FileSelectionMode int selectionMode,
                                 final boolean highlightLatest,
                                 final boolean forSearch) {
        super(context, textViewResourceId, objects);

        mInflater = LayoutInflater.from(context);
        mViewResourceId = textViewResourceId;
        mSelectionMode = selectionMode;
        mDateFormat = Common.getDateTimeFormatToUse(context);
        mHighlightLatest = highlightLatest;
        mHighlightBackgroundColor = Common.getThemeColor(context, R.attr.highlightedFileBackground);
        mForSearch = forSearch;
    }

    public void setLatestFilePosition(final int latestFilePosition) {
        mLatestFilePosition = latestFilePosition;
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, final @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);

            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.TitleTextView = convertView.findViewById(R.id.backup_list_row_title_textView);
            holder.SubTitleTextView = convertView.findViewById(R.id.backup_list_row_subtitle_textView);
            // The checkbox, details and highlight views may be absent from the row layout passed
            // in, in which case findViewById leaves them null; they are null-checked before every
            // use.
            holder.CheckedTextView = convertView.findViewById(R.id.list_item_checkedTextView);
            holder.IconImageView = convertView.findViewById(R.id.backup_list_row_imageView);
            holder.DetailsTextView = convertView.findViewById(R.id.backup_list_row_details_textView);
            holder.HighlightTextView = convertView.findViewById(R.id.backup_list_row_highlight_textView);
            // The title's original colours, size and typeface are captured from the fresh layout
            // so a recycled row whose title was restyled for a folder can be reset when it later
            // shows a file.
            holder.TitleTextColors = holder.TitleTextView.getTextColors();
            holder.TitleTextSize = holder.TitleTextView.getTextSize();
            holder.TitleTypeface = holder.TitleTextView.getTypeface();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BackupFile item = getItem(position);

        if (item != null) {
            if (item.isFolder()) {
                holder.TitleTextView.setText(item.getFileName());
                holder.IconImageView.setImageResource(Common.getThemeDrawable(getContext(), R.attr.folderIcon));
                holder.IconImageView.setVisibility(View.VISIBLE);

                if (holder.CheckedTextView != null) {
                    holder.CheckedTextView.setVisibility(View.GONE);
                }

                holder.SubTitleTextView.setText(R.string.folder);

                if (holder.DetailsTextView != null) {
                    holder.DetailsTextView.setVisibility(View.GONE);
                }

                if (holder.HighlightTextView != null) {
                    holder.HighlightTextView.setVisibility(View.GONE);
                }

                // In DISABLED mode folder titles are restyled with ListItemTitle; the file branch
                // restores the saved styling so this does not carry over.
                if (mSelectionMode == DISABLED) {
                    //noinspection deprecation
                    holder.TitleTextView.setTextAppearance(getContext(), R.style.ListItemTitle);
                }

                // Folders never keep a highlight; the background is cleared only when highlighting
                // is on, because only then can a recycled row carry the highlight colour.
                if (mHighlightLatest) {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.TitleTextView.setText(mDateFormat.format(item.getBackupDate()));
                holder.SubTitleTextView.setText(item.getFileName());

                if (mSelectionMode == DISABLED) {
                    holder.TitleTextView.setTextColor(holder.TitleTextColors);
                    holder.TitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.TitleTextSize);
                    holder.TitleTextView.setTypeface(holder.TitleTypeface);
                }

                // Calls take priority over messages; with neither, an icon is still set but made
                // INVISIBLE so the row keeps its layout space.
                if (item.hasCalls()) {
                    holder.IconImageView.setImageResource(R.drawable.ic_calls_complete);
                    holder.IconImageView.setVisibility(View.VISIBLE);
                } else if (item.hasMessages()) {
                    holder.IconImageView.setImageResource(R.drawable.ic_messages_complete);
                    holder.IconImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.IconImageView.setImageResource(R.drawable.ic_messages_complete);
                    holder.IconImageView.setVisibility(View.INVISIBLE);
                }

                if (holder.CheckedTextView != null) {
                    if (mSelectionMode == MULTIPLE) {
                        // In search mode the checkbox is disabled for the same files that
                        // isEnabled rejects, those with a wrong password or no backup mode.
                        if (mForSearch && (item.hasWrongPassword() || item.getBackupMode() == null)) {
                            holder.CheckedTextView.setEnabled(false);
                        } else {
                            holder.CheckedTextView.setEnabled(true);
                        }

                        holder.CheckedTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.CheckedTextView.setVisibility(View.GONE);
                    }
                }

                if (holder.DetailsTextView != null) {
                    String details = item.getRecordsCountForDisplay();

                    // With no record count the details show the size alone; otherwise the count
                    // and size are joined through the one_dash_two format string.
                    if (TextUtils.isEmpty(details)) {
                        holder.DetailsTextView.setText(item.getSize());
                    } else {
                        holder.DetailsTextView.setText(String.format(getContext().getString(R.string.one_dash_two), details, item.getSize()));
                    }

                    holder.DetailsTextView.setVisibility(View.VISIBLE);
                }

                // Only the row at mLatestFilePosition, and only with highlighting on, gets the
                // label and the highlight background; every other file row is set transparent.
                boolean highlighted = (mHighlightLatest && position == mLatestFilePosition);

                if (holder.HighlightTextView != null) {
                    if (highlighted) {
                        holder.HighlightTextView.setVisibility(View.VISIBLE);
                        holder.HighlightTextView.setText(R.string.most_recent_backup);
                    } else {
                        holder.HighlightTextView.setVisibility(View.GONE);
                    }
                }

                if (highlighted) {
                    convertView.setBackgroundColor(mHighlightBackgroundColor);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } else {
            // A null item only clears the background; the other views keep whatever the recycled
            // row last showed.
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(final int position) {
        // In search mode, a row whose file has a wrong password or no backup mode cannot be
        // clicked; rows with a null item and all rows outside search fall back to the ArrayAdapter
        // default.
        if (mForSearch) {
            BackupFile item = getItem(position);

            if (item != null) {
                return !item.hasWrongPassword() && item.getBackupMode() != null;
            }
        }

        return super.isEnabled(position);
    }

    /**
     * Row views plus the title's initial styling, kept in the row's tag so recycled rows skip
     * findViewById and can restore the title.
     */
    private class ViewHolder {
        public TextView TitleTextView;
        public TextView SubTitleTextView;
        public TextView DetailsTextView;
        public TextView HighlightTextView;
        public ImageView IconImageView;
        public CheckedTextView CheckedTextView;
        public ColorStateList TitleTextColors;
        public float TitleTextSize;
        public Typeface TitleTypeface;
    }
}
