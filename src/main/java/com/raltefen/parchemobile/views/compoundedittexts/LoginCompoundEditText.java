/*
 * A compound edit text with the login background. It maps its own layout ids and drawables onto
 * the fields that BaseCompoundEditText uses to show or hide errors.
 */
package com.raltefen.parchemobile.views.compoundedittexts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.raltefen.parchemobile.R;

/**
 * Class for creating an EditText implementing the login background with error text
 */
public class LoginCompoundEditText extends BaseCompoundEditText {

    @Override
    protected void setupViews() {
        editText            = (EditText) findViewById(R.id.compound_login_edittext);
        errorImage          = findViewById(R.id.compound_login_error_image);
        errorText           = (TextView) findViewById(R.id.compound_login_error_textview);
        editBackground      = findViewById(R.id.compound_login_edit_background);
        normalBackgroundRes = R.drawable.compound_login_bg;
        errorBackgroundRes  = R.drawable.compound_error_bg;
        // Called last because the base setup reads these fields: it hides the error with the
        // normal background and attaches the focus listener to editText.
        super.setupViews();
    }

    public LoginCompoundEditText(Context context) {
        super(context);
    }

    public LoginCompoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginCompoundEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
