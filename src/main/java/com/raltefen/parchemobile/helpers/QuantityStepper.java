/*
 * Drives a plus/minus control for an amount shown through CurrencyFormatter, starting at 4 and
 * stepping by whole units without going below 0. A click changes the value and redraws the
 * TextView at once, then tells the listener either right away or, in delayed mode, once taps have
 * stopped for a second.
 */
package com.raltefen.parchemobile.helpers;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltefen.parchemobile.helpers.formatters.CurrencyFormatter;

public class QuantityStepper {
    private ValueListener listener;
    private Handler handler;
    private Runnable pendingUpdate;
    private boolean delayed;
    private TextView display;
    /**
     * Shown before any setValue call, since the constructor displays it right away.
     */
    private float value = 4f;

    public interface ValueListener {
        void onValueChanged(float newValue);
    }

    public QuantityStepper() {
        throw new UnsupportedOperationException("Use the non-default constructor!");
    }

    public QuantityStepper(ImageButton incButton, ImageButton decButton, TextView display, boolean delayed, ValueListener listener) {
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });
        this.listener = listener;
        this.delayed = delayed;
        this.display = display;
        updateDisplay();
    }

    /**
     * Redraws but never notifies the listener; null keeps the current value, and non-numeric text
     * throws NumberFormatException from Float.parseFloat.
     */
    public void setValue(String value) {
        if (value != null) {
            this.value = Float.parseFloat(value);
        }
        updateDisplay();
    }

    private void decrement() {
        boolean changed = false;
        float newValue = this.value - 1f;
        // A step that would go below 0 is dropped: at 0.5 the value stays 0.5, the display is
        // redrawn, and no notification is sent.
        if (newValue >= 0f)
        {
            changed = (newValue != this.value);
            this.value = newValue;
        }
        updateDisplay();
        if (changed) {
            scheduleNotify();
        }
    }

    private void increment() {
        this.value = this.value + 1f;
        updateDisplay();
        scheduleNotify();
    }

    private void updateDisplay() {
        String val = CurrencyFormatter.formatAmount(this.value);
        display.setText(val);
    }

    /**
     * In delayed mode each tap cancels the pending post and schedules a new one 1000 ms out, so
     * three quick taps from 4 give one callback with 7. The Handler is made on first use and binds
     * to the current thread's Looper, and notifyListener reads value when it runs, not when it was
     * scheduled.
     */
    private void scheduleNotify() {
        if (!delayed)
            notifyListener();
        else {
            if (handler != null)
                handler.removeCallbacks(pendingUpdate);
            else {
                handler = new Handler();
            }
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    notifyListener();
                }
            };
            handler.postDelayed(pendingUpdate, 1000);
        }
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onValueChanged(this.value);
        }
    }
}
