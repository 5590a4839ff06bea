/*
 * Shows a duration string with an H suffix, so "3" appears as "3H". A null or empty string clears
 * the text, and the builder is cleared and refilled on every call.
 */
package com.raltefen.parchemobile.fragment.history;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class DurationView extends TextView {
    private final StringBuilder durationText = new StringBuilder(6);

    public DurationView(Context context) {
        super(context);
    }

    public DurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DurationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDuration(String duration) {
        durationText.delete(0, durationText.length());
        // TextUtils.isEmpty treats both null and the empty string as empty, so neither gets a bare
        // H.
        if (!TextUtils.isEmpty(duration)) {
            durationText.append(duration).append('H');
        }
        setText(durationText);
    }
}
