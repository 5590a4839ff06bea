package com.raltefen.parchemobile.views.compoundedittexts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This RelativeLayout subclass is responsible for handling the background color showing an error or normal state
 * as well as focus and unfocusing calls
 * Has to be sub-classed and set all the view references
 */
public class BaseCompoundEditText extends RelativeLayout implements View.OnFocusChangeListener {

    /**
     * Subclasses assign these fields in setupViews before calling super.setupViews(). editText and
     * errorText are used without null checks when state is saved and restored. errorImage and
     * editBackground may be null, and a background resource of 0 is skipped.
     */
    protected EditText editText;

    protected View errorImage;
    protected TextView errorText;
    protected View editBackground;

    protected int errorBackgroundRes;
    protected int normalBackgroundRes;

    /**
     * showingError mirrors the last applied error state. hasLostFocus blocks setError until the
     * field has been left once.
     */
    private boolean showingError;
    private boolean hasLostFocus;

    private OnFocusChangeListener secondaryOnFocusChangeListener;

    /**
     * hideError runs first so every instance starts in the normal state. This replaces any focus
     * listener on editText, so outside code listens through setSecondaryOnFocusChangeListener
     * instead.
     */
    protected void setupViews() {
        hideError();
        editText.setOnFocusChangeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Child states go into this view's own SparseArray because dispatchSaveInstanceState
        // freezes only this view. Every instance uses the same child ids, so saving children into
        // the shared container would let instances overwrite each other.
        SparseArray<Parcelable> childrenState = new SparseArray<>(2);
        editText.saveHierarchyState(childrenState);
        errorText.saveHierarchyState(childrenState);

        return new SavedState(super.onSaveInstanceState(), showingError, hasLostFocus, childrenState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above. hasLostFocus is restored
        // so setError keeps applying after recreation. The error is redrawn only when it was
        // showing; otherwise the hidden state from setupViews stays.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        SparseArray<Parcelable> childStates = savedState.getChildStates();
        editText.restoreHierarchyState(childStates);
        errorText.restoreHierarchyState(childStates);
        hasLostFocus = savedState.hasLostFocus();

        showingError = savedState.isShowingError();
        if (showingError) {
            showError();
        }
    }

    /**
     * flags[0] holds hasLostFocus and flags[1] holds showingError. The parcel order is super
     * state, the two-element boolean array, then the child states; both constructors and
     * writeToParcel must keep it.
     */
    static class SavedState extends BaseSavedState {
        private final boolean[] flags;
        private final SparseArray<Parcelable> childStates;

        private SavedState(Parcelable superState, boolean showingError, boolean hasLostFocus, SparseArray<Parcelable> childStates) {
            super(superState);
            this.flags = new boolean[2];
            this.flags[1] = showingError;
            this.flags[0] = hasLostFocus;
            this.childStates = childStates;
        }

        private SavedState(Parcel source) {
            super(source);
            this.flags = new boolean[2];
            // readBooleanArray needs the array length to match the written one, here 2.
            source.readBooleanArray(this.flags);
            this.childStates = source.readSparseArray(null);
        }

        public boolean isShowingError() { return this.flags[1]; }

        public boolean hasLostFocus() { return this.flags[0]; }

        public SparseArray<Parcelable> getChildStates() {
            return childStates;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBooleanArray(this.flags);
            dest.writeSparseArray(this.childStates);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public BaseCompoundEditText.SavedState createFromParcel(Parcel in) {
                return new BaseCompoundEditText.SavedState(in);
            }

            public BaseCompoundEditText.SavedState[] newArray(int size) {
                return new BaseCompoundEditText.SavedState[size];
            }
        };
    }

    /**
     * Only this view is frozen and thawed, which keeps the children out of the shared container;
     * their state travels inside SavedState.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * The keyboard is hidden before super.onDetachedFromWindow() runs, while the view is still
     * attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.onDetachedFromWindow();
    }

    public BaseCompoundEditText(Context context) {
        super(context);
    }

    public BaseCompoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCompoundEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the error visually
     */
    private void showError() {
        if (errorImage != null) {
            errorImage.setVisibility(VISIBLE);
        }
        if (errorText != null) {
            errorText.setVisibility(VISIBLE);
        }
        if (errorBackgroundRes != 0 && editBackground != null) {
            editBackground.setBackgroundResource(errorBackgroundRes);
        }
    }

    /**
     * Hides the error visually
     */
    private void hideError() {
        if (errorImage != null) {
            errorImage.setVisibility(GONE);
        }
        if (errorText != null) {
            errorText.setVisibility(GONE);
        }
        if (normalBackgroundRes != 0 && editBackground != null) {
            editBackground.setBackgroundResource(normalBackgroundRes);
        }
    }

    /**
     * Determines if the view should show the errored state or not
     * @param error if true view will show errored state
     * @param errorMessageResId if error is true, shows the error text with the string resource id
     */
    public void setError(boolean error, int errorMessageResId) {
        // A resource id of 0 means no message, and the error text view then shows empty text.
        String errorText = null;
        if (errorMessageResId != 0) {
            errorText = getContext().getResources().getString(errorMessageResId);
        }
        setError(error, errorText);
    }

    /**
     * Determines if the view should show the errored state or not
     * @param error if true view will show errored state
     * @param errorMessage if error is true, shows the error text with the string literal
     */
    public void setError(boolean error, String errorMessage) {
        // Until the field has lost focus once, or setHasLostFocus(true) is called, the call is
        // ignored completely, so no error shows while the user first types. A false error also
        // clears the message.
        if (hasLostFocus) {
            showingError = error;
            if (this.errorText != null) {
                this.errorText.setText(error ? errorMessage : null);
            }
            if (error) {
                showError();
            } else {
                hideError();
            }
        }
    }

    public void setSecondaryOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.secondaryOnFocusChangeListener = onFocusChangeListener;
    }

