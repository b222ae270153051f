/*
 * Combines an icon, a title and a description from one layout into a single view configured from
 * XML attributes. The setters later replace the title or description text, and each does nothing
 * if the layout lacks that view.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.Common;

public class FeatureButton extends RelativeLayout {


    /**
     * Only the attribute-set constructor exists, so the view is built with attributes, as from
     * XML; setup runs right after the super call.
     */
    public FeatureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }

    public void setDescription(@StringRes int resId) {
        TextView descriptionTextView = findViewById(R.id.feature_button_description_textView);
        if (descriptionTextView != null) {
            descriptionTextView.setText(resId);
        }
    }

    public void setDescription(CharSequence text) {
        TextView descriptionTextView = findViewById(R.id.feature_button_description_textView);
        if (descriptionTextView != null) {
            descriptionTextView.setText(text);
        }
    }

    public void setTitle(CharSequence text) {
        TextView descriptionTextView = findViewById(R.id.feature_button_title_textView);
        if (descriptionTextView != null) {
            descriptionTextView.setText(text);
        }
    }

    public void setTitle(@StringRes int resId) {
        TextView titleTextView = findViewById(R.id.feature_button_title_textView);
        if (titleTextView != null) {
            titleTextView.setText(resId);
        }
    }

    private void setupView(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.feature_button, this);
        // Attributes are read by index in the styleable: 1 for the title, 3 for the description, 0
        // for the icon and 2 for the tint flag.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FeatureButton);

        TextView titleTextView = findViewById(R.id.feature_button_title_textView);
        if (titleTextView != null) {
            titleTextView.setText(typedArray.getText(1));
        }

        TextView descriptionTextView = findViewById(R.id.feature_button_description_textView);
        if (descriptionTextView != null) {
            descriptionTextView.setText(typedArray.getText(3));
        }

        ImageView imageView = findViewById(R.id.feature_button_icon_imageView);
        Drawable drawable = typedArray.getDrawable(0);
        if (imageView != null) {
            // With no drawable, the icon is removed from the layout rather than left empty.
            if (drawable == null) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setImageDrawable(drawable);
                // Tinting with the theme color happens only when the flag is set, and the flag
                // defaults to false.
                if (typedArray.getBoolean(2, false)) {
                    imageView.setColorFilter(Common.getThemeColor(context, R.attr.carboniteGreenColor));
                }
            }
        }
        // The typed array must be returned after use, so every read above happens before this
        // call.
        typedArray.recycle();

    }
}
