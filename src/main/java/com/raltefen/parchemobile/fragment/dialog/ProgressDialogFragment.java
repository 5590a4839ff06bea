/*
 * Wraps a ProgressDialog in a DialogFragment. newInstance stores the message in a field, onCreate
 * makes the dialog non-cancelable, and onCreateDialog builds an indeterminate spinner that shows
 * that message in the fragment's theme.
 */
package com.raltefen.parchemobile.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that shows a message with an indeterminate spinning progress wheel.
 */
public class ProgressDialogFragment extends DialogFragment {

    private String message;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.message = message;
        return progressDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user cannot dismiss it with back or an outside touch, so the code that shows it must
        // dismiss it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }
}
