/*
 * Hides the soft keyboard and clears EditText focus when a touch starts outside every EditText
 * this layout inspects. On each ACTION_DOWN, dispatchTouchEvent scans the direct children and, one
 * level down, the children of any LinearLayout child. It uses isTouchInsideEditText to test the
 * touch point and findFocusedView to remember the focused field. Plain EditText views and
 * BaseCompoundEditText wrappers are both handled, and for a wrapper its inner EditText is used.
 * The event is then passed on, so children still receive the touch.
 */
package com.raltefen.parchemobile.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raltefen.parchemobile.views.compoundedittexts.BaseCompoundEditText;

/**
 * This LinearLayout subclass touches up on root parents of the view tree
 * The structure and aims are to make any touches outside of EditText hide the keyboard and clear focus on the current EditText
 */
public class TapToDismissKeyboardLinearLayout extends LinearLayout {

    /**
     * Being focusable in touch mode lets the layout itself hold focus after an EditText's focus is
     * cleared.
     */
    private void setupFocusable() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public TapToDismissKeyboardLinearLayout(Context context) {
        super(context);
        setupFocusable();
    }

    public TapToDismissKeyboardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupFocusable();
    }

    public TapToDismissKeyboardLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupFocusable();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean touchInsideEditText = false;
        // Check if the action was a touch down
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focusedView = null;
            // Views nested deeper than the children of a direct LinearLayout child are not
            // inspected. If several focused views are found, the last one scanned is kept.
            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout childLinearLayout = (LinearLayout) child;
                    for (int j = 0; j < childLinearLayout.getChildCount(); j++) {
                        View view = childLinearLayout.getChildAt(j);
                        if (isTouchInsideEditText(view, ev)) {
                            touchInsideEditText = true;

                        }

                        View possibleFocused = findFocusedView(view);
                        if (possibleFocused != null) {
                            focusedView = possibleFocused;
                        }
                    }
                } else {
                    if (isTouchInsideEditText(child, ev)) {
                        touchInsideEditText = true;
                    }

                    View possibleFocused = findFocusedView(child);
                    if (possibleFocused != null) {
                        focusedView = possibleFocused;
                    }
                }
            }
            // Focus is cleared and the keyboard hidden only when no inspected field contains the
            // touch, so tapping into another field keeps the keyboard up.
            if (!touchInsideEditText) {
                // Remove focus of selected edittext
                if (focusedView != null) {
                    focusedView.clearFocus();
                }

                // Dismiss the keyboard
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Reached on every path, so this method never consumes the touch itself.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Determines if the current touch is inside the EditText's global visible rect
     */
    private boolean isTouchInsideEditText(View view, MotionEvent motionEvent) {
        // The raw touch coordinates are truncated to ints and tested against the view's global
        // visible rect. Any view that is neither kind returns false.
        if (view instanceof EditText || view instanceof BaseCompoundEditText) {
            if (view instanceof BaseCompoundEditText) {
                view = ((BaseCompoundEditText) view).getEditText();
            }
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private View findFocusedView(View view) {
        View result = null;
        // A BaseCompoundEditText reports its inner EditText's focus. The next check then swaps the
        // result for that inner EditText, which is the view whose focus later gets cleared.
        if (view.isFocused()) {
            result = view;
        }
        if (view instanceof BaseCompoundEditText) {
            BaseCompoundEditText compoundEditText = (BaseCompoundEditText) view;
            if (compoundEditText.getEditText().isFocused()) {
                result = compoundEditText.getEditText();
            }
        }

        return result;
    }
}
