package com.raltefen.parchemobile.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;

import java.util.List;

/**
 * An alert dialog with a message, an optional title and one or two buttons.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    @Bind(R.id.alert_dialog_button_left)
    Button mLeftButton;
    @Bind(R.id.alert_dialog_button_right)
    Button mRightButton;
    @Bind(R.id.alert_dialog_title)
    TextView mTitleTextView;
    @Bind(R.id.alert_dialog_message)
    TextView mMessageTextView;

    private String title;
    private String message;
    private List<String> buttonTitles;
    private AlertDialogListener listener;

    /**
     * Will take a list of button titles, with each button in order from left to right on the dialog.
     * The list needs at least one title; the title of the dialog can be null.
     *
     * @param title        Optional title.
     * @param message      Message.
     * @param buttonTitles List of button titles.
     * @return The AlertDialogFragment instance, or null if buttonTitles is empty or message is null.
     */
    public static AlertDialogFragment newInstance(String title, String message,
                                                  List<String> buttonTitles,
                                                  AlertDialogListener listener) {
        // Callers must handle a null return for empty button titles or a null message.
        if (buttonTitles == null || buttonTitles.size() == 0) {
            ParcheApplication.logError("You need at least 1 button title for an alert dialog!");
            return null;
        } else if (message == null) {
            ParcheApplication.logError("Message cannot be null!");
            return null;
        } else {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            alertDialogFragment.title = title;
            alertDialogFragment.message = message;
            // The list is kept by reference and lives only in fields, not in fragment arguments.
            alertDialogFragment.buttonTitles = buttonTitles;
            alertDialogFragment.listener = listener;
            return alertDialogFragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.ParcheDialog);
        setCancelable(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are unset when the instance was not built by newInstance; then dismiss() is called and
        // the base dialog is returned.
        if (buttonTitles == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        } else {
            View details = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            ButterKnife.bind(this, details);
            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(details);
            // Cancelling calls the listener's onCancelled, never onButtonClicked.
            builder.setOnCancelListener(this);

            mLeftButton.setText(buttonTitles.get(0));
            // Only sizes 1 and 2 are handled here; with one title the right button is hidden.
            if (buttonTitles.size() == 1) {
                mRightButton.setVisibility(View.GONE); // Hide right button
            } else if (buttonTitles.size() == 2) {
                mRightButton.setText(buttonTitles.get(1));
            }

            mMessageTextView.setText(message);
            if (title != null) {
                mTitleTextView.setText(title);
            } else {
                mTitleTextView.setVisibility(View.GONE);
            }

            return builder.create();
        }
    }

    @OnClick(R.id.alert_dialog_button_left)
    public void leftButtonClicked() {
        if (listener != null) {
            // The listener runs before dismiss() for both buttons; left is index 0 and right is index 1.
            listener.onButtonClicked(0);
        }
        dismiss();
    }

    @OnClick(R.id.alert_dialog_button_right)
    public void rightButtonClicked() {
        if (listener != null) {
            listener.onButtonClicked(1);
        }
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelled();
        }
    }


    public interface AlertDialogListener {

        /**
         * This method is called after a click on any of the alert dialog buttons. The buttons are
         * indexed form 0 to 1 going left to right for each button.
         *
         * @param index The index of the button the was clicked.
         */
        void onButtonClicked(int index);

        void onCancelled();
    }
}
