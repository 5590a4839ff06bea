/*
 * Base class for the app's fragments. Subclasses set layoutResId before onCreateView, which
 * inflates that layout, binds the annotated views with ButterKnife and gives the root a default
 * background when it has none; onDestroyView unbinds them again. On attach it looks for a
 * TitleCallback, preferring the parent fragment over the host, and pushes getTitle() to it on
 * resume and whenever the fragment is unhidden. It also keeps a list of error strings that callers
 * fill with addError and show in a TextView. Progress, toast and alert requests are forwarded to
 * the host activity only while that activity exists and is not finishing.
 */
package com.raltefen.parchemobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.activity.BaseParcheActivity;
import com.raltefen.parchemobile.activity.loginreg.WelcomeActivity;
import com.raltefen.parchemobile.fragment.dialog.AlertDialogFragment;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.User;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    protected View rootView;
    /**
     * Layout to inflate. It stays 0 unless a subclass assigns it, and onCreateView throws while it
     * is 0, so subclasses set it in onCreate after calling super.
     */
    protected int layoutResId;
    /**
     * Receiver of titles. It stays null when neither the parent fragment nor the context
     * implements TitleCallback, and updateTitle then does nothing.
     */
    private TitleCallback titleCallback;
    /**
     * Pending error messages, joined one per line by showErrors; only clearErrors empties the
     * list.
     */
    protected final List<String> errors = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that implements TitleCallback wins over the host, so a nested
        // fragment's title goes to its container.
        Fragment parent = getParentFragment();
        if (parent instanceof TitleCallback) {
            titleCallback = (TitleCallback) parent;
        } else if (context instanceof TitleCallback) {
            titleCallback = (TitleCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layoutResId == 0) {
            throw new UnsupportedOperationException("You must set the layout resource ID in onCreate of class "
                    + String.valueOf(getClass()));
        }
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager adds the returned view itself.
        rootView = inflater.inflate(layoutResId, container, false);
        // Fills the @Bind fields of the subclass from rootView; they can be used only from here
        // until onDestroyView.
        ButterKnife.bind(this, rootView);

        // Layouts that set their own background keep it; the others get the shared view_background
        // colour.
        if (rootView.getBackground() == null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.view_background));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so the fragment holds no views after its view is destroyed.
        ButterKnife.unbind(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title is pushed again whenever the fragment becomes visible, in addition to the push
        // in onResume().
        if (!hidden) {
            updateTitle();
        }
    }

    /**
     * This will show the title for the given FragmentClass
     */
    private void updateTitle() {
        // Nothing is pushed when no callback was found or when getTitle() returns null, which is
        // the default, so the host keeps its current title.
        if (titleCallback != null) {
            CharSequence title = getTitle();
            if (title != null) {
                titleCallback.setTitle(title);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();

        // While any partner key is stored, whatever its value, the welcome alert is requested on
        // each resume.
        if (AppPreferences.getInstance(getActivity()).getPartnerKey() != null) {
            showWelcomeAlert();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses rootView's window token, so the view from onCreateView must exist.
        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Indicates if an EditText has been "submitted". (usually with the keyboard button)
     *
     * @param actionId The ID for the action that was used on the keyboard.
     * @param event    A KeyEvent passed to some onEditorAction callbacks.
     * @return True if a "submit" action was taken.
     */
    public static boolean isDoneAction(int actionId, KeyEvent event) {
        // NEXT counts as a submit as well, so moving to the next field also reports true.
        boolean imeActionDone = actionId == EditorInfo.IME_ACTION_DONE;
        boolean imeActionNext = actionId == EditorInfo.IME_ACTION_NEXT;
        // A hardware enter key counts only on release (ACTION_UP). For example, IME_ACTION_NONE
        // with a null event gives false.
        boolean imeActionUp = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP;
        return imeActionDone || imeActionNext || imeActionUp;
    }

    /**
     * Indicates if an EditText has been "submitted" (usually with the enter key)
     *
     * @param event A KeyEvent passed to some onEditorAction callbacks.
     * @return True if a "submit" action was taken.
     */
    public static boolean isEnterKeyDown(KeyEvent event) {
        // Same enter-key test as isDoneAction but on key press (ACTION_DOWN); a null event gives
        // false.
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    public void showErrors(TextView errorText) {
        // With an empty list nothing changes, so any message shown earlier keeps its text and
        // visibility.
        if (errorText != null && errors.size() > 0) {
            // For example, the errors "Email required" and "Password too short" become two lines
            // in the TextView.
            String errorString = TextUtils.join("\n", errors);
            errorText.setText(errorString);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    public void clearErrors(TextView errorText) {
        // Empties the list even when errorText is null. Only the text is reset; the visibility set
        // by showErrors is left as it is.
        errors.clear();
        if (errorText != null) {
            errorText.setText(null);
        }
    }

    public void addError(String error) {
        // Null messages are dropped so the joined text never contains the word null.
        if (error != null) {
            errors.add(error);
        }
    }

    public List<String> getErrors() {
        // Returns the live list, not a copy, so changes made by callers affect what showErrors
        // prints.
        return errors;
    }

    protected void logout() {
        User user = AppPreferences.getInstance(getActivity()).getCurrentUser();
        // A user already gone has nothing left to log out.
        if (user != null) user.logoutUser(getActivity());
        // The welcome screen is started and then this host activity is finished, so back does not
        // return to it.
        startActivity(new Intent(getActivity(), WelcomeActivity.class));
        getActivity().finish();
    }

    public void showProgress(int strRes) {
        // Each forwarding helper checks isActivityGone first and casts the host to
        // BaseParcheActivity, so the host must be one. With no host, or a finishing host, the
        // request is dropped without notice.
        if (!isActivityGone()) {
            ((BaseParcheActivity) getActivity()).showLoading(strRes);
        }
    }

    public void dismissProgress() {
        if (!isActivityGone()) {
            ((BaseParcheActivity) getActivity()).hideLoading();
        }
    }

    protected void showToast(String message) {
        if (!isActivityGone()) {
            ((BaseParcheActivity) getActivity()).showToast(message);
        }
    }

    protected void showAlertDialog(String title, String message, List<String> buttonTitles, AlertDialogFragment.AlertDialogListener listener) {
        if (!isActivityGone()) {
            ((BaseParcheActivity) getActivity()).showAlert(title, message, buttonTitles, listener);
        }
    }

    protected void showWelcomeAlert() {
        if (!isActivityGone()) {
            ((BaseParcheActivity) getActivity()).showWelcomeAlert();
        }
    }

    public BaseParcheActivity getHostActivity() {
        // Returns null when detached; the host must be a BaseParcheActivity for the cast to
        // succeed.
        return (BaseParcheActivity) getActivity();
    }

    /** The application context, which callbacks arriving after detach can still use. */
    public Context getAppContext() {
        return ParcheApplication.getInstance();
    }

    public boolean isActivityGone() {
        // True before attach and after detach, when there is no activity, and also while the
        // activity is finishing.
        return getActivity() == null || getActivity().isFinishing();
    }

    protected CharSequence getTitle() {
        // The default null means no title is pushed; subclasses override this to supply one.
        return null;
    }
}
