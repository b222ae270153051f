/*
 * Base adapter that wraps each subclass row layout inside a shared row holding an options icon. On
 * a new row the subclass layout is inflated into a ViewStub and the icon is set up; on every call,
 * new or recycled, populateRowView fills the row for its position. Tapping the icon opens the icon
 * view's context menu unless the icon is hidden.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mirazo.SMSBackupRestore.R;

import java.util.List;

public abstract class OptionedArrayAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater mInflater;
    private int mRowResourceId;
    private boolean mHideMenuIcon;

    public OptionedArrayAdapter(final Context context,
                                final int rowResourceId,
                                final List<T> items) {
        super(context, rowResourceId, items);

        this.mInflater = LayoutInflater.from(context);
        mRowResourceId = rowResourceId;
    }

    /**
     * Same as the three-argument constructor, but can hide the options icon on every row.
     */
    public OptionedArrayAdapter(final Context context,
                                final int rowResourceId,
                                final List<T> items,
                                final boolean hideMenuIcon) {
        this(context, rowResourceId, items);
        mHideMenuIcon = hideMenuIcon;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.optioned_row_layout, parent, false);

            ViewStub stub = convertView.findViewById(R.id.optioned_list_row_viewstub);
            // The stub is filled only when the row is new; a recycled row already contains the
            // inflated subclass layout, since an inflated stub replaces itself.
            stub.setLayoutResource(mRowResourceId);
            stub.inflate();

            ImageView optionsImageView = convertView.findViewById(R.id.optioned_list_row_context_menu_imageView);
            if (mHideMenuIcon) {
                // INVISIBLE keeps the icon's space so row contents still line up, and the listener
                // is dropped so the hidden icon cannot open a menu.
                optionsImageView.setVisibility(View.INVISIBLE);
                optionsImageView.setOnClickListener(null);
            } else {
                optionsImageView.setVisibility(View.VISIBLE);
                optionsImageView.setOnClickListener(mOptionsImageClickLister);
            }
        }

        // Called for both new and recycled rows, so subclasses must set every view they use rather
        // than rely on defaults.
        populateRowView(convertView, getItem(position), position);

        return convertView;
    }

    /**
     * One listener shared by every row's options icon; it opens the context menu for whichever
     * icon was tapped.
     */
    private View.OnClickListener mOptionsImageClickLister = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            view.showContextMenu();
        }
    };

    protected abstract void populateRowView(View convertView, T item, final int position);
}
