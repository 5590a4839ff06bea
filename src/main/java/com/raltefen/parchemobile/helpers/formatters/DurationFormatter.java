/*
 * Splits a count into minutes and zero-padded seconds, e.g. 125 gives "2:05" and 3700 gives
 * "61:40"; negatives give "".
 */
package com.raltefen.parchemobile.helpers.formatters;

import android.annotation.SuppressLint;

public class DurationFormatter {

    @SuppressLint("DefaultLocale")
    public static String formatDuration(int duration) {
        if (duration < 0)
            return "";

        int seconds = duration % 60;
        int minutes = duration >= 60 ? duration / 60 : 0 ;

        return String.format("%d:%02d", minutes, seconds);
    }
}
