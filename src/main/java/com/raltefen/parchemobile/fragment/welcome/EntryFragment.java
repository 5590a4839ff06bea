/*
 * First screen of the welcome flow. Its login, registration and skip buttons forward to the
 * hosting activity, which must implement EntryListener. Its instructions button forwards to a
 * separately set InstructionsRequestListener. onCreateView inflates the layout and binds the click
 * methods to their views.
 */
package com.raltefen.parchemobile.fragment.welcome;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raltefen.parchemobile.R;

public class EntryFragment extends Fragment {
    private EntryListener listener;
    private InstructionsRequestListener instructionsCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entry, container, false);
        // Binding connects the @OnClick methods below to their buttons; without it, no click
        // reaches them.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach if the host is not an EntryListener, so listener is set before any
        // view or click exists.
        if (context instanceof EntryListener) {
            this.listener = (EntryListener) context;
        } else {
            throw new RuntimeException("Activity must implement EntryListener.");
        }
    }

    /**
     * Optional, and not set by onAttach: until a caller supplies one, showInstructions does
     * nothing.
     */
    public void setInstructionsCallback(InstructionsRequestListener instructionsCallback) {
        this.instructionsCallback = instructionsCallback;
    }

    @OnClick(R.id.entry_skip_button)
    public void skipLogin() {
        if (listener != null) {
            listener.onSkipLogin();
        }
    }

    @OnClick(R.id.entry_show_instructions)
    public void showInstructions() {
        if (instructionsCallback != null) {
            instructionsCallback.onInstructionsRequested();
        }
    }

    @OnClick(R.id.entry_register_button)
    public void showRegistration() {
        if (listener != null) {
            listener.onRegister();
        }
    }

    @OnClick(R.id.entry_login_button)
    public void showLogin() {
        if (listener != null) {
            listener.onLogin();
        }
    }

    public interface EntryListener {

        void onLogin();

        void onRegister();

        void onSkipLogin();
    }

    public interface InstructionsRequestListener {
        void onInstructionsRequested();
    }
}
