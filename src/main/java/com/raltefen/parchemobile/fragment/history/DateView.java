/*
 * Renders a Date as MM/DD/YY text in UTC. Each view reuses its own StringBuilder, and every
 * instance shares one Calendar. A null date clears the text.
 */
package com.raltefen.parchemobile.fragment.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateView extends TextView {
    private final StringBuilder dateText = new StringBuilder(8);

    /**
     * Fields are read in UTC, so a date near midnight shows the UTC day rather than the device's
     * local day.
     */
    private static final Calendar utcCalendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

    public DateView(Context context) {
        super(context);
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDate(Date date) {
        dateText.delete(0, dateText.length());
        if (date != null) {
            utcCalendar.setTime(date);

            // Month
            int data = utcCalendar.get(Calendar.MONTH) + 1;
            // Single-digit values get a leading zero, so March 5, 2024 gives 03/05/24.
            if (data < 10) { dateText.append('0'); }
            dateText.append(data).append('/');

            // Day
            data = utcCalendar.get(Calendar.DAY_OF_MONTH);
            if (data < 10) {dateText.append('0'); }
            dateText.append(data).append('/');

            // Year
            String year = Integer.toString(utcCalendar.get(Calendar.YEAR));
            // Keeps only the last two digits of the year, so 2024 becomes 24.
            year = year.substring(year.length() - 2);
            dateText.append(year);
        }
        // The builder itself is passed as the CharSequence, and the next call clears and refills
        // it.
        setText(dateText);
    }
}