    /**
     * Passes the onEditorActionListener call to the editText
     * @param onEditorActionListener callback
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Passes the TextWatcher on to the EditText
     * @param textWatcher callback to listen for changes to the text
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Getter for the inner editText field
     * @return the reference to the inner EditText field
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * Shows text on the EditText and makes sure to keep the cursor at the end of the input
     * @param text the text to display on the editText
     */
    public void setText(String text) {
        // Selecting at text.length() puts the cursor after the last character; null skips the
        // selection. setText(int) below does not move the cursor.
        editText.setText(text);
        if (text != null) {
            editText.setSelection(text.length());
        }
    }

    /**
     * Determines if this compound edit text has ever lost focus
     */
    public void setHasLostFocus(boolean hasLostFocus) {
        this.hasLostFocus = hasLostFocus;
    }

    /**
     * Shows the text resource on the EditText
     * @param textResourceId the text to display on the editText
     */
    public void setText(int textResourceId) {
        editText.setText(textResourceId);
    }

    /**
     * Sets the hint on the editText
     * @param hintResourceId sets a hint on the editText
     */
    public void setHint(int hintResourceId) {
        editText.setHint(hintResourceId);
    }

    /**
     * Returns the editText's trimmed text
     * @return trimmed text of the editText
     */
    public String getTrimmedText() {
        return editText.getText().toString().trim();
    }

    /**
     * Sets the input type for the inner editText
     * @param inputType corresponding to Android EditText InputTypes
     */
    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Makes the EditText act like an email editText such as line break disabled and email keyboard preference
     */
    public void setEmailInputType() {
        // Without a multi-line flag the field stays single line.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**
     * Prevent the editText from showing the contents of the text field
     */
    public void setPasswordInputType() {
        // Switching to a password variation makes TextView use a monospace typeface, so the
        // current typeface is saved and set back.
        Typeface face = editText.getTypeface();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setTypeface(face);
    }


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus given to the layout is passed straight to the inner EditText.
        if (gainFocus) {
            editText.requestFocus();
        }
    }

    /**
     * Focus queries and requests are forwarded to editText, so the layout reports the inner
     * field's focus. Direction and rect are ignored.
     */
    @Override
    public boolean isFocused() {
        return editText.isFocused();
    }

    @Override
    public void clearFocus() {
        editText.clearFocus();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return editText.requestFocus();
    }

    public boolean requestEditTextFocus() {
        return editText.requestFocus();
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        // hasLostFocus is set only when editText itself loses focus. It is set before the
        // secondary listener runs, so a listener that calls setError on blur sees the error
        // applied. The secondary listener gets both gain and loss.
        if (!focused) {
            if (view == editText) {
                hasLostFocus = true;
            }
        }
        if (secondaryOnFocusChangeListener != null) {
            secondaryOnFocusChangeListener.onFocusChange(view, focused);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
}
