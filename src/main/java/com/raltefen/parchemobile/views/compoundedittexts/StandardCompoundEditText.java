package com.raltefen.parchemobile.views.compoundedittexts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.raltefen.parchemobile.R;

/**
 * Class for creating an EditText implementing a basic background with error text
 */
public class StandardCompoundEditText extends BaseCompoundEditText {

    public StandardCompoundEditText(Context context) {
        super(context);
    }

    public StandardCompoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardCompoundEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same as {@link BaseCompoundEditText#setupViews()} but assigns the specific view ids R.id.compound_standard_*
     * Needs to call super.setupViews() at the end
     */
    @Override
    protected void setupViews() {
        // A missing edit text id leaves editText null, and super.setupViews() then throws when it
        // registers the focus listener. A missing error image or background view is tolerated.
        // entry_bg is the normal background and compound_error_bg the error one.
        editText            = (EditText) findViewById(R.id.compound_standard_edittext);
        errorImage          = findViewById(R.id.compound_standard_error_image);
        errorText           = (TextView) findViewById(R.id.compound_standard_error_textview);
        editBackground      = findViewById(R.id.compound_standard_edit_background);
        errorBackgroundRes  = R.drawable.compound_error_bg;
        normalBackgroundRes = R.drawable.entry_bg;
        super.setupViews();
    }

}
