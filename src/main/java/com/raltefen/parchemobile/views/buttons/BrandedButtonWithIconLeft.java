/*
 * A LinearLayout button with an icon and a label, whose values are stored in fields and pushed
 * into the child views. ButterKnife binds the children in onFinishInflate. refreshViews then
 * applies any icon or text set earlier, so the setters work both before and after inflation.
 */
package com.raltefen.parchemobile.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class BrandedButtonWithIconLeft extends LinearLayout {

    @Bind(R.id.branded_icon_button_imageview)
    ImageView mIconImageView;

    @Bind(R.id.branded_icon_button_textview)
    TextView mButtonTextView;

    private int iconResId;
    private String text;

    private void refreshViews() {
        updateIcon();
        updateText();
    }

    public BrandedButtonWithIconLeft(Context context) {
        super(context);
    }

    public BrandedButtonWithIconLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandedButtonWithIconLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        refreshViews();
    }

    private void updateIcon() {
        // A resource id of 0 counts as no icon, so the current image is left in place.
        if (mIconImageView != null && iconResId != 0) {
            mIconImageView.setImageResource(iconResId);
        }
    }

    public void setIcon(int iconResourceId) {
        this.iconResId = iconResourceId;
        updateIcon();
    }

    private void updateText() {
        // Before binding, the view field is null, so the text is only stored here and shown later
        // by refreshViews.
        if (mButtonTextView != null) {
            mButtonTextView.setText(text);
        }
    }

    public void setText(String text) {
        this.text = text;
        updateText();
    }

    public void setText(int stringResourceId) {
        this.text = getResources().getString(stringResourceId);
        updateText();
    }
}
