package com.raltefen.parchemobile.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that is shown semi-transparent while disabled.
 */
public class MainBrandedButton extends Button {

    public MainBrandedButton(Context context) {
        super(context);
    }

    public MainBrandedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainBrandedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Alpha is rewritten on every call, so an alpha set elsewhere is replaced the next time the
     * enabled state is set through this method.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1.0f);
        } else {
            // If the button is disabled, simply decrease the alpha such that
            // it is still clear that a button is there
            setAlpha(0.6f);
        }
    }
}
