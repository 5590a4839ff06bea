/*
 * Wraps a CheckBox in a LinearLayout that toggles the box when any part of the layout is clicked,
 * and can switch its background to show an error. The CheckBox is looked up only in
 * onFinishInflate. Until inflation completes, getCheckbox returns null and the other methods that
 * use the box fail.
 */
package com.raltefen.parchemobile.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.raltefen.parchemobile.R;

public class CenteredCheckbox extends LinearLayout implements View.OnClickListener {

    private CheckBox checkBox;

    private boolean errorState;

    private void findViews() {
        checkBox = (CheckBox) findViewById(R.id.centered_checkbox);
        // The layout itself is the click target. Each click toggles the inner box, which also
        // notifies any listener set through setOnCheckedChangedListener.
        setOnClickListener(this);
    }

    public CenteredCheckbox(Context context) {
        super(context);
    }

    public CenteredCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    public void setIsErrorState(boolean isErrorState) {
        this.errorState = isErrorState;
        if (errorState) {
            setBackgroundResource(R.drawable.compound_error_bg);
        }
        else {
            setBackgroundResource(R.drawable.entry_bg);
        }
    }

    @Override
    public void onClick(View view) {
        checkBox.toggle();
    }

    public CheckBox getCheckbox() {
        return checkBox;
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

}
