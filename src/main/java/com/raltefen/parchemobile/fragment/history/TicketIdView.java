/*
 * Shows a ticket id prefixed with '#' and reuses a single StringBuilder across updates. Each
 * constructor writes the '#' once. setTicketId then removes everything after that first character
 * and appends the new id.
 */
package com.raltefen.parchemobile.fragment.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A block of text that represents a ticket ID.
 *
 */
public class TicketIdView extends TextView {

    /**
     * 11 is only the starting capacity; longer ids make the builder grow.
     */
    private final StringBuilder idBuilder = new StringBuilder(11);

    public TicketIdView(Context context) {
        super(context);
        initPrefix();
    }

    public TicketIdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPrefix();
    }

    public TicketIdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPrefix();
    }

    public TicketIdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPrefix();
    }

    private void initPrefix() {
        idBuilder.append('#');
    }

    public void setTicketId(String id) {
        // Deleting from index 1 keeps the prefix, so a null id shows just "#".
        idBuilder.delete(1, idBuilder.length());
        if (id != null) {
            idBuilder.append(id);
        }
        setText(idBuilder);
    }
}
