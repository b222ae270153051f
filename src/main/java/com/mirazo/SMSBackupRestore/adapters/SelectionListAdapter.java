package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;

import java.util.List;

/**
 * Rows of the settings pickers (layout simple_two_line_list_row): a title, a subtitle (hidden when
 * the picker has none) and a check mark on the row that is chosen now.
 */
public class SelectionListAdapter extends ArrayAdapter<String> {
	private final List<String> mSubtitles;
	private final int mSelectedPosition;

	public SelectionListAdapter(Context context, List<String> titles, List<String> subtitles, int selectedPosition) {
		super(context, R.layout.simple_two_line_list_row, R.id.simple_two_line_list_row_title_textView, titles);
		mSubtitles = subtitles;
		mSelectedPosition = selectedPosition;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView subtitle = view.findViewById(R.id.simple_two_line_list_row_subtitle_textView);
		if (mSubtitles == null) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(mSubtitles.get(position));
		}
		view.findViewById(R.id.simple_two_line_list_row_selected_imageView)
				.setVisibility(position == mSelectedPosition ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
