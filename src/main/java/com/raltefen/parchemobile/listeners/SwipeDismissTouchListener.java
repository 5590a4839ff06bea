package com.raltefen.parchemobile.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link android.view.View.OnTouchListener} that makes the list items in a {@link RecyclerView}
 * dismissable.
 *
 * <p>Dismissable list items are "dismissed" by dragging or flinging them to the left or right,
 * animating them off screen, and then reporting their positions to the {@link DismissCallback}.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * The callback interface used by {@link com.raltefen.parchemobile.listeners.SwipeDismissTouchListener} to inform
     * its client about a successful dismissal of one or more RecyclerView items.
     */
    public interface DismissCallback {

        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they would like to dismiss one or more list item
         * positions.
         *
         * @param recyclerView The recyclerview from which items should be dismissed.
         * @param positions    The indexes of the items to be dismissed, sorted in descending
         *                     order.
         */
        void onDismissed(RecyclerView recyclerView, int[] positions);
    }

    // Cached ViewConfiguration and system-wide constant values
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int touchSlop;
    private long animationDuration;

    // Fixed properties
    private RecyclerView recyclerView;
    private DismissCallback listener;
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Transient properties
    private List<PendingDismissal> pendingDismissals = new ArrayList<>();
    private int pendingAnimations = 0;
    private int downPosition;
    private View downView;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int slopOffset;
    private boolean paused;

    /**
     * {@link com.raltefen.parchemobile.listeners.SwipeDismissTouchListener} allows for swipe-to-dismiss list items
     * in a {@link RecyclerView}.
     *
     * @param listView The recyclerview whose items should be dismissable.
     */
    public SwipeDismissTouchListener(RecyclerView listView, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // 16 times the system minimum, so a fling dismisses without dragging past half the width
        // only when it is fast.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Platform short animation time in ms, used for the slide-out, the snap-back and the
        // height collapse.
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        recyclerView = listView;
        listener = callback;
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        // While paused, ACTION_DOWN starts no gesture and ACTION_MOVE stops tracking. ACTION_UP
        // still finishes a gesture already under way.
        paused = !enabled;
    }

    /**
     * Set up scroll listener.
     */
    public RecyclerView.OnScrollListener createScrollListener() {
        // Pauses swipes while the user drags the list to scroll, and resumes them when that drag
        // ends.
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // True only while a horizontal swipe is moving a row, so every other event stays with the
        // RecyclerView.
        boolean handled = false;
        // Read the width once the RecyclerView has one
        if (viewWidth < 2) {
            viewWidth = recyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!paused) {
                    // Find the child view under the touch
                    Rect rect = new Rect();
                    int childCount = recyclerView.getChildCount();
                    int[] listViewCoordinates = new int[2];
                    recyclerView.getLocationOnScreen(listViewCoordinates);
                    // Screen coordinates made relative to the RecyclerView so they can be compared
                    // with child hit rects. For example, raw x 300 with the list at x 100 gives
                    // 200.
                    int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                    int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                    for (int i = 0; i < childCount; i++) {
                        View child = recyclerView.getChildAt(i);
                        child.getHitRect(rect);

                        if (rect.contains(x, y)) {
                            downView = child;
                            break;
                        }
                    }

                    if (downView != null) {
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        downPosition = recyclerView.getChildAdapterPosition(downView);
                        // A row the callback refuses gets no velocity tracker, so the later MOVE,
                        // UP and CANCEL cases ignore the gesture.
                        if (listener.canDismiss(downPosition)) {
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(motionEvent);
                        } else {
                            downView = null;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A null tracker means no dismissable row was pressed.
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dragging past half the width dismisses in the drag direction at any speed.
                // Integer division: a width of 1080 needs more than 540 px.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                // Skipped when a finished batch has reset downPosition to NO_POSITION, so a stale
                // position is never animated out.
                if (dismiss && downPosition != RecyclerView.NO_POSITION) {
                    // dismiss
                    final View dismissView = downView; // downView gets null'd before animation ends
                    final int dismissPosition = downPosition;
                    // Counts this slide-out. animateDismiss decrements the count, and dismissals
                    // are reported only when it reaches zero, so quick successive swipes are sent
                    // as one batch.
                    pendingAnimations++;
                    downView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // After the slide-out, the row height collapses before the
                                    // dismissal is reported.
                                    animateDismiss(dismissView, dismissPosition);
                                }
                            });
                } else {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                // Resets per-gesture state so the next ACTION_DOWN starts clean. A recycled
                // tracker goes back to the pool and must not be used again.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are also ignored while paused, which leaves the row where it is.
                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe starts once horizontal travel passes touch slop and vertical travel is
                // under half of it. With slop 16 and dx 40, |dy| must be under 20.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting the slop keeps the row from jumping by touchSlop when the swipe
                    // starts. With dx 56 and slop 16, the row moves 40 px.
                    slopOffset = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Stops the RecyclerView and its parents from taking over the gesture as a
                    // scroll.
                    recyclerView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the RecyclerView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The cancel keeps the pointer index bits of the original action.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    recyclerView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    downView.setTranslationX(deltaX - slopOffset);
                    // Alpha falls linearly to 0 at half the width, clamped to [0, 1]. With width
                    // 1000 and dx 250, alpha is 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    handled = true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Only a row that was actually moving is snapped back.
                if (downView != null && swiping) {
                    // cancel
                    downView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = RecyclerView.NO_POSITION;
                swiping = false;
                break;
            }
        }
        return handled;
    }

    /**
     * A raw Comparable so Collections.sort can order the pending list. compareTo assumes the other
     * object is a PendingDismissal.
     */
    class PendingDismissal implements Comparable {
        public int position;
        public View view;
        public int height;

        @Override
        public int compareTo(Object other) {
            // Sort by descending position
            return compareByPosition((PendingDismissal) other);
        }

        public PendingDismissal(int position, View view, int height) {
            this.position = position;
            this.view = view;
            this.height = height;
        }

        public int compareByPosition(PendingDismissal other) {
            // Larger positions sort first. For 5 against 2 this returns -3, so 5 comes before 2.
            return other.position - this.position;
        }
    }

    /**
     * Collapses the row to 1 px. When the last running animation ends, it reports every pending
     * position at once and restores the views for reuse.
     */
    private void animateDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationDuration);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --pendingAnimations;
                if (pendingAnimations == 0) {
                    // No active animations, process all pending dismissals.
                    // Sort by descending position
                    Collections.sort(pendingDismissals);

                    // Copied in sorted order, so onDismissed receives the positions in descending
                    // order, as DismissCallback documents.
                    int[] dismissPositions = new int[pendingDismissals.size()];
                    for (int i = pendingDismissals.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = pendingDismissals.get(i).position;
                    }
                    listener.onDismissed(recyclerView, dismissPositions);

                    // Reset downPosition to avoid MotionEvent.ACTION_UP trying to start a dismiss
                    // animation with a stale position
                    downPosition = RecyclerView.NO_POSITION;

                    for (PendingDismissal pendingDismiss : pendingDismissals) {
                        // Reset view presentation
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams lp = pendingDismiss.view.getLayoutParams();
                        // Each pending view gets back the height it had before its own collapse.
                        lp.height = pendingDismiss.height;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // Send a cancel event
                    long time = SystemClock.uptimeMillis();
                    // A synthetic cancel clears any touch state the RecyclerView still holds for
                    // the collapsed rows.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time,
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    recyclerView.dispatchTouchEvent(cancelEvent);

                    // Cleared only after the views are restored, so the next batch starts empty.
                    pendingDismissals.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Applies each animated height. Setting the layout params again triggers a new
                // layout pass.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Added before start, so the entry is in the list when the end callback runs.
        pendingDismissals.add(new PendingDismissal(dismissPosition, dismissView, originalHeight));
        animator.start();
    }
}
